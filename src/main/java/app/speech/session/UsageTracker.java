package app.speech.session;

import f.t.b.a.c.a$d;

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
     * Decrements on every call. a$d runs only when enabled and count reaches exactly 0.
     */
    public void release()
    {
        int n = --count;
        if (enabled && n == 0)
            a$d.a().b();
    }

}
