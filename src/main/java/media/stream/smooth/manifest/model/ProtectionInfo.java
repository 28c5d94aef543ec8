package media.stream.smooth.manifest.model;

/**
 * Represents a protection element in SmoothManifest
 *
 */
public class ProtectionInfo implements Cloneable {

    public String systemId;
    public String content;

    public ProtectionInfo() {}

    /**
     * Creates a ProtectionInfo with systemId and content
     * @param systemId The ProtectionInfo systemId
     * @param content The ProtectionInfo content
     */
    public ProtectionInfo(String systemId, String content) {
        this();
        this.systemId = systemId;
        this.content = content;
    }
    @Override
    public ProtectionInfo clone() throws CloneNotSupportedException {
        super.clone();
        ProtectionInfo result = new ProtectionInfo(this.systemId, this.content);
        return result;
    }

    @Override
    public String toString() {
        // systemId and content are concatenated without XML escaping. content is the header's text
        // as the parser read it, so it is written back unchanged.
        return "<Protection>\n"
                + "<ProtectionHeader SystemID=\""
                + systemId + "\">\n"
                + content
                + "</ProtectionHeader>\n"
                + "</Protection>";
    }


}
