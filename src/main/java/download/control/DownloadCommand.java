package download.control;

public abstract class DownloadCommand {
    public DownloadCommand() {}

    /**
     * The marker argument is ignored, so this behaves like the no-argument constructor.
     */
    public DownloadCommand(m.u.d.g_2 marker) {
        this();
    }

    public abstract void execute();
}
