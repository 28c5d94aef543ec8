package app.speech.session;

import audio.player.AudioRoute;

public class UsageTracker
{
    public static UsageTracker instance;
    public boolean enabled = false;
    public int count = 0;

    public static UsageTracker getInstance()
    {
        if (instance == null)
            instance = new UsageTracker();
        return instance;
    }

    /**
     * Decrements on every call. AudioRoute is released only when enabled and count reaches exactly 0.
     */
    public void release()
    {
        int n = --count;
        if (enabled && n == 0)
            AudioRoute.getInstance().release();
    }

}
