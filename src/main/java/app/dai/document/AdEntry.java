/*
 * Plain field holder for one ad entry with its timing and media URL.
 */
package app.dai.document;

public class AdEntry {
    public String id;
    public int rank;
    public float start;
    public float end;
    public String title;
    public String url;
    public String mimeType;
}
