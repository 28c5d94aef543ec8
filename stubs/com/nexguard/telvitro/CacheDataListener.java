// Stand-in for the NexGuard watermark SDK's cache-data listener (not served).
package com.nexguard.telvitro;

public interface CacheDataListener {
    void onCacheDataReceive(TelviTro telviTro, String cacheData);
}
