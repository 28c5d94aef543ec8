package app.filewatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sdk.engine.impl.monitor.power.EngineBase;

/**
 * Battery state source: the state is the battery level in percent and the source is active while
 * external power is connected. It registers for battery broadcasts while it has listeners.
 */
public final class PowerMonitor extends BroadcastReceiver implements StateSource
{
	public final Context context;
	public final List<EngineBase> listeners = new CopyOnWriteArrayList<EngineBase>();
	public int lastLevel = -1;

	public PowerMonitor(Context context)
	{
		this.context = context;
	}

	public Intent batteryStatus()
	{
		return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public int getState()
	{
		return levelOf(batteryStatus());
	}

	public static int levelOf(Intent status)
	{
		if (status == null)
			return -1;
		int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
	}

	@Override
	public boolean isActive()
	{
		Intent status = batteryStatus();
		return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	@Override
	public synchronized void addListener(EngineBase listener)
	{
		if (listeners.isEmpty())
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			context.registerReceiver(this, filter);
		}
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public synchronized void removeListener(EngineBase listener)
	{
		listeners.remove(listener);
		if (listeners.isEmpty())
			release();
	}

	@Override
	public void release()
	{
		listeners.clear();
		lastLevel = -1;
		try {
			context.unregisterReceiver(this);
		} catch (Exception e) {
			CnCLogger.Log.info("Issue in releasing power monitor");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		for (EngineBase listener : listeners)
		{
			if (Intent.ACTION_POWER_CONNECTED.equals(action))
				listener.onPowerConnected();
			else if (Intent.ACTION_POWER_DISCONNECTED.equals(action))
				listener.onPowerDisconnected();
		}
		if (Intent.ACTION_BATTERY_CHANGED.equals(action))
		{
			int level = levelOf(intent);
			if (level != lastLevel)
			{
				lastLevel = level;
				for (EngineBase listener : listeners)
					listener.onBatteryLevelChanged(level);
			}
		}
	}
}
