/*
 * Implements AnalyticsTracker on top of the Conviva SDK. It keeps one ConvivaVideoAnalytics
 * session, created by startSession and released by endSession, plus a ConvivaModel that holds the
 * device, custom and settings info. Metadata updates replace the model with a copy and push
 * rebuilt content metadata through updateContentInfo. Session-level reports do nothing while
 * videoAnalytics is null and mostly swallow SDK exceptions. Background, foreground and app events
 * go to the static ConvivaAnalytics API whether or not a session exists.
 */
package horizon.analytics.conviva;

import android.content.Context;

import com.conviva.sdk.ConvivaAnalytics;
import com.conviva.sdk.ConvivaSdkConstants;
import com.conviva.sdk.ConvivaVideoAnalytics;

import app.metadata.parse.AttributeBuilder;
import conviva.model.ConvivaCustomInfo;
import conviva.model.ConvivaDeviceInfo;
import conviva.model.ConvivaModel;
import conviva.model.ConvivaPlaybackEvent;
import conviva.model.ConvivaPlaybackEventKt;
import conviva.model.ConvivaSettingsInfo;
import conviva.model.ConvivaStreamType;
import app.device.DeviceTypeKt;

import java.util.HashMap;
import java.util.Map;

import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.MapsKt;

/**
 * Conviva Error and Analytics Tracker.
 **/
public final class ConvivaAnalyticsTracker implements AnalyticsTracker {
    public final Context context;
    /**
     * Supplies extra attributes, built from the context and the model, that are merged into the
     * content metadata.
     */
    public final AttributeBuilder mapper = new AttributeBuilder();
    /**
     * Built once from playerName and platformName. On a TV device it begins "ExoPlayer Android
     * TV", and on other devices "ExoPlayer Android", followed by the fixed suffix.
     */
    public final String userAgent;
    /**
     * Stays null until startSession succeeds, so the setters below leave it null when they run
     * before a session starts.
     */
    public ConvivaModel contentInfo;
    /**
     * When non-null, a session is active. startSession uses it as a guard, and endSession sets it
     * back to null.
     */
    public ConvivaVideoAnalytics videoAnalytics;

    public ConvivaAnalyticsTracker(Context context) {
        this.context = context;
        this.userAgent = playerName() + " " + platformName() + " (Perseus)";
    }

    /**
     * Returns an immutable empty map for a null model. Otherwise the Conviva.* values come from
     * device info, or are null when device info is missing, and duration comes from custom info.
     */
    public final Map<String, Object> buildContentMetadata(ConvivaModel contentInfo) {
        Map<String, Object> buildAttributes;
        if (contentInfo != null) {
            // Conviva.isLive is true only when the device stream type equals
            // ConvivaStreamType.LIVE's value, and is false when device info is absent.
            Map destination = MapsKt.hashMapOf(TuplesKt.to("Conviva.assetName", contentInfo.getConvivaDeviceInfo() != null ? contentInfo.getConvivaDeviceInfo().getAssetName() : null), TuplesKt.to("Conviva.streamUrl", contentInfo.getConvivaDeviceInfo() != null ? contentInfo.getConvivaDeviceInfo().getStreamUrl() : null), TuplesKt.to("Conviva.viewerId", contentInfo.getConvivaDeviceInfo() != null ? contentInfo.getConvivaDeviceInfo().getViewerId() : null), TuplesKt.to("Conviva.duration", contentInfo.getConvivaCustomInfo() != null ? Integer.valueOf(contentInfo.getConvivaCustomInfo().getDuration()) : null), TuplesKt.to("Conviva.playerName", this.userAgent), TuplesKt.to("Conviva.isLive", Intrinsics.areEqual(contentInfo.getConvivaDeviceInfo() != null ? contentInfo.getConvivaDeviceInfo().getStreamType() : null, ConvivaStreamType.LIVE.getValue())));
            buildAttributes = this.mapper.buildAttributes(this.context, contentInfo);
            // The builder's attributes are added last, so they overwrite any Conviva.* key with
            // the same name.
            destination.putAll(buildAttributes);
            buildAttributes = destination;
        } else {
            buildAttributes = (Map) MapsKt.emptyMap();
        }
        return buildAttributes;
    }

    /**
     * Dereferences the settings without a check, so a null argument throws. That is caught by
     * startSession's try block.
     */
    public final Map<String, Object> buildSettingsMap(ConvivaSettingsInfo convivaSettingsInfo) {
        Map<String, Object> settingsMap = new HashMap<>();
        settingsMap.put("gatewayUrl", convivaSettingsInfo.getConvivaUrl());
        return settingsMap;
    }

    public final void applyFrameworkInfo(ConvivaVideoAnalytics videoAnalytics) {
        // The framework version is a fixed string, not read from the player.
        videoAnalytics.setPlayerInfo(MapsKt.hashMapOf(TuplesKt.to("Conviva.framework", playerName()), TuplesKt.to("Conviva.frameworkVersion", "2.14.1")));
    }

