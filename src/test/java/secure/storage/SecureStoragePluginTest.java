package secure.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import start.Dart;
import start.Device;
import start.DeviceKeyStore;

@RunWith(RobolectricTestRunner.class)
public class SecureStoragePluginTest {
    private static final String CHANNEL = "com.melvato.plugins/secure_storage";

    @Before
    public void deviceKeyStore() {
        DeviceKeyStore.install();
    }

    @Test
    public void anItemIsStoredEncryptedAndReadBackUntilCleared() {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new SecureStoragePlugin());
        Dart dart = new Dart(engine, line -> { });

        dart.call(CHANNEL, "setItem", Arrays.asList("token", "s3cret"));
        String stored = app.getSharedPreferences("SECURE_STORAGE", Context.MODE_PRIVATE).getString("token", "");

        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret", dart.call(CHANNEL, "getItem", "token").get("reply"));
        assertNull(dart.call(CHANNEL, "getItem", "other").get("reply"));
        dart.call(CHANNEL, "clear", null);
        assertNull(dart.call(CHANNEL, "getItem", "token").get("reply"));
    }

    @Test
    public void aDeviceWithoutEnrolledBiometricsCannotAuthenticate() {
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new SecureStoragePlugin());
        Dart dart = new Dart(engine, line -> { });

        assertEquals("{\"type\":\"other\",\"isRegistered\":false}",
                dart.call(CHANNEL, "getAvailableSystemAuthType", null).get("reply"));
    }

    @Test
    public void theScreenLockPromptRepliesToDartWhenTheFingerIsRecognised() {
        FlutterFragmentActivity activity = Robolectric.buildActivity(FlutterFragmentActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        engine.getPlugins().add(new SecureStoragePlugin());
        engine.attachToActivity(activity);
        Dart dart = new Dart(engine, line -> { });

        Map<String, Object> prompt = dart.call(CHANNEL, "getSystemAuthForScreenLock", Collections.singletonMap("dialogTitle", "Unlock"));
        assertFalse(prompt.containsKey("reply"));
        Device.biometric("recognised");

        assertTrue((Boolean) prompt.get("reply"));
    }
}
