/*
 * Marker interface with no members; implementations are what onTagged receives.
 */
package app.download.deletion;

public interface DeletionTag {

}
