package ads.vast.xml;

import java.util.ArrayList;
import java.util.List;

/** The valid ads of one VAST document, with the document's version. */
public class VastAdSet {
    public String version;
    public List<VastAd> ads = new ArrayList<>();
}
