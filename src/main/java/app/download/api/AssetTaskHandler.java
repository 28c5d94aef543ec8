/*
 * Contract for an asset task. It is prepared with AssetParams, can be paused, exposes an Android
 * Handler and is cleaned up afterwards.
 */
package app.download.api;

import android.os.Handler;

import com.briridor.virtuososdk.client.builders.AssetParams;

public interface AssetTaskHandler {

    void setPaused(boolean paused);

    Handler getHandler();

    void prepare(AssetParams params);

    void cleanup();
}
