/*
 * Base for download actions run through execute; the marker constructor only delegates.
 */
package download.control;

public abstract class DownloadCommand {
    public DownloadCommand() {}

    public DownloadCommand(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this();
    }

    public abstract void execute();
}
