// Stand-in for the NexGuard watermark SDK's error listener (not served).
package com.nexguard.telvitro;

public interface ErrorListener {
    void onTelviTroError(TelviTro telviTro, ErrorID errorId, String errorDescription);
}
