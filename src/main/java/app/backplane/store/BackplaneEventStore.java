/*
 * Stores backplane events as rows of an event table behind a ContentResolver and reads them back
 * as IVirtuosoEvent objects. buildUri is the write path: it filters an event by the backplane
 * settings, broadcasts it, then inserts it with the API key as user_id. getEvents reads all rows
 * in _id order, and clearEvents and removeOlderThan delete rows. Every table access goes through
 * EventContract.buildEventUri(authority).
 */
package app.backplane.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.briridor.virtuososdk.exceptions.UnsupportedException;
import com.briridor.virtuososdk.interfaces.toolkit.Event;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ConfigRegistry;
import app.download.api.VirtuosoEventFactory;
import app.download.api.VirtuosoEventQueue;

import java.util.ArrayList;
import java.util.List;

public final class BackplaneEventStore implements
    VirtuosoEventQueue {

  /**
   * Decides in buildUri whether an event is kept, and supplies the API key stored as each event's
   * user_id.
   */
  public final BackplaneSettingsBuilder backplane;

  /**
   * Provider authority for the event table and prefix of every broadcast action; because it is
   * non-final, changing it redirects later calls.
   */
  public String authority;
  /**
   * Obtained once from the context and used for every query, insert and delete.
   */
  public ContentResolver resolver;
  public final ConfigRegistry config;

  public BackplaneEventStore(Context context, String authority,
                      BackplaneSettingsBuilder backplane,
                      ConfigRegistry config) {
    this.resolver = context.getContentResolver();
    this.authority = authority;
    this.backplane = backplane;
    this.config = config;
  }


  /**
   * Appends one "field: value" line ended by CRLF and returns the same builder for chaining; a
   * null value prints as null.
   */
  public static StringBuilder appendField(StringBuilder builder, String field, String value) {
    builder.append(field).append(": ").append(value).append("\r\n");
    return builder;
  }

  /**
   * Formats the values as a brace-wrapped block of field lines for the debug log. timeStamp,
   * custom and hasNumericData must be present, because their boxed values are converted or
   * unboxed; the block is built even when debug logging is off.
   */
  public static void logEvent(ContentValues vals,
                               String authority) {
    StringBuilder builder = new StringBuilder();
    builder.append("{\r\n");
    appendField(builder, "name", vals.getAsString("eventName"));
    appendField(builder, "timestamp", vals.getAsLong("timeStamp").toString());
    appendField(builder, "asset_id", vals.getAsString("assetId"));
    appendField(builder, "asset_uuid", vals.getAsString("assetUuid"));
    appendField(builder, "uuid", vals.getAsString("eventUuid"));
    appendField(builder, "app_state", vals.getAsString("appState"));
    appendField(builder, "bearer", vals.getAsString("bearer"));
    appendField(builder, "custom", vals.getAsInteger("custom").toString());
    // data shows numericData when hasNumericData is 1 and stringData otherwise, the same split
    // getEvents uses.
    appendField(builder, "data",
            vals.getAsInteger("hasNumericData") == 1 ?
                    vals.getAsLong("numericData").toString() :
                    vals.getAsString("stringData"));
    appendField(builder, "user_id", vals.getAsString("user_id"));
    builder.append("\r\n}");

    CnCLogger log = CnCLogger.Log;
    // The action text joins authority and event name without a separator: a.b and reset give
    // a.breset.
    if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
      log.debug("Adding Event: "+vals.getAsString("eventName")+" action("+authority+vals.getAsString("eventName")+") Data: "+builder.toString());
    }
  }

  /**
   * Returns a new list of all stored events in ascending _id order, each given its row _id as its
   * id string; a null cursor yields an empty list.
   */
  @Override
  public List<IVirtuosoEvent> getEvents() {
    List<IVirtuosoEvent> results = new ArrayList<IVirtuosoEvent>();
    Cursor c = null;
    try {
      c = resolver.query(EventContract.buildEventUri(authority), null, null, null, "_id ASC");
      if (c != null) {
        int id_idx = c.getColumnIndex("_id");
        int time_idx = c.getColumnIndex("timeStamp");
        int event_name_idx = c.getColumnIndex("eventName");
        int asset_id_idx = c.getColumnIndex("assetId");
        int string_data_idx = c.getColumnIndex("stringData");
        int numeric_data_idx = c.getColumnIndex("numericData");
        int has_numeric_data_idx = c.getColumnIndex("hasNumericData");
        int bearer_idx = c.getColumnIndex("bearer");
        int custom_idx = c.getColumnIndex("custom");
        int userid_idx = c.getColumnIndex("user_id");
        int assetuuid_idx = c.getColumnIndex("assetUuid");
        int appstate_idx = c.getColumnIndex("appState");
        int eventuuid_idx = c.getColumnIndex("eventUuid");
        while (c.moveToNext()) {
          IVirtuosoEvent e = null;
          boolean isCustom = c.getInt(custom_idx) != 0;
          int id = c.getInt(id_idx);
          // Rows flagged hasNumericData become numeric events built from numericData; other rows
          // become keyed events carrying stringData.
          boolean hasNumericData = (c.getInt(has_numeric_data_idx) != 0);
          try {
            if (hasNumericData) {
              e = VirtuosoEventFactory.createEvent(String.valueOf(id),
                  c.getLong(time_idx),
                  c.getString(event_name_idx),
                  c.getString(asset_id_idx),
                  c.getLong(numeric_data_idx),
                  c.getString(bearer_idx),
                  isCustom,
                  c.getString(userid_idx),
                  c.getString(assetuuid_idx),
                  c.getString(appstate_idx),
                  c.getString(eventuuid_idx));
              // A non-empty stringData on a numeric row is applied as the event id through the
              // IEngVEvent cast.
              String data_id = c.getString(string_data_idx);
              if (data_id != null && data_id.length() > 0)
                ((IEngVEvent)e).setEventId(data_id);
            } else {
              e = VirtuosoEventFactory.createKeyedEvent(String.valueOf(id),
                  c.getLong(time_idx),
                  c.getString(event_name_idx),
                  c.getString(asset_id_idx),
                  c.getString(string_data_idx),
                  c.getString(bearer_idx),
                  isCustom,
                  c.getString(userid_idx),
                  c.getString(assetuuid_idx),
                  c.getString(appstate_idx),
                  c.getString(eventuuid_idx));
            }
          } catch (UnsupportedException ex) {
            // If either factory call fails, the whole listing is aborted with an unchecked
            // exception.
            throw new RuntimeException("Backplane Events are not supported should not be any need to get a listing of them");
          }
          results.add(e);
        }
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return results;
  }

  @Override
  public Uri buildUri(IVirtuosoEvent event) {
    if (event == null)
      return null;
    // reset and app launch events are logged even if the backplane is disabled or has not been started
    if (!event.name().equalsIgnoreCase("reset") &&
            !event.name().equalsIgnoreCase("app_launch")) {
      // Other events are dropped with a null result while isDebug2() is true.
      if (backplane.isDebug2()) {
        CnCLogger log = CnCLogger.Log;
        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
          log.debug("Discarding Event: "+event.name()+" - Backplane Disabled.");
        return null;
      }
      // A batch size of zero or less also drops them.
      if (backplane.getBatchSize() <= 0) {
        CnCLogger log = CnCLogger.Log;
        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
          log.debug("Discarding Event: "+event.name()+" - Backplane not started.");
        return null;
      }
    }
    // if we are here we have tried to log an event and should send over an intent and also insert it into our db for retrieval
    // later on
    //fire an intent with the event in it so any receivers can react to the event immediately.
    Event wrapper = new Event(event);
    // The Parcelable wrapper is broadcast under authority plus event name in the
    // notification_event extra before the insert, so receivers get it even if storing fails.
    Intent sendIntent = new Intent(authority + wrapper.name());
    Bundle extras = new Bundle();
    //necessary for unmarshalling custom classes (such as those extending Parcelable)
    sendIntent.setExtrasClassLoader(Event.class.getClassLoader());
    extras.putParcelable("notification_event", wrapper);
    //send the broadcast
    CommonUtil.BroadcastUtil.sendBroadcastWithExtras(authority + wrapper.name(), extras);

    Uri uri = null;
    // now log the event into our database for retrieval later
    ContentValues values = ((VirtuosoEvent)event).toContentValues();
    // store the user id with the event
    values.put("user_id", backplane.getApiKey());
    logEvent(values, authority);
    try {
      // An insert failure is logged and swallowed, so the caller gets null just as for a dropped
      // event.
      uri = resolver.insert(EventContract.buildEventUri(authority), values);
    } catch (Exception e) {
      CnCLogger.Log.error("Failed to insert event in to db.", e);
    }

    return uri;
  }

  @Override
  public void clearEvents() {
    // A null selection removes every row; the count is logged at INFO.
    int numRemoved = resolver.delete(EventContract.buildEventUri(authority), null, null);
    CnCLogger log = CnCLogger.Log;
    if (log.shouldLog(CommonUtil.CnCLogLevel.INFO))
      log.info("Deleted: " + numRemoved);
  }

  @Override
  public void removeOlderThan(long timestamp) {
    // The bound is inclusive: with 1000, rows stamped 999 and 1000 are removed and 1001 stays.
    String where = "timeStamp<="+timestamp;
    int numRemoved = resolver.delete(EventContract.buildEventUri(authority), where, null);
    CnCLogger log = CnCLogger.Log;
    if (log.shouldLog(CommonUtil.CnCLogLevel.INFO))
      log.info("Deleted: " + numRemoved);
  }

}
