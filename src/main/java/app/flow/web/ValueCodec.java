/*
 * Encodes and decodes the flow key that FlowFragment keeps in SharedPreferences.
 */
package app.flow.web;

public interface ValueCodec {
    String encode(String s);

    String decode(String s);
}
