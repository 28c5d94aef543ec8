// Stand-in for the speech vendor's toolkit (not served): what the cloud connection tells the
// service about the app.
package app.speech.engine.core.util;

import android.content.Context;
import android.os.Build;

public class AppInfo {
    public final String packageName;
    public final String deviceModel;

    public AppInfo(String packageName, String deviceModel) {
        this.packageName = packageName;
        this.deviceModel = deviceModel;
    }

    public static AppInfo fromContext(Context context) {
        return new AppInfo(context.getPackageName(), Build.MODEL);
    }
}
