// Stand-in for the speech vendor's audio toolkit (not served): a unit of audio that sources hand
// to sinks.
package audio.source;

public interface Chunk {
}
