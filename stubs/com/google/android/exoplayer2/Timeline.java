package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2.14.1's Timeline: none or one window, as a DASH source describes it. */
public class Timeline {
    public static final Timeline EMPTY = new Timeline(null);

    private final Window window;

    public Timeline(Window window) {
        this.window = window;
    }

    public final boolean isEmpty() {
        return window == null;
    }

    public int getWindowCount() {
        return window == null ? 0 : 1;
    }

    public Window getWindow(int windowIndex) {
        if (window == null || windowIndex != 0) {
            throw new IndexOutOfBoundsException(String.valueOf(windowIndex));
        }
        return window;
    }

    public static final class Window {
        public final Object manifest;
        public final boolean isDynamic;
        public final long durationUs;

        public Window(Object manifest, boolean isDynamic, long durationUs) {
            this.manifest = manifest;
            this.isDynamic = isDynamic;
            this.durationUs = durationUs;
        }

        public long getDurationMs() {
            return C.usToMs(durationUs);
        }
    }
}
