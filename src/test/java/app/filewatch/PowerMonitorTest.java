package app.filewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import sdk.engine.impl.monitor.power.EngineBase;

@RunWith(RobolectricTestRunner.class)
public class PowerMonitorTest {

    static Intent battery(int level, int scale, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void reportsBatteryLevelAndPowerToListenersWhileRegistered() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendStickyBroadcast(battery(50, 200, 0));
        PowerMonitor monitor = new PowerMonitor(context);
        assertEquals(25, monitor.getState());
        assertFalse(monitor.isActive());

        final List<String> calls = new ArrayList<>();
        EngineBase listener = new EngineBase() {
            public void onBatteryLevelChanged(int level) { calls.add("level " + level); }
            public void onPowerConnected() { calls.add("connected"); }
            public void onPowerDisconnected() { calls.add("disconnected"); }
        };
        monitor.addListener(listener);
        ShadowLooper.idleMainLooper();
        context.sendStickyBroadcast(battery(80, 100, BatteryManager.BATTERY_PLUGGED_AC));
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertTrue(monitor.isActive());
        assertEquals(80, monitor.getState());
        assertTrue(calls.toString(), calls.contains("level 80") && calls.contains("connected"));

        monitor.removeListener(listener);
        calls.clear();
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertTrue(calls.isEmpty());
    }
}
