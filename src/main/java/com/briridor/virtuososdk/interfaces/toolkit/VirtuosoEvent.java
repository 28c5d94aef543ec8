/*
 * Holds one activity event about an asset and converts it to three forms: a JSON payload (toJson),
 * a database row (toContentValues) and a Parcel. Key/value extras live in extraData, and
 * serializeData mirrors them into stringData as JSON text. restoreFromJson rebuilds the map from
 * that text, so the parcel and stored-field constructors recover extras through stringData alone.
 * Methods that change extraData call serializeData afterwards, which keeps the two in step.
 * deliver checks playback-start events against the asset manager before asking the event queue's
 * buildUri to accept the event.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.client.ClientBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event data describing an asset's activity.
 */
public class VirtuosoEvent implements IEngVEvent {
    /**
     * Numeric payload, which is only meaningful while hasNumericData is true; toJson emits it as
     * lData, setTimestamp writes it and getExpiry returns it.
     */
    public long numericData;
    /**
     * Usually the JSON text of extraData produced by serializeData; it is also the form stored in
     * the database and the Parcel.
     */
    public String stringData;
    public String bearer;
    public String assetId;
    public String eventId;
    public String eventName;
    public String eventUuid;
    public long timestamp;
    public boolean custom = false; /* True for custom events */
    /**
     * The keys virtuoso_sdata (plain string payload) and virtuoso_internal_extra (JSON text of
     * parameters) are treated specially by toJson; any other key becomes a top-level field. Every
     * constructor assigns a new map, so it is non-null after construction.
     */
    public Map<String, String> extraData = null;
    /**
     * Stays -1 unless setPriority is called; deliver looks an asset up by this index only when it
     * is above 0.
     */
    public int assetIndex = -1;
    /**
     * True after the numeric constructor or setTimestamp, false after the string constructor;
     * toJson adds lData only when it is set.
     */
    public boolean hasNumericData;
    public String userId;
    public String assetUuid;
    public String appState; // used to identify what state the app was in

    /**
     * Constructor for an event with numeric data.
     * @param eventId type of event
     * @param timestamp timestamp of event
     * @param eventName name of event
     * @param assetId asset id of event
     * @param numericData numeric data associated with event
     * @param bearer bearer identifier for event
     * @param custom whether the event is custom
     * @param userId username associated with the event
     * @param assetUuid asset uuid associated with the event
     * @param uuid uuid associated with the event
     * @param appState used to identify app state name/state
     */
    public VirtuosoEvent(String eventId, long timestamp, String eventName, String assetId,
                  long   numericData, String bearer, boolean custom,
                  String userId, String assetUuid, String appState, String uuid) {
        // Both stored-field constructors reject a null eventId; only the name-based constructor
        // leaves eventId null.
        if(eventId == null)
            throw new IllegalArgumentException("Cannot create a previous event without an id");
        this.eventId = eventId;
        this.timestamp = timestamp;
        this.eventName = eventName;
        this.assetId = assetId;
        this.bearer = bearer;
        this.custom = custom;
        this.numericData = numericData;
        this.hasNumericData = true;
        this.userId = userId;
        this.assetUuid = assetUuid;
        this.appState = appState;
        this.eventUuid = uuid;
        // No stringData is given here, so the map starts empty and there is nothing to restore.
        this.extraData = new HashMap<String, String>();
    }

    /**
     * Constructor for an event with string data.
     * @param eventId type of event
     * @param timestamp timestamp of event
     * @param eventName name of event
     * @param assetId asset id of event
     * @param stringData string data associated with event
     * @param bearer identifier for event
     * @param custom whether the event is custom
     * @param userId username associated with the event
     * @param assetUuid asset uuid associated with the event
     * @param uuid uuid associated with the event
     * @param appState used to identify the app state name/state
     */
    public VirtuosoEvent(String eventId, long timestamp, String eventName, String assetId,
                  String stringData, String bearer, boolean custom, String userId,
                  String assetUuid, String appState, String uuid) {
        // Same check as the numeric constructor; this variant leaves numericData at 0 and
        // hasNumericData false.
        if(eventId == null)
            throw new IllegalArgumentException("Cannot create a previous event without an id");
        this.eventId = eventId;
        this.timestamp = timestamp;
        this.eventName = eventName;
        this.assetId = assetId;
        this.bearer = bearer;
        this.custom = custom;
        this.stringData = stringData;
        this.hasNumericData = false;
        this.userId = userId;
        this.assetUuid = assetUuid;
        this.appState = appState;
        this.eventUuid = uuid;
        this.extraData = new HashMap<String, String>();
        // Rebuilds extraData from the supplied stringData, which may also rewrite stringData when
        // it holds raw parameter JSON.
        restoreFromJson();
    }

