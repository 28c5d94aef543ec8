/*
 * Handles widget method calls from the Flutter side. registrationBackgroundWork stores a map of
 * long values in WidgetCache, and widgetsStrings hands its arguments to a new
 * WidgetsStringsCallHandler that runs on the default coroutine dispatcher. Every call, including
 * an unknown name, is answered with success(true).
 */
package app.widget;

import android.content.Context;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;
import org.jetbrains.annotations.NotNull;

public final class WidgetMethodCallHandler implements io.flutter.plugin.common.MethodChannel.MethodCallHandler {
    public final Context context;
    public final WidgetCache prefs;

    public WidgetMethodCallHandler(@NotNull Context context, @NotNull WidgetCache prefs) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        this.context = context;
        this.prefs = prefs;
    }

    public final void savePrefs(Object args) {
        // Anything that is not a mutable map, null included, is ignored without an error.
        Map prefsMap = TypeIntrinsics.isMutableMap(args) ? (Map) args : null;
        if (prefsMap != null) {
            this.prefs.putAllLongs(prefsMap);
        }
    }

    @Override
    public void onMethodCall(@NotNull io.flutter.plugin.common.MethodCall call, @NotNull io.flutter.plugin.common.MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            // The hash picks a case and equals confirms it, so a name with a colliding hash that
            // fails equals does nothing.
            switch (method.hashCode()) {
                case -1350842760:
                    if (method.equals("registrationBackgroundWork")) {
                        this.savePrefs(call.arguments);
                    }
                    break;
                case -395233069:
                    if (method.equals("widgetsStrings")) {
                        (new WidgetsStringsCallHandler(this.context, kotlinx.coroutines.Dispatchers.getDefault())).onWidgetsStrings(call.arguments);
                    }
            }
        }

        // Replies true even for an unknown method or ignored arguments, so the caller cannot tell
        // those cases apart.
        result.success(true);
    }
}
