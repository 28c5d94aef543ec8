package com.google.android.exoplayer2.drm;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for ExoPlayer 2.14.1's DrmSessionEventListener: DRM session events, posted to each listener's handler. */
public interface DrmSessionEventListener {
    default void onDrmKeysLoaded() {
    }

    default void onDrmSessionManagerError(Exception error) {
    }

    default void onDrmKeysRestored() {
    }

    default void onDrmKeysRemoved() {
    }

    final class EventDispatcher {
        private final CopyOnWriteArrayList<android.util.Pair<Handler, DrmSessionEventListener>> listeners =
                new CopyOnWriteArrayList<>();

        public void addEventListener(Handler handler, DrmSessionEventListener listener) {
            listeners.add(new android.util.Pair<>(handler, listener));
        }

        public void drmKeysLoaded() {
            dispatch(DrmSessionEventListener::onDrmKeysLoaded);
        }

        public void drmSessionManagerError(Exception error) {
            dispatch(listener -> listener.onDrmSessionManagerError(error));
        }

        public void drmKeysRestored() {
            dispatch(DrmSessionEventListener::onDrmKeysRestored);
        }

        public void drmKeysRemoved() {
            dispatch(DrmSessionEventListener::onDrmKeysRemoved);
        }

        private void dispatch(java.util.function.Consumer<DrmSessionEventListener> event) {
            for (android.util.Pair<Handler, DrmSessionEventListener> entry : listeners) {
                entry.first.post(() -> event.accept(entry.second));
            }
        }
    }
}
