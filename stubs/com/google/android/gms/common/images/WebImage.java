// Stand-in for Play services WebImage (play-services-base/basement are served, but they need
// androidx fragment, core and collection, which are not, and bind to Play services on the device).
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
