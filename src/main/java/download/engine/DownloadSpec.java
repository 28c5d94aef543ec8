/*
 * Holds an immutable set of tuning values for the download engine: thread counts, timeouts, buffer
 * sizes, file writer count and chunk size. createDefault picks one profile from the device's
 * Android API level and CPU count. The result is cached once in DEFAULT, which getDefault returns.
 * getDownloadThreads lets the user's max-concurrency setting lower, but never raise, the thread
 * count chosen here.
 */
package download.engine;

import android.os.Build;

import com.briridor.virtuososdk.client.ISettings;

/**
 * This class is used to set profile for CnC engine.It have all attributes which are required to create custom profile.
 */
public final class DownloadSpec {
    /**
     * Built once, when the class is initialised, from the device it runs on; later changes to CPU
     * availability do not affect it.
     */
    public static final DownloadSpec DEFAULT = createDefault();
    public final String name;
    public final int targetApi;
    public final boolean targetsLowRam;

    public final int downloadThreads;

    public final int updateThreads;

    public final int connectionReadTimeout;
    public final int socketTimeout;

    public final int maxSegmentsPerThread;

    public final int inputBufferSize;

    public final int memoryBufferSize;
    public final int numFileWriters;

    public final long chunkSize;
    public final int maxPreparedThread;

    /**
     * Fills every value not passed in with fixed numbers: not low-RAM, a 60000 read timeout, a
     * 30000 socket timeout, 10 segments per thread, a 16384-byte input buffer, a 2097152-byte
     * memory buffer and 4 file writers.
     */
    public DownloadSpec(String name, int targetApi, int downloadThreads, int updateThreads, int numCpus, int maxPreparedThread, long defaultChunkSize) {
        this(name, targetApi, false, downloadThreads, updateThreads, numCpus, maxPreparedThread,
                60000, 30000, 10, 16384, 2097152, 4, defaultChunkSize);
    }

    public DownloadSpec(String name, int targetApi, boolean targetsLowRam, int downloadThreads, int updateThreads, int numCpus, int maxPreparedThread,
                        int connectionReadTimeout, int socketTimeout, int socketsPerRoute, int inputBufferSize, int memoryBufferSize,
                        int numFileWriters, long defaultChunkSize) {
        this.name = name;
        this.targetApi = targetApi;
        this.targetsLowRam = targetsLowRam;

        this.downloadThreads = downloadThreads;
        this.updateThreads = updateThreads;

        this.connectionReadTimeout = connectionReadTimeout;
        this.socketTimeout = socketTimeout;
        // maxSegmentsPerThread takes its value from the socketsPerRoute argument.
        maxSegmentsPerThread = socketsPerRoute;
        this.inputBufferSize = inputBufferSize;
        this.memoryBufferSize = memoryBufferSize;
        this.numFileWriters = numFileWriters;
        this.chunkSize = defaultChunkSize;
        this.maxPreparedThread = maxPreparedThread;
    }

    /**
     * This method will give the default profile
     *
     * <p>
     */
    public static DownloadSpec getDefault() {
        return DEFAULT;
    }

    /**
     * This method will create the default profile for the running device
     *
     * <p>
     */
    public static DownloadSpec createDefault() {
        // Reduces SDK_INT to one of four profiles: M or newer gives M, API 21 or 22 gives
        // LOLLIPOP, and API 19 gives KITKAT. Everything else, including API 20 and anything below
        // 19, gives JELLY_BEAN_MR2, which the switch handles as its default.
        int targetApi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            targetApi = Build.VERSION_CODES.M;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            targetApi = Build.VERSION_CODES.LOLLIPOP;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            targetApi = Build.VERSION_CODES.KITKAT;
        } else {
            targetApi = Build.VERSION_CODES.JELLY_BEAN_MR2;
        }

        DownloadSpec spec;
        // These CPU-based counts are only used by the API 23+ profile. With 8 CPUs: 8-2=6 download
        // threads doubled to 12, 48 prepared threads and 8/2=4 update threads. With 2 CPUs: 0 is
        // raised to 2 then doubled to 4, giving 16 prepared threads, and 1 update thread is raised
        // to 3.
        int numCpus = Runtime.getRuntime().availableProcessors();
        int downloadThreads = (numCpus - 2);
        if (downloadThreads < 2) {
            downloadThreads = 2;
        }
        // Doubling happens after the floor of 2, so the API 23+ profile never has fewer than 4
        // download threads.
        downloadThreads = downloadThreads * 2;
        int maxPreparedThreads = downloadThreads * 4;


