/*
 * Gives the two severities a CastDomainError can carry, warning or fatal.
 */
package cast.error;

public enum ErrorLevel{
  WARNING, FATAL
}
