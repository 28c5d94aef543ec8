/*
 * Serves localized notification strings by key from an in-memory map backed by a private
 * preferences file. The file is opened lazily on first use, and at that point a change listener is
 * registered that copies each changed value into the map. getString reloads the whole file when
 * the cache misses, and saveStrings writes to both the map and the file.
 */
package app.notification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

public final class NotificationStrings {
    public final Context context;
    public final Lazy prefs = LazyKt.lazy(new PrefsProvider());
    /**
     * Insertion-ordered cache whose entries are only added or overwritten, never removed, so keys
     * dropped from the file stay cached.
     */
    public final Map<String, String> strings = new LinkedHashMap<>();

    public final class PrefsProvider extends Lambda<SharedPreferences> implements Function0<SharedPreferences> {
        PrefsProvider() {
            super(0);
        }

        public final SharedPreferences invoke() {
            SharedPreferences sharedPreferences = NotificationStrings.this.context.getSharedPreferences("notification_strings", Context.MODE_PRIVATE);
            final NotificationStrings notificationStrings = NotificationStrings.this;
            // keeps the cached strings in step with changes written to the preferences
            sharedPreferences.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
                public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    Map<String, String> map = notificationStrings.strings;
                    Intrinsics.checkExpressionValueIsNotNull(key, "key");
                    // A removed key reads back as the default, so its cache entry becomes an empty
                    // string rather than disappearing.
                    String string = sharedPreferences.getString(key, "");
                    map.put(key, string != null ? string : "");
                }
            });
            return sharedPreferences;
        }
    }

    public final SharedPreferences getPrefs() {
        return (SharedPreferences) this.prefs.getValue();
    }

    public NotificationStrings(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
    }

    public final String getString(String key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        String value = this.strings.get(key);
        // On a miss the whole file is read again; a key that is absent there too costs a full
        // reload on every call and returns "".
        if (value == null) {
            loadStrings();
            value = this.strings.get(key);
        }
        return value != null ? value : "";
    }

    @SuppressLint({"ApplySharedPref"})
    public final synchronized void saveStrings(Map<String, String> mapOfStrings) {
        Intrinsics.checkParameterIsNotNull(mapOfStrings, "mapOfStrings");
        SharedPreferences.Editor edit = getPrefs().edit();
        for (Map.Entry<String, String> entry : mapOfStrings.entrySet()) {
            this.strings.put(entry.getKey(), entry.getValue());
            edit.putString(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously, so the strings are on disk before this returns; the
        // listener then stores the same values in the map again.
        edit.commit();
    }

    public final synchronized void loadStrings() {
        Map<String, ?> all = getPrefs().getAll();
        Intrinsics.checkExpressionValueIsNotNull(all, "prefs.all");
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            Map<String, String> map = this.strings;
            String key = entry.getKey();
            Intrinsics.checkExpressionValueIsNotNull(key, "entry.key");
            Object value = entry.getValue();
            // A value that is not a string, such as an int, is cached as "" instead of failing the
            // cast.
            if (!(value instanceof String)) {
                value = null;
            }
            String stringValue = (String) value;
            if (stringValue == null) {
                stringValue = "";
            }
            map.put(key, stringValue);
        }
    }
}
