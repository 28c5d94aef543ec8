package app.filewatch;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * A basic wrapper class to gather memory statistics for Java.
 */
public final class MemoryStats {
	
	/**
	 * Stays 0 if no refresh has succeeded yet, as do the memory fields.
	 */
	public int largeMemoryClass = 0;
	public long totalMemKb = 0;
	public long availMemKb = 0;

	/**
	 * Constructor. Initializes internal state with current data.
	 * @param context an Android Context
	 */
	public MemoryStats(Context context) {
		// the returned runtime is not used here
		Runtime.getRuntime();
		// Fills the fields at once; if this refresh fails they keep their defaults of 0.
		refresh(context);
	}
	
	/**
	 * Get the available memory in kilobytes.
	 * @return amount of remaining memory in kilobytes.
	 */
	public long getAvailMem() {
		return availMemKb;
	}

	/**
	 * Get the total amount of memory in kilobytes. This method is valid for Jelly Bean and above.
	 * @return total amount of memory in kilobytes. Returns -1 Kb if not supported.
	 */
	public long getTotalMem() {
		return totalMemKb;
	}
	
	/**
	 * Get the used memory in kb: available subtracted from total.
	 * @return used memory in kb.
	 */
	public long getUsedMem() {
		// Below Jelly Bean the total is -1, so this comes out negative; check getTotalMem first.
		return getTotalMem() - getAvailMem();
	}


	/**
	 * get the free memory for the Java runtime in kilobytes
	 * @return free memory for the Java runtime.
	 */
	public long getRuntimeFreeKb() {
		return Runtime.getRuntime().freeMemory()/1024L ;
	}

	/**
	 * get the max memory for the Java runtime in kilobytes
	 * @return max memory for the Java runtime.
	 */
	public long getRuntimeMaxKb() {
		return Runtime.getRuntime().maxMemory()/1024L ;
	}

	/**
	 * get the available memory for the Java runtime in kilobytes
	 * @return available memory for the Java runtime.
	 */
	public long getRuntimeTotalKb() {
		return Runtime.getRuntime().totalMemory()/1024L ;
	}

	/**
	 * return the large memory class value
	 * @return the large memory class in MB that we can create for this app
	 */
	public int getLargeMemoryClass() {
		return largeMemoryClass;
	}
	
	/**
	 * refresh the contents of this object
	 * @param context - Application context
	 */
	public void refresh(Context context) 
	{
		// Any exception is logged and swallowed, so the fields keep the values from the last
		// successful refresh.
		try{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			am.getMemoryInfo(mi);
			largeMemoryClass = am.getLargeMemoryClass();

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				//if less then JellyBean we do not have total memory kb available
				totalMemKb = -1;
			}
			else {
			// Bytes to kilobytes, truncating: 3,221,225,472 bytes becomes 3,145,728 KB.
			totalMemKb = mi.totalMem/1024;
			}
			availMemKb = mi.availMem/1024;
		}catch(Exception e){
			CnCLogger logger = CnCLogger.Log;
			if(logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG))logger.debug("This exception [%s] was gracefully handled and is being logged for tracking purposes.", e.getClass().getCanonicalName());
		}

	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("{ \"runtimeFreeKb\": ");
		b.append(getRuntimeFreeKb());
		// The JSON labels differ from the getters: runtimeAvailableKb holds totalMemory, freeMem
		// holds getAvailMem and process maxMb holds the large memory class.
		b.append(", \"runtimeAvailableKb\": ");
		b.append(getRuntimeTotalKb());
		b.append(", \"runtimeMaxKb\": ");
		b.append(getRuntimeMaxKb());
		b.append(", \"totalMem\": ");
		b.append(getTotalMem());
		b.append(", \"freeMem\": ");
		b.append(getAvailMem());
		b.append(", \"used\": ");
		b.append(getUsedMem());
		b.append(", \"process maxMb\": ");
		b.append(getLargeMemoryClass());
		b.append(" }");
		return b.toString();
	}
}
