/*
 * A Kotlin no-argument function that opens the private "player_settings" preferences through the
 * application context. PlayerSettings hands it to lazy, so it runs once.
 */
package player.settings;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Lambda;

public final class Provider extends Lambda<SharedPreferences> implements kotlin.jvm.functions.Function0<SharedPreferences> {

    public final Context context;

    public Provider(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public final SharedPreferences invoke() {
        return context.getApplicationContext().getSharedPreferences("player_settings", Context.MODE_PRIVATE);
    }
}
