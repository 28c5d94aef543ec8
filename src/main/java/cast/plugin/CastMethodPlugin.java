package cast.plugin;

import k.a.d.b.j.c.c;
import k.a.e.a.h_2;
import k.a.e.a.i_2;

/**
 * Entry point for method calls, plus attach and detach hooks for engine and activity.
 */
public interface CastMethodPlugin {

    void onMethodCall(h_2 call, i_2.d_2 result);

    void onAttachedToEngine(k.a.d.b.j.a.b binding);

    void onDetachedFromEngine(k.a.d.b.j.a.b binding);

    void onAttachedToActivity(c binding);

    void onDetachedFromActivity();
}
