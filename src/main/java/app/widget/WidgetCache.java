/*
 * Keeps widget values in an in-memory map backed by a private shared preferences file named
 * widgets_cache. Reads check the map first. On a miss, or when the value has another type, they
 * reload every stored entry into the map and look again, falling back to 0 or an empty string.
 * Writes update the map and the file together. The getters, the writers and loadFromPrefs all
 * synchronize on the instance, so map updates and reloads never interleave.
 */
package app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Cache for widgets by using a shared preferences
 * @param context Context
 */
@SuppressLint({ "ApplySharedPref", "CommitPrefEdits" })
public final class WidgetCache {
    public final Context context;
    // The file is opened on first use. Kotlin's default lazy is synchronized, so it is obtained
    // once even under concurrent calls.
    public final Lazy<SharedPreferences> prefsLazy = LazyKt.lazy(new Function0<SharedPreferences>() {
        @Override
        public final SharedPreferences invoke() {
            return WidgetCache.this.context.getSharedPreferences("widgets_cache", Context.MODE_PRIVATE);
        }
    });
    // Holds Long and String values under their preference keys. Entries are only added or
    // replaced, never removed, so a reload cannot drop a cached key.
    public final Map<String, Object> entries = (Map<String, Object>) (new LinkedHashMap<String, Object>());

    public WidgetCache(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public final synchronized long getLong(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        Object value = entries.get(key);
        if (!(value instanceof Long)) {
            value = null;
        }

        Long cached = (Long)value;
        // A miss reloads everything. For example, with an empty map and count stored as 5L,
        // getLong of count returns 5. A key stored as an Integer or a String never becomes a Long,
        // so it returns 0 and reloads on every call.
        if (cached == null) {
            loadFromPrefs();
            Object reloaded = this.entries.get(key);
            if (!(reloaded instanceof Long)) {
                reloaded = null;
            }

            cached = (Long)reloaded;
        }

        return cached != null ? cached.longValue() : 0L;
    }

    public final SharedPreferences getSharedPreferences() {
        return this.prefsLazy.getValue();
    }

    public final synchronized String getString(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        Object value = this.entries.get(key);
        if(!(value instanceof String)) {
            value = null;
        }

        String cached = (String)value;
        // Same reload-and-retry as getLong, with an empty string standing in for a value that is
        // missing or not a String.
        if((String)value == null) {
            loadFromPrefs();
            Object reloaded = this.entries.get(key);
            if(!(reloaded instanceof String)) {
                reloaded = null;
            }

            cached = (String)reloaded;
        }

        String result = cached;
        if(cached == null) {
            result = "";
        }

        return result;
    }

    public final synchronized void putString(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        this.entries.put(key, value);
        // commit writes synchronously on the calling thread, so the file already holds the value
        // when this returns.
        this.getSharedPreferences().edit().putString(key, value).commit();
    }

    public final synchronized void putAllStrings(Map<String, String> mapOfStrings) {
        Intrinsics.checkNotNullParameter(mapOfStrings, "mapOfStrings");
        SharedPreferences.Editor editor = this.getSharedPreferences().edit();
        Iterator<Map.Entry<String, String>> iterator = mapOfStrings.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            // Every pair goes both to the map and to one shared editor, so the file is written in
            // a single commit after the loop. An empty input still commits an empty edit.
            this.entries.put(entry.getKey(), entry.getValue());
            editor.putString(entry.getKey(), entry.getValue());
        }

        editor.commit();
    }

    public final synchronized void putAllLongs(Map<String, Long> mapOfLongs) {
        Intrinsics.checkNotNullParameter(mapOfLongs, "mapOfLongs");
        SharedPreferences.Editor editor = this.getSharedPreferences().edit();
        Iterator<Map.Entry<String, Long>> iterator = mapOfLongs.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            this.entries.put(entry.getKey(), entry.getValue());
            // A null Long throws while unboxing, after the map has already received that key with
            // a null value.
            editor.putLong(entry.getKey(), ((Number)entry.getValue()).longValue());
        }

        // Unlike the string writers, apply updates the in-memory preferences at once and writes to
        // disk in the background.
        editor.apply();
    }

    public final synchronized void loadFromPrefs() {
        Map<String, ?> all = this.getSharedPreferences().getAll();
        Intrinsics.checkNotNullExpressionValue(all, "prefs.all");
        Iterator<? extends Map.Entry<String, ?>> iterator = all.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, ?> entry = iterator.next();
            Map<String, Object> target = this.entries;
            String entryKey = entry.getKey();
            Intrinsics.checkNotNullExpressionValue(entryKey, "entry.key");
            Object entryValue = entry.getValue();
            // Null stored values become empty strings, so a reload never puts null into the map.
            if(entryValue == null) {
                entryValue = "";
            }

            target.put(entryKey, entryValue);
        }

    }
}
