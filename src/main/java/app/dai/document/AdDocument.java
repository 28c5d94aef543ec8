/*
 * Plain field holder for a parsed ad document and its breaks.
 */
package app.dai.document;

import java.util.List;

public class AdDocument {
  public String name;
  public String type;
  public String version;
  public String label;
  public float start;
  public float duration;
  public String source;
  public List<AdBreak> breaks;
}
