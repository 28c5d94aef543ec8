// Stand-in for the Play services cast framework's ImageHints (play-services-cast-framework is not
// served).
package com.google.android.gms.cast.framework.media;

public class ImageHints {
    private final int type;

    public ImageHints(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
