// Stand-in for the NexGuard watermark SDK's validation listener (not served): signs a message
// with a key.
package com.nexguard.telvitro;

public interface TlValidationListener {
    byte[] onTlValidation(TelviTro telviTro, byte[] message, String key);
}
