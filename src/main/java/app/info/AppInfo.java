/*
 * Supplies the ActionSpec values: the activity to launch and an Intent that targets it, resource
 * IDs for the channel name and the icons, an enabled flag and a cast receiver ID. Only isEnabled()
 * and getIntent() use the stored context.
 */
package app.info;

import android.content.Context;
import android.content.Intent;

import channel.bridge.ActionSpec;
import com.ralrevex.upctvgo.pl.R;
import com.melvato.horizonx.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class AppInfo implements ActionSpec {
    public final Context context;

    public AppInfo(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    @NotNull
    public String getLaunchActivityClassName() {
        // Fully qualified class name, which is the same class that getIntent() targets.
        String name = MainActivity.class.getName();
        Intrinsics.checkNotNullExpressionValue(name, "MainActivity::class.java.name");
        return name;
    }

    @Override
    public int getChannelNameRes() {
        return R.string.app_name;
    }

    @Override
    public int getIconRes() {
        return R.string.ACCOUNT_TYPE;
    }

    @Override
    public boolean isEnabled() {
        // The enabled state follows a boolean resource, so it can differ between resource
        // configurations.
        return this.context.getResources().getBoolean(R.bool.is_tablet_mode);
    }

    @Override
    @NotNull
    public Intent getIntent() {
        return new Intent(this.context, MainActivity.class);
    }

    @Override
    public int getSmallIconRes() {
        return 2131231240;
    }

    @Override
    @NotNull
    public String getCastReceiverAppId() {
        return "YOUR_APP_ID";
    }
}
