package app.siminfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class HorizonSimInfoPluginTest {
    private static final String CHANNEL = "com.melvato.plugins/horizon_sim_info";

    @Test
    public void simStateComesFromTheTelephonyManagerAndTheCountryOnlyOnCellular() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("pl");
        shadowOf(telephony).setSimOperatorName("Orange");
        shadowOf(telephony).setNetworkCountryIso("de");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new HorizonSimInfoPlugin());
        Dart dart = new Dart(engine, line -> { });

        assertEquals(true, dart.call(CHANNEL, "hasSimCard", null).get("reply"));
        assertEquals("Orange", dart.call(CHANNEL, "carrierName", null).get("reply"));
        assertEquals("", dart.call(CHANNEL, "getSimCountryCode", null).get("reply"));

        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals("de", dart.call(CHANNEL, "getSimCountryCode", null).get("reply"));
    }
}
