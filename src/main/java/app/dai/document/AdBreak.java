/*
 * Plain field holder for one break of entries within an ad document.
 */
package app.dai.document;

import java.util.List;

public class AdBreak {
  public String name;
  public float start;
  public float duration;
  public List<AdEntry> entries;
}