        int updateThreads = numCpus / 2;
        // Update threads have a floor of 3; a 4-core device gets 3, not 2.
        if (updateThreads < 3) {
            updateThreads = 3;
        }

        switch (targetApi) {
            case (Build.VERSION_CODES.KITKAT):
                spec = new DownloadSpec("Default Profile For Kitkat",
                        Build.VERSION_CODES.KITKAT,
                        10,
                        3,
                        numCpus,
                        30,
                        1024 * 1024 * 2);
                break;

            case (Build.VERSION_CODES.LOLLIPOP):
                spec = new DownloadSpec("Default Profile For Lollipop",
                        Build.VERSION_CODES.LOLLIPOP,
                        30,
                        3,
                        numCpus,
                        30,
                        1024 * 1024 * 2);
                break;

            // This is the only profile that scales with the CPU count and uses a 3 MB chunk; the
            // others use fixed counts and 2 MB.
            case (Build.VERSION_CODES.M):
                spec = new DownloadSpec("Default Profile For API 23+",
                        Build.VERSION_CODES.M,
                        downloadThreads,
                        updateThreads,
                        numCpus,
                        maxPreparedThreads,
                        1024 * 1024 * 3);
                break;

            // Reached for every level mapped to JELLY_BEAN_MR2. It uses the same fixed numbers as
            // the Lollipop profile: 30 download threads, 3 update threads, 30 prepared threads and
            // 2 MB chunks.
            default:
                spec = new DownloadSpec("Default Profile For API <= 18",
                        Build.VERSION_CODES.LOLLIPOP,
                        30,
                        3,
                        numCpus,
                        30,
                        1024 * 1024 * 2);
                break;

        }
        return spec;
    }

    /**
     * This method will give DownloadEngine InputBufferSize
     *
     * <p>
     */
    public int getInputBufferSize() {
        return inputBufferSize;
    }

    /**
     * This method will give DownloadEngine ConnectionReadTimeout
     *
     * <p>
     */
    public int getConnectionReadTimeout() {
        return connectionReadTimeout;
    }

    /**
     * This method will give DownloadEngine's Queue limit.Currently it is set to 100
     *
     * <p>
     */
    public int getQueueLimit() {
        // Fixed at 100 and independent of the profile's fields.
        return 100;
    }

    /**
     * A positive value from settings.getMaxConcurrency() can only lower the thread count, never raise it. Zero or
     * a negative value keeps the spec's count. With a spec of 12: a setting of 5 gives 5, and a
     * setting of 20 gives 12.
     */
    public int getDownloadThreads(ISettings settings) {
        int result;
        int numThreads = settings.getMaxConcurrency();
        if (numThreads > 0) {
            if (numThreads < downloadThreads) {
                result = numThreads;
            } else {
                result = downloadThreads;
            }
        } else {
            result = downloadThreads;
        }
        return result;
    }

    public int getMaxPreparedThread() {
        return maxPreparedThread;
    }

    public int getUpdateThreads() {
        return updateThreads;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    @Override
    public String toString() {
        return "Spec{" +
                "mName=" + name +
                ", mTargetApi=" + targetApi +
                ", mTargetsLowRam=" + targetsLowRam +
                ", downloadThreads=" + downloadThreads +
                ", updateThreads=" + updateThreads +
                ", mMaxPreparedThread=" + maxPreparedThread +
                ", mConnectionReadTimeout=" + connectionReadTimeout +
                ", mSocketTimeout=" + socketTimeout +
                ", mMaxSegmentsPerThread=" + maxSegmentsPerThread +
                ", mInputBufferSize=" + inputBufferSize +
                ", mMemoryBufferSize=" + memoryBufferSize +
                ", mNumFileWriters=" + numFileWriters +
                ", mChunkSize=" + chunkSize +
                '}';
    }
}
