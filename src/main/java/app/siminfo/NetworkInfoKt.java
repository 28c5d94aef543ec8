/*
 * Reads the device's network country code and active network type through platform system
 * services, as static helpers on a Context. The two getters fetch the telephony or connectivity
 * service with a type check, so each yields null instead of failing a cast. The two readers turn
 * any null along the way into a fallback value.
 */
package app.siminfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkInfoKt {

    public static final TelephonyManager getTelephonyManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$telephonyManager");
        // "phone" is the telephony service key; any object of another type gives null.
        Object systemService = context.getSystemService("phone");
        return (TelephonyManager) (systemService instanceof TelephonyManager ? systemService : null);
    }

    public static final String getNetworkCountryIso(Context context) {
        String networkCountryIso;
        if (context != null) {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            if (telephonyManager != null && (networkCountryIso = telephonyManager.getNetworkCountryIso()) != null) {
                return networkCountryIso;
            }
        }
        // Empty string when the context, the telephony service or its reported country is null.
        return "";
    }

    public static final ConnectivityManager getConnectivityManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$connectivityManager");
        Object systemService = context.getSystemService("connectivity");
        return (ConnectivityManager) (systemService instanceof ConnectivityManager ? systemService : null);
    }

    public static final int getActiveNetworkType(Context context) {
        NetworkInfo activeNetworkInfo;
        if (context != null) {
            ConnectivityManager connectivityManager = getConnectivityManager(context);
            if (connectivityManager != null && (activeNetworkInfo = connectivityManager.getActiveNetworkInfo()) != null) {
                return activeNetworkInfo.getType();
            }
        }
        // -1 when the context, the connectivity service or the active network is null, for example
        // with no default network.
        return -1;
    }
}
