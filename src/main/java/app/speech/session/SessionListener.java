package app.speech.session;

/** A prompt player: it plays queued audio items and tells when each starts and finishes. */
public interface SessionListener {

    interface Events {
        void onItemStarted(SessionListener player, AssetIdHolder item);

        void onItemFinished(SessionListener player, AssetIdHolder item);
    }
}
