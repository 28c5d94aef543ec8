package player.settings;

import android.content.Context;
import android.content.SharedPreferences;

import m.u.d.k_2;

public final class Provider extends k_2<SharedPreferences> implements m.u.c.a<SharedPreferences> {

    public final Context context;

    public Provider(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public final SharedPreferences e() {
        // Uses the application context, and mode 0 is private. Renaming the file loses stored
        // settings.
        return context.getApplicationContext().getSharedPreferences("player_settings", 0);
    }
}
