package com.google.android.exoplayer2.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/** Stand-in for ExoPlayer 2.14.1's Util: the display size helper that the project calls. */
public final class Util {
    private Util() {
    }

    public static Point getCurrentDisplayModeSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Display.Mode mode = display.getMode();
        return new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
    }
}
