/*
 * Holds four fixed marker kinds, each pairing an id string written with a 0x prefix and a value
 * string of the same digits without it.
 */
package app.manifest.adbreaks;

public enum MarkerType {
   MARKER_A("0x10", "10"),
   MARKER_B("0x30", "30"),
   MARKER_C("0x32", "32"),
   MARKER_D("0x20", "20");
   
   private final String id;
   private final String value;
   
   MarkerType(String id, String value) {
      this.id = id;
      this.value = value;
   }
   
   public final String getId() {
      return this.id;
   }
   
   public final String getValue() {
      return this.value;
   }
}
