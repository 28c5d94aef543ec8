package app.speech.session;

public class Reporter
{

    public static Reporter instance;

    public static Reporter getInstance()
    {
        if (instance == null)
            instance = new Reporter();
        return instance;
    }

    /**
     * Forwards context and message unchanged.
     */
    public void report(Object context, String message)
    {
        f.t.b.a.g.b.g_2.f(context, message);
    }

}
