// Stand-in for the speech vendor's audio toolkit (not served): resources by id.
package audio.util.common;

public interface ResourceSet {
    Resource getResource(int id);
}
