/*
 * Forwards each report to Logger.error with the given context object and message. The instance is
 * created on first use and reused afterwards.
 */
package app.speech.session;

import audio.util.common.Logger;

public class Reporter
{

    public static Reporter instance;

    public static Reporter getInstance()
    {
        if (instance == null)
            instance = new Reporter();
        return instance;
    }

    public void report(Object context, String message)
    {
        Logger.error(context, message);
    }

}
