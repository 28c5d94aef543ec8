package channel.bridge;

/**
 * Callback that reports an error as an integer code together with a message and details.
 */
public interface ErrorReporter {
    void report(int code, String message, String details);
}
