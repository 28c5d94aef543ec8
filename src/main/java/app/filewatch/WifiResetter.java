package app.filewatch;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Turns the device's Wi-Fi off and on again, for a network that stays blocked while it reports
 * itself connected.
 */
public final class WifiResetter {

    public static void reset() {
        WifiManager wifiManager = (WifiManager) CommonUtil.getAppContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiManager.setWifiEnabled(false);
            wifiManager.setWifiEnabled(true);
        }
    }
}
