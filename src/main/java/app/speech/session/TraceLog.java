/*
 * log() passes the event name and the payload to Checker.checkArgNotNull and returns the payload
 * unchanged. It writes nothing itself.
 */
package app.speech.session;

import audio.util.common.check.Checker;

public class TraceLog
{

    public static TraceLog instance;

    public static TraceLog getInstance()
    {
        if (instance == null)
            instance = new TraceLog();
        return instance;
    }

    public Object log(String event, Object payload)
    {
        Checker.checkArgNotNull(event, payload);
        return payload;
    }

}
