/*
 * Lists the three areas a CastDomainError can be attributed to.
 */
package cast.error;

public enum ErrorAllocation{
  MEDIA_STATE,
  START_CALL_BACK,
  SESSION
}