    /**
     * Pushes metadata rebuilt from the current model. It does nothing without a session, and any
     * SDK error is caught and dropped.
     */
    public final void updateContentInfo() {
        Object outcome;
        try {
            ConvivaVideoAnalytics convivaVideoAnalytics = videoAnalytics;
            if (convivaVideoAnalytics != null) {
                convivaVideoAnalytics.setContentInfo(buildContentMetadata(contentInfo));
                outcome = Unit.INSTANCE;
            } else {
                outcome = null;
            }
        } catch (Throwable error) {
            outcome = ResultKt.createFailure(error);
        }
    }

    @Override
    public void onAppBackground() {
        // Static call, reported even when no session exists.
        ConvivaAnalytics.reportAppBackgrounded();
    }

    @Override
    public void onBuffering() {
    }

    @Override
    public void report(int errorCode, String errorMessage, String currentDrmLevel) {
        try {
            ConvivaVideoAnalytics convivaVideoAnalytics = videoAnalytics;
            Object outcome = null;
            if (convivaVideoAnalytics != null) {
                convivaVideoAnalytics.reportPlaybackEvent("Widevine fallback", MapsKt.mapOf(TuplesKt.to("cause", errorMessage), TuplesKt.to("currentWidevineDrmSecurityLevel", currentDrmLevel), TuplesKt.to("errorCode", Integer.valueOf(errorCode)), TuplesKt.to("appName", userAgent)));
                outcome = Unit.INSTANCE;
            }
        } catch (Throwable error) {
        }
    }

    @Override
    public void onBitrate(double bitrate) {
    }

