/*
 * Stand-in for androidx.tracing's Trace (not served), with the members Glide calls: it hands the
 * sections on to the framework's trace.
 */
package androidx.tracing;

public final class Trace {

    public static void beginSection(String label) {
        android.os.Trace.beginSection(label);
    }

    public static void endSection() {
        android.os.Trace.endSection();
    }
}