    /**
     * Constructor for creating a new custom event
     * @param name name for event
     * @param assetId asset id of event
     * @param assetUuid asset uuid of event
     * @param bearer bearer id for event
     */
    public VirtuosoEvent(String name, String assetId, String assetUuid, String bearer){
        // If CommonUtil returns no context, the delegated constructor skips bearer detection and a
        // null bearer stays null until send().
        this(name, assetId, assetUuid, bearer, CommonUtil.getAppContext());
    }

    /**
     * Constructor for creating a new custom event
     * @param name name for event
     * @param assetId asset id of event
     * @param assetUuid asset uuid of event
     * @param bearer identifier or bearer for event
     * @param appContext the application context
     */
    public VirtuosoEvent(String name, String assetId, String assetUuid, String bearer, Context appContext){
        final CnCLogger logger = CnCLogger.Log;
        if(logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG))logger.debug("VIRTUOSOEVENT", " create new " +
                "event instance with name: " + name + " asset: " + assetId + "::" + assetUuid + " bearer: " + bearer);
        // A null eventId is what separates a newly created event from one rebuilt through the
        // other constructors.
        this.eventId = null;
        this.eventName = name;
        this.assetId = assetId;
        this.assetUuid = assetUuid;
        this.eventUuid = UUID.randomUUID().toString().toUpperCase();
        // The timestamp is the playback timer's elapsed value at creation, not a caller-supplied
        // time.
        this.timestamp = CommonUtil.getDiModule().getPlaybackTimer().getElapsed();
        this.bearer = bearer;
        this.appState = CommonUtil.getAppStateName();
        // A given bearer is kept as is. A null bearer becomes none, or cellular or wifi when the
        // network is connected. Without a context it stays null.
        if(appContext != null){
            if(bearer == null){
                this.bearer = "none";
                boolean isConnected = CommonUtil.NetworkUtil.isNetworkConnected(appContext);
                if(isConnected)
                    this.bearer = CommonUtil.NetworkUtil.isOnCellular(appContext) ? "cellular" : "wifi";
            }
        }
        this.extraData = new HashMap<String, String>();
    }

    /**
     * Example: formatWithSource("Failed", "Downloader", 9) returns "Failed (Downloader:9)".
     */
    static public String formatWithSource(String line, String source, int errorCode) {
        return new StringBuffer(line).append(" (").append(source).append(":").append(errorCode).append(")").toString();
    }

    /**
     * Example: file a.ts, received text/html, allowed [video/mp2t, audio/aac] gives "Server
     * responded with invalid MIME type for file (a.ts). Expected(video/mp2t,audio/aac)
     * Received(text/html)  (Downloader:9)"; an empty list gives Expected().
     */
    static public String describeInvalidMime(String filename, String mimeType, List<String> allowedMimes) {
        StringBuffer sb = new StringBuffer("Server responded with invalid MIME type for file (" );
        sb.append(filename).append("). Expected(");
        boolean first = true;
        for(String s : allowedMimes) {
            // The first flag puts commas only between entries, never before the first one.
            if (!first)
                sb.append(",");
            sb.append(s);
            first = false;
        }

        sb.append(") Received(").append(mimeType).append(") ");
        return formatWithSource(sb.toString(), "Downloader", 9);
    }

    /**
     * The tag replaces assetUuid, so it changes the asset_uuid written by toJson and the lookup
     * key that deliver passes to findAssetByUrl.
     */
    @Override
    public IEngVEvent setTag(String tag) {
        this.assetUuid = tag;
        return this;
    }

    /**
     * Only custom changes; no other field is cleared.
     */
    @Override
    public void reset() {
        this.custom = true;
    }

    /**
     * data must be non-null. Text that starts with { and parses as JSON replaces stringData and is
     * re-read by restoreFromJson. Anything else, including malformed JSON, is stored as the sdata
     * string and re-serialized.
     */
    @Override
    public void setEventId(String data) {
        JSONObject json = null;
        if(data.startsWith("{")) {
            try {
                json = new JSONObject(data);
            } catch (JSONException ignored) { }
        }
        if (json != null){
            stringData = data;
            restoreFromJson();
        } else {
            extraData.put("virtuoso_sdata", data);
            serializeData();
        }
    }

    @Override
    public void setUrl(String url) {
        this.assetId = url;
    }

    @Override
    public IEngVEvent setPriority(int priority) {
        this.assetIndex = priority;
        return this;
    }

    @Override
    public String getCategory() {
        return assetId;
    }

    @Override
    public void setTimestamp(long tt) {
        this.numericData = tt;
        this.hasNumericData = true;
    }

    /**
     * putAll overwrites keys already present; serializeData then refreshes stringData.
     */
    @Override
    public void setHeaders(Map<String, String> headers) {
        this.extraData.putAll(headers);
        serializeData();
    }

    @Override
    public String getPayload() {
        return assetUuid;
    }

    @Override
    public boolean isRecorded() {
        return custom;
    }

    @Override
    public String getDataType() {
        return eventId;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getMessage() {
        return bearer;
    }

    /**
     * Delegates to deliver with the client package resolved from the context.
     */
    @Override
    public boolean isDeliverable(Context context) {
        return deliver(context, CommonUtil.getClientPackage(context));
    }

    /**
     * Returns null when the event has no sdata entry.
     */
    public final String getSData(){
        if(extraData != null && extraData.containsKey("virtuoso_sdata"))
            return extraData.get("virtuoso_sdata");
        else
            return null;
    }

    /**
     * A null or empty map leaves any earlier virtuoso_internal_extra in place, but stringData is
     * still re-serialized.
     */
    @Override
    public void setParameters(Map<String, String> params) {
        // Example: {k=v} is stored as virtuoso_internal_extra = {"k":"v"}; a pair that JSONObject
        // rejects is logged and skipped.
        if(params != null && params.size() > 0){
            JSONObject object = new JSONObject();
            for (String key: params.keySet()) {
                try {
                    object.put(key, params.get(key));
                } catch (JSONException e) {
                    CnCLogger.Log.error("EVENT_DATA", "JSONException with complex event data. key:" + key + " value:" + params.get(key), e);
                }
            }
            extraData.put("virtuoso_internal_extra", object.toString());
        }
        serializeData();
    }

    @Override
    public String name() {
        return eventName;
    }

    @Override
    public String getAssetId() {
        return appState;
    }

    /**
     * Falls back to stringData when the sdata entry is missing or empty; after serializeData that
     * is the map's JSON text.
     */
    @Override
    public String getSessionId() {
        String data = getSData();
        if(!TextUtils.isEmpty(data))
            return data;
        return stringData;
    }

    @Override
    public boolean isPersisted() {
        return hasNumericData;
    }

    /**
     * Only fills in a missing bearer, using the same none, cellular or wifi rule as the name-based
     * constructor. A bearer that is already set is kept, and no other field changes.
     */
    @Override
    public void send() {
        if(bearer == null){
            this.bearer = "none";
            Context appContext = CommonUtil.getAppContext();
            if(appContext != null){
                boolean isConnected = CommonUtil.NetworkUtil.isNetworkConnected(appContext);
                if(isConnected)
                    this.bearer = CommonUtil.NetworkUtil.isOnCellular(appContext) ? "cellular" : "wifi";
            }
        }
    }

    @Override
    public long getExpiry() {
        return numericData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match readFromParcel exactly. extraData and assetIndex are not
        // written, so a parcelled copy rebuilds extraData from stringData and has assetIndex -1.
        writeNullableString(parcel, eventId);
        parcel.writeLong(timestamp);
        writeNullableString(parcel, eventName);
        writeNullableString(parcel, assetId);
        writeNullableString(parcel, stringData);
        writeNullableString(parcel, bearer);
        parcel.writeLong(numericData);
        // Booleans travel as ints, 1 or 0, and are read back as not equal to 0.
        parcel.writeInt(hasNumericData ? 1 : 0);
        parcel.writeInt(custom ? 1 : 0);
        writeNullableString(parcel, userId);
        writeNullableString(parcel, assetUuid);
        writeNullableString(parcel, appState);
        writeNullableString(parcel, eventUuid);
    }

    /**
     * The creator is typed for IVirtuosoEvent but always builds a VirtuosoEvent through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<IVirtuosoEvent> CREATOR = new Creator<IVirtuosoEvent>() {
        @Override
        public VirtuosoEvent createFromParcel(Parcel source) {
            return new VirtuosoEvent(source);
        }

        @Override
        public VirtuosoEvent[] newArray(int size) {
            return new VirtuosoEvent[size];
        }
    };

    @Override
    public String getExtra() {
        return eventUuid;
    }

    /**
     * Chains to the name-based constructor with nulls, so it still gets a fresh UUID, a timer
     * timestamp and, when an app context exists, a detected bearer.
     */
    public VirtuosoEvent() {
        this(null, null, null, null);
    }

    /**
     * The map must be created after readFromParcel and before restoreFromJson, because
     * restoreFromJson writes into it.
     */
    public VirtuosoEvent(Parcel source) {
        readFromParcel(source);
        this.extraData = new HashMap<String, String>();
        restoreFromJson();
    }

    /**
     * Each read must mirror writeToParcel's order and types; a mismatch shifts every later field.
     */
    public void readFromParcel(Parcel source) {
        eventId         = readNullableString(source);
        timestamp       = source.readLong();
        eventName       = readNullableString(source);
        assetId         = readNullableString(source);
        stringData      = readNullableString(source);
        bearer          = readNullableString(source);
        numericData     = (long) source.readLong();
        hasNumericData  = source.readInt() != 0;
        custom          = source.readInt() != 0;
        userId          = readNullableString(source);
        assetUuid       = readNullableString(source);
        appState        = readNullableString(source);
        eventUuid       = readNullableString(source);
    }

    /**
     * Undoes writeNullableString. Any string equal to "null", in any case, comes back as null,
     * including one that was really that text.
     */
    public String readNullableString(Parcel parcel) {
        String val = parcel.readString();

        if(val != null) {
            if(val.equalsIgnoreCase("null"))
                val = null;
        }
        return val;
    }

    /**
     * Builds the upload payload. A JSONException is printed and the object filled so far is
     * returned.
     */
    public JSONObject toJson() {

        JSONObject result = new JSONObject();
        try {
            result.put("event_name", this.eventName);
            result.put("event_custom", custom);
            result.put("bearer", this.bearer);
            result.put("asset_id", this.assetId);
            result.put("timestamp", this.timestamp);
            result.put("user_id", this.getUserId());
            result.put("uuid", eventUuid);
            // asset_uuid is omitted entirely when it is null or empty.
            if (!TextUtils.isEmpty(assetUuid)) {
                result.put("asset_uuid", assetUuid);
            }
            // Formatted as "Android <release> (<SDK level>)" from the Build constants.
            result.put("operating_system", "Android " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")");
            result.put("application_state", appState);
            result.put("device_type", CommonUtil.getDeviceModel());
            JSONObject eventDataObject = new JSONObject();
            // Parameter JSON takes precedence over the plain sdata string when both are present.
            String extra = extraData.containsKey("virtuoso_internal_extra") ?
                    extraData.get("virtuoso_internal_extra") :
                    extraData.get("virtuoso_sdata");
            // Example: sdata "abc" with numericData 5 and hasNumericData true gives event_data
            // {"sData":"abc","lData":5}. Internal extra {"k":"v"} gives {"k":"v","lData":5}. Text
            // starting with { that fails to parse falls back to sData.
            if(extra != null && extra.length() > 0){
                if(extra.startsWith("{")) {
                    try {
                        eventDataObject = new JSONObject(extra);
                    } catch (JSONException ignore) {
                        eventDataObject.put("sData", extra);
                    }
                } else {
                    eventDataObject.put("sData", extra);
                }
            }
            if(hasNumericData) {
                eventDataObject.put("lData", numericData);
            }
            // event_data is left out when neither extra text nor numeric data was added.
            if (eventDataObject.length() > 0) {
                result.put("event_data", eventDataObject);
            }
            // A key with the same name as a standard field, such as bearer, replaces that field's
            // value in the result.
            if (extraData.size() > 0) {
                for (String key : extraData.keySet()) {
                    if (!key.equals("virtuoso_sdata") && !key.equals("virtuoso_internal_extra")) {
                        result.put(key, extraData.get(key));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A missing user is reported as empty_event_user in JSON, while toContentValues stores the
     * raw, possibly null, userId.
     */
    public final String getUserId() {
        return (this.userId == null ? "empty_event_user" : this.userId);
    }

    /**
     * Empty stringData changes nothing. If parsing fails, the warning is logged before clear()
     * runs, so extraData keeps its old contents.
     */
    public final void restoreFromJson() {
        if(!TextUtils.isEmpty(stringData)) {
            try {
                JSONObject jobj  = new JSONObject(stringData);
                extraData.clear();
                // Without the virtuoso_sdata marker the text is treated as raw parameters. For
                // example, {"k":"v"} becomes virtuoso_internal_extra and stringData is rewritten
                // as the map JSON with an empty virtuoso_sdata. With the marker, each key is
                // copied back into the map.
                if(!jobj.has("virtuoso_sdata")){
                    extraData.put("virtuoso_internal_extra", stringData);
                    serializeData();
                }
                else {
                    Iterator<String> iter = jobj.keys();
                    while(iter.hasNext()) {
                        String key = iter.next();
                        extraData.put(key, jobj.getString(key));
                    }
                }
            } catch (JSONException e) {
                CnCLogger.Log.warn("Could not recover string map from json storage: "+e.getMessage());
            }
        }
    }

    /**
     * Rebuilds stringData from the whole map; a pair that JSONObject rejects is logged and left
     * out.
     */
    public final void serializeData() {
        JSONObject jobj = new JSONObject();
        for (String key: extraData.keySet()) {
            try {
                jobj.put(key, extraData.get(key));
            } catch (JSONException e) {
                CnCLogger.Log.error("JSONException with complex event data. key:" + key + " value:" + extraData.get(key),e);
            }
        }
        // The empty virtuoso_sdata placeholder is the marker that makes restoreFromJson read this
        // text back as a serialized map rather than as raw parameters.
        if(!extraData.containsKey("virtuoso_sdata")){
            try {
                jobj.put("virtuoso_sdata", "");
            } catch (JSONException e) {
                CnCLogger.Log.error("JSONException with adding placeholder sdata to event");
            }
        }
        stringData = jobj.toString();
    }

    /**
     * Column names used by toContentValues.
     */
    static final String SQL_TABLE_EVENT_NAME         = "eventName";
    static final String SQL_TABLE_ASSET_ID           = "assetId";
    static final String SQL_TABLE_EVENT_STRING_DATA  = "stringData";
    static final String SQL_TABLE_EVENT_NUMERIC_DATA = "numericData";
    static final String SQL_TABLE_EVENT_HAS_NUMERIC_DATA = "hasNumericData";
    static final String SQL_TABLE_BEARER = "bearer";
    static final String SQL_TABLE_CUSTOM = "custom";
    static final String SQL_TABLE_TIMESTAMP = "timeStamp";
    static final String SQL_TABLE_USER_ID = "user_id";
    static final String SQL_TABLE_ASSET_UUID = "assetUuid";
    static final String SQL_TABLE_APP_STATE = "appState";
    static final String SQL_TABLE_EVENT_UUID = "eventUuid";


    /**
     * Null or empty stringData, bearer and assetUuid are stored as empty strings, while userId,
     * appState and eventUuid are stored as they are, possibly null.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(SQL_TABLE_EVENT_NAME, eventName);
        values.put(SQL_TABLE_ASSET_ID, assetId);
        values.put(SQL_TABLE_EVENT_STRING_DATA, TextUtils.isEmpty(stringData) ? "" : stringData);
        values.put(SQL_TABLE_EVENT_NUMERIC_DATA, numericData);
        values.put(SQL_TABLE_EVENT_HAS_NUMERIC_DATA, hasNumericData ? 1 : 0);
        values.put(SQL_TABLE_BEARER, TextUtils.isEmpty(bearer) ? "" : bearer);
        values.put(SQL_TABLE_CUSTOM, custom ? 1 : 0);
        // A timestamp of 0 or below is replaced by a fresh getElapsed value from ClientBuilder at
        // the time of the call.
        values.put(SQL_TABLE_TIMESTAMP, (timestamp <= 0 ? new ClientBuilder().build().getElapsed() : timestamp));
        values.put(SQL_TABLE_USER_ID, userId);
        values.put(SQL_TABLE_ASSET_UUID, (!TextUtils.isEmpty(assetUuid) ? assetUuid : ""));
        values.put(SQL_TABLE_APP_STATE, appState);
        values.put(SQL_TABLE_EVENT_UUID, eventUuid);
        return values;
    }

    /**
     * Null is written as the literal text "null" because readNullableString turns that text back
     * into null.
     */
    public void writeNullableString(Parcel dest, String v) {
        if(v == null)
            v = "null";
        dest.writeString(v);
    }

    /**
     * Only playback_initiated and play_start, in any case, get the asset checks; every other event
     * goes straight to the queue.
     */
    @Override
    public boolean deliver(Context context, String clientPackage) {

        if("playback_initiated".equalsIgnoreCase(eventName) || "play_start".equalsIgnoreCase(eventName)) {

            IAssetManager manager = CommonUtil.getDiModule().getAssetManager();
            IIdentifier engvAsset = null;
            // Lookup order is the asset index when it is above 0, otherwise assetUuid through
            // findAssetByUrl, and then the first asset whose group is assetId.
            if(assetIndex > 0)
            {
                engvAsset = manager.get(assetIndex);
            }
            else {
                if(assetUuid != null)
                {
                    engvAsset = manager.findAssetByUrl(assetUuid);
                }

            }

            if (engvAsset == null)
            {
                List<IIdentifier> assetlist = manager.findAssetsByGroup(assetId);
                if(!assetlist.isEmpty())
                    engvAsset = assetlist.get(0);
            }

            // An event whose asset cannot be found is never handed to the queue.
            if(engvAsset == null)
                return false;
            else {
                // mediaTime is the playback timer's duration, and it is compared with the asset's
                // start time below.
                long mediaTime = CommonUtil.getDiModule().getPlaybackTimer().getDuration();
                // On the first playback (start time not above 0), the media time is recorded, the
                // asset is passed to updateAssetInfo and expiry is refreshed before dispatch.
                if(((IEngVAsset)engvAsset).getStartTime() <= 0){
                    ((IEngVAsset)engvAsset).setDownloadedBytes(mediaTime);
                    manager.updateAssetInfo((IEngVAsset)engvAsset);
                    ExpiryWorker.refreshExpiry(context);
                } else if("playback_initiated".equalsIgnoreCase(eventName)){
                    // Example: start time 100 with mediaTime 130 gives a delta of 30, which is
                    // over 20, so the event is refused; mediaTime 115 gives 15 and it proceeds. A
                    // play_start with a start time above 0 skips this check.
                    long delta = (long)Math.abs(mediaTime - ((IEngVAsset)engvAsset).getStartTime());
                    if(delta > 20L){
                        return false;
                    }
                }
            }
        }

        // The event counts as delivered only when the queue builds a non-null URI for it.
        return CommonUtil.getDiModule().getEventQueue().buildUri(this) != null;
    }
}
