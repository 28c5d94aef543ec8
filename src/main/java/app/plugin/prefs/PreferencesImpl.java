package app.plugin.prefs;

import android.content.Context;

public final class PreferencesImpl implements Preferences {
    public final Context context;

    public PreferencesImpl(Context context) {
        this.context = context;
    }
}
