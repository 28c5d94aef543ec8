package app.speech.session;

/**
 * Copies each received chunk into item and calls callback when h() arrives.
 */
public class SegmentSink extends f.t.b.a.c.g_2<f.t.b.a.c.c>
{

    public static interface Callback
    {
        public void onFinished();
    }

    public Callback callback;
    public AssetIdHolder item;

    public SegmentSink(AssetIdHolder item, Callback callback, f.t.b.a.g.a.j_2 worker)
    {
        super(worker);
        this.callback = callback;
        this.item = item;
    }

    @Override
    public void d(f.t.b.a.c.h_2<f.t.b.a.c.c> chunk)
    {
        int ln = chunk.k();
        // Calls c(this) k() times and adds each result to item in order.
        for (int i = 0; i < ln; i++)
        {
            f.t.b.a.c.c segment = chunk.c(this);
            item.addChunk(segment);
        }
    }

    @Override
    public void g(f.t.b.a.c.h_2<f.t.b.a.c.c> chunk)
    {

    }

    @Override
    public void h(f.t.b.a.c.h_2<f.t.b.a.c.c> chunk)
    {
        if (callback != null)
        {
            callback.onFinished();
        }
    }


}
