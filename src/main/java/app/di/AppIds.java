package app.di;

import com.melvato.horizonx.R;

public final class AppIds {
    /**
     * Compile-time constant: callers inline the value, so changing it requires recompiling them.
     */
    public static final int viewId = 2131296256;

    // The subtitles' font (a copy of DejaVu Sans under the name the code gives it).
    public static final int interFont = R.font.inter;
}
