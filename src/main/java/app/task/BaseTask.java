/*
 * Base for tasks that keep the application context and content authority stored by init, which
 * returns itself for chaining.
 */
package app.task;

import android.content.Context;

public abstract class BaseTask implements Task
{
    public Context context;
    public String authority;

    public Task init(Context context, String authority)
    {
        this.context = context.getApplicationContext();
        this.authority = authority;
        return this;
    }
}
