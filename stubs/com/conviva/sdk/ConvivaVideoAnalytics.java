// Stand-in for the Conviva SDK's video session (not served here): keeps the player, the content
// and player info and the playback events it is sent.
package com.conviva.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvivaVideoAnalytics {
    public Object player;
    public final Map<String, Object> playerInfo = new HashMap<>();
    public final Map<String, Object> contentInfo = new HashMap<>();
    public final List<String> events = new ArrayList<>();
    public boolean playing;

    public void setPlayer(Object player, Map<String, Object>... options) {
        this.player = player;
    }

    public void setPlayerInfo(Map<String, Object> info) {
        playerInfo.putAll(info);
    }

    public void setContentInfo(Map<String, Object> info) {
        contentInfo.putAll(info);
    }

    public void reportPlaybackRequested(Map<String, Object> info) {
        contentInfo.putAll(info);
        playing = true;
    }

    public void reportPlaybackEvent(String event) {
        events.add(event);
    }

    public void reportPlaybackEvent(String event, Map<String, Object> attributes) {
        events.add(event);
    }

    public void reportPlaybackError(String message, ConvivaSdkConstants.ErrorSeverity severity) {
        events.add(severity + ": " + message);
    }

    public void reportPlaybackEnded() {
        playing = false;
    }

    public void release() {
        player = null;
        playing = false;
    }
}
