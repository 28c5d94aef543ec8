// Stand-in for the Play services cast framework's CastMediaControlIntent (play-services-cast-
// framework is not served; a cast receiver on the network is not rebuilt).
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
