// Stand-in for the Play services cast framework's MediaTrack (play-services-cast-framework is not
// served; a cast receiver on the network is not rebuilt).
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaTrack {
    private final long id;
    private final int type;
    private final String contentId;
    private final String name;
    private final String language;
    private final JSONObject customData;

    public MediaTrack(long id, int type, String contentId, String name, String language, JSONObject customData) {
        this.id = id;
        this.type = type;
        this.contentId = contentId;
        this.name = name;
        this.language = language;
        this.customData = customData;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getContentId() {
        return contentId;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public JSONObject getCustomData() {
        return customData;
    }
}
