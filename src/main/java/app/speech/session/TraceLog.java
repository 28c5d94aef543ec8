package app.speech.session;

public class TraceLog
{

    public static TraceLog instance;

    public static TraceLog getInstance()
    {
        if (instance == null)
            instance = new TraceLog();
        return instance;
    }

    /**
     * Returns payload unchanged, so a call can wrap an expression.
     */
    public Object log(String event, Object payload)
    {
        f.t.b.a.g.a.a.a.a(event, payload);
        return payload;
    }

}
