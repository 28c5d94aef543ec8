/*
 * Watches Android connectivity broadcasts and forwards each change to registered listeners. The
 * monitor registers itself as a receiver when a listener is added to an empty list and unregisters
 * when a removal empties it. Each matching broadcast is wrapped into a NetworkStatus and delivered
 * on a new thread. There notifyListeners() holds the monitor's lock, so the list cannot change
 * mid-dispatch. currentStatus() instead queries the active network on demand.
 */
package app.filewatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;

public final class ConnectivityMonitor extends BroadcastReceiver implements NetworkMonitor
{
	public Context context;
	public List<ConnectivityListener> listeners = null;

	public ConnectivityMonitor(Context context)
	{
		listeners = new ArrayList<ConnectivityListener>();
		this.context = context;
	}

	@Override
	synchronized public void removeConnectivityListener(ConnectivityListener listener)
	{
		// Unregistering on the last removal throws if the receiver is not registered; that is
		// logged and ignored.
		listeners.remove(listener);
		if(listeners.isEmpty())
		{
			try{
				context.unregisterReceiver(this);
			}catch(Exception e) {CnCLogger.Log.info("Issue in releasing Connectivity monitor");};
		}
	}

	@Override
	synchronized public void addConnectivityListener(ConnectivityListener listener)
	{
		// Registration depends only on the list being empty at call time, before the null and
		// duplicate checks run.
		if(listeners.isEmpty())
		{
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(this, filter);
		}
		if(listener!=null && !listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	@Override
    public NetworkStatus currentStatus(Context context){
		// Uses the context given at construction, not the argument, and yields null when there is
		// no connectivity service.
		ConnectivityManager connManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null){
			return null;
		}
		return NetworkInfoWrapper.wrap(connManager.getActiveNetworkInfo());
	}

	public final synchronized void notifyListeners(NetworkStatus status, boolean noConnectivity){
		for(ConnectivityListener listener : listeners){
			if(listener != null){
				listener.onConnectivityChange(status, noConnectivity);
			}
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
		{
			// Defaults to false when the broadcast carries no EXTRA_NO_CONNECTIVITY extra.
			final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			final NetworkStatus status = NetworkInfoWrapper.wrap(intent.<NetworkInfo>getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){ CnCLogger.Log.debug( "Monitor Connectivity " + status.getState().name() + " type: " + status.getType() + " connected: " + status.isConnected() + " available: " + status.isRoaming()); }
			// listeners are notified off the receiver thread
			Runnable r = new Runnable(){
				@Override
				public void run() {
					dispatchChange(ConnectivityMonitor.this, status, noConnectivity);
				}
			};
			// A fresh thread per broadcast keeps onReceive short, so back-to-back broadcasts may
			// be dispatched in either order.
			Thread t = new Thread(r);
			t.start();

		}
	}

	public static void dispatchChange(ConnectivityMonitor m, NetworkStatus status, boolean none) {
        m.notifyListeners(status, none);
    }

	@Override
	public void release() {
		try{
			// Clearing first means no later dispatch reaches the old listeners, even if
			// unregistering fails.
			listeners.clear();
			context.unregisterReceiver(this);
		}catch(Exception e) {CnCLogger.Log.info("Issue in releasing Connectivity monitor");}
	}
	@Override
	public void finalize() throws Throwable {
		listeners.clear();
		super.finalize();
	}
}
