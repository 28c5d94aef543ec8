package androidx.core.view;

import android.content.Context;
import android.view.Display;

/**
 * Stand-in for androidx.core's DisplayCompat (core): the display's modes from the framework's
 * Display.
 */
public final class DisplayCompat {
    public static ModeCompat[] getSupportedModes(Context context, Display display) {
        Display.Mode[] modes = display.getSupportedModes();
        ModeCompat[] result = new ModeCompat[modes.length];
        for (int i = 0; i < modes.length; i++) {
            result[i] = new ModeCompat(modes[i].getPhysicalWidth(), modes[i].getPhysicalHeight());
        }
        return result;
    }

    public static final class ModeCompat {
        private final int physicalWidth;
        private final int physicalHeight;

        ModeCompat(int physicalWidth, int physicalHeight) {
            this.physicalWidth = physicalWidth;
            this.physicalHeight = physicalHeight;
        }

        public int getPhysicalWidth() {
            return physicalWidth;
        }

        public int getPhysicalHeight() {
            return physicalHeight;
        }
    }
}