    @Override
    public void updateDeviceInfo(ConvivaDeviceInfo convivaDeviceInfo) {
        ConvivaModel convivaModel = this.contentInfo;
        // With no model yet, the model stays null, so device info sent before startSession is
        // lost.
        this.contentInfo = convivaModel != null ? ConvivaModel.copy$default(convivaModel, null, convivaDeviceInfo, null, 5, null) : null;
        updateContentInfo();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onUserWaitStarted() {
        try {
            ConvivaVideoAnalytics convivaVideoAnalytics = videoAnalytics;
            Object outcome = null;
            if (convivaVideoAnalytics != null) {
                convivaVideoAnalytics.reportPlaybackEvent(ConvivaSdkConstants.Events.USER_WAIT_STARTED.toString());
                outcome = Unit.INSTANCE;
            }
        } catch (Throwable error) {
        }
    }

    @Override
    public void onUserWaitEnded() {
        try {
            Object outcome = null;
            ConvivaVideoAnalytics convivaVideoAnalytics = videoAnalytics;
            if (convivaVideoAnalytics != null) {
                convivaVideoAnalytics.reportPlaybackEvent(ConvivaSdkConstants.Events.USER_WAIT_ENDED.toString());
                outcome = Unit.INSTANCE;
            }
        } catch (Throwable error) {
        }
    }

    @Override
    public void onSeekEnded(double position) {
    }

    @Override
    public void onPlaybackEnded() {
        try {
            ConvivaVideoAnalytics convivaVideoAnalytics = videoAnalytics;
            Object outcome = null;
            if (convivaVideoAnalytics != null) {
                convivaVideoAnalytics.reportPlaybackEnded();
                outcome = Unit.INSTANCE;
            }
        } catch (Throwable error) {
        }
    }

    @Override
    public void startSession(ConvivaDeviceInfo convivaDeviceInfo, ConvivaSettingsInfo convivaSettingsInfo) {
        // A second call while a session exists is ignored, even if it carries new device or
        // settings info.
        if (videoAnalytics != null) {
            return;
        }
        try {
            // Initialises the SDK with the settings key and gateway URL before the video analytics
            // object is built from it.
            ConvivaAnalytics.init(context, convivaSettingsInfo.getConvivaKey(), buildSettingsMap(convivaSettingsInfo));
            ConvivaVideoAnalytics buildVideoAnalytics = ConvivaAnalytics.buildVideoAnalytics(context);
            // Assigned before the null check. If buildVideoAnalytics returns null or throws, this
            // field stays null and a later startSession can retry.
            videoAnalytics = buildVideoAnalytics;
            Object outcome = null;
            if (buildVideoAnalytics != null) {
                ConvivaVideoAnalytics convivaVideoAnalytics = buildVideoAnalytics;
                // The model must be set before metadata is built, because buildContentMetadata
                // reads it.
                contentInfo = new ConvivaModel(null, convivaDeviceInfo, convivaSettingsInfo, 1, null);
                Map buildContentMetadata = buildContentMetadata(contentInfo);
                logDebugMap(buildContentMetadata);
                // Player info is applied before reportPlaybackRequested, so the first report
                // already carries the framework fields.
                applyFrameworkInfo(convivaVideoAnalytics);
                convivaVideoAnalytics.reportPlaybackRequested(buildContentMetadata);
                outcome = Unit.INSTANCE;
            }
        } catch (Throwable error) {
        }
    }

    @Override
    public void trackPlaybackEvent(ConvivaPlaybackEvent convivaPlaybackEvent) {
        try {
            ConvivaVideoAnalytics convivaVideoAnalytics = videoAnalytics;
            Object outcome = null;
            if (convivaVideoAnalytics != null) {
                String eventName = convivaPlaybackEvent != null ? convivaPlaybackEvent.getPlaybackEvent() : null;
                // A null event still reaches the SDK, with both the name and the attribute map set
                // to null.
                Map map = convivaPlaybackEvent != null ? ConvivaPlaybackEventKt.toMap(convivaPlaybackEvent, userAgent) : null;
                convivaVideoAnalytics.reportPlaybackEvent(eventName, map);
                outcome = Unit.INSTANCE;
            }
        } catch (Throwable error) {
        }
    }

    @Override
    public void onAppForeground() {
        ConvivaAnalytics.reportAppForegrounded();
    }

    @Override
    public void onPlay() {
    }

    @Override
    public void setStreamUrl(String streamUrl) {
        boolean isEmpty = streamUrl == null || streamUrl.length() == 0;

        // Ignores null, empty and the literal text "null", so the existing stream URL is kept. For
        // example, an argument of "null" leaves the model unchanged.
        if (!isEmpty && !Intrinsics.areEqual(streamUrl, "null")) {
            ConvivaModel convivaModel = contentInfo;
            ConvivaDeviceInfo updatedDeviceInfo = null;
            ConvivaModel updatedModel = null;
            if (convivaModel != null) {
                ConvivaDeviceInfo deviceInfo = convivaModel.getConvivaDeviceInfo();
                if (deviceInfo != null) {
                    // only the stream url (second field, mask bit 2) is replaced
                    updatedDeviceInfo = ConvivaDeviceInfo.copy$default(deviceInfo, null, streamUrl, null, null, null, null, null, null, null, false, null, null, 4093, null);
                }
                // When the model has no device info, the copy gets null device info.
                updatedModel = ConvivaModel.copy$default(convivaModel, null, updatedDeviceInfo, null, 5, null);
            }
            contentInfo = updatedModel;
            updateContentInfo();
        }
    }

    @Override
    public void onFatalError(String message) {
        ConvivaVideoAnalytics convivaVideoAnalytics = videoAnalytics;
        if (convivaVideoAnalytics != null) {
            // Not wrapped in try, so an SDK exception here escapes to onMethodCall, which then
            // sends no reply.
            convivaVideoAnalytics.reportPlaybackError(message, ConvivaSdkConstants.ErrorSeverity.FATAL);
        }
    }

    @Override
    public void setCustomInfo(ConvivaCustomInfo convivaCustomInfo) {
        ConvivaModel convivaModel = this.contentInfo;
        // Like updateDeviceInfo, this has no effect on a null model, and updateContentInfo then
        // does nothing because there is no session.
        this.contentInfo = convivaModel != null ? ConvivaModel.copy$default(convivaModel, convivaCustomInfo, null, null, 6, null) : null;
        updateContentInfo();
    }

    @Override
    public void endSession() {
        try {
            ConvivaVideoAnalytics convivaVideoAnalytics = videoAnalytics;
            if (convivaVideoAnalytics != null) {
                // The per-session object is released before the global SDK.
                convivaVideoAnalytics.release();
            }
            ConvivaAnalytics.release();
            // Clearing this allows the next startSession to create a new session. contentInfo is
            // kept until that call replaces it.
            videoAnalytics = null;
        } catch (Throwable error) {
        }
    }

    @Override
    public void trackAppEvent(String event) {
        // Reported through the global API with no attributes, and no session is required.
        ConvivaAnalytics.reportAppEvent(event, MapsKt.emptyMap());
    }

    @Override
    public void stop() {
    }

    @Override
    public void setPlayer(Object player) {
        try {
            if (player != null) {
                ConvivaVideoAnalytics convivaVideoAnalytics = videoAnalytics;
                if (convivaVideoAnalytics != null) {
                    // Passes the player with a one-element options array whose only entry is null.
                    convivaVideoAnalytics.setPlayer(player, new Map[]{null});
                }
            }

        } catch (Throwable error) {
        }
    }

    @Override
    public void onSeekStarted(double position) {
    }

    public final String playerName() {
        return "ExoPlayer";
    }

    public final String platformName() {
        // Decides the platform part of userAgent, which is fixed at construction.
        return DeviceTypeKt.isTv(context) ? "Android TV" : "Android";
    }

    public final boolean isDebugEnabled() {
        return false;
    }

    /**
     * When debugging is enabled, formats each entry on its own line below a dashed header.
     */
    public final void logDebugMap(Map<String, ? extends Object> map) {
        if (!isDebugEnabled()) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("------------");
        for (Map.Entry entry : map.entrySet()) {
            stringBuilder.append("\n");
            stringBuilder.append(entry);
        }
        stringBuilder.toString();
    }
}
