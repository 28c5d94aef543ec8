package app.speech.session;

import android.os.ConditionVariable;

import f.t.b.a.c.f$i;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Feeds queued items, one at a time, into a request on a background thread.
 */
public class MediaWorker implements f.t.b.a.c.d.a.j_2, f$i.d_2<f.t.b.a.c.c>, AssetIdHolder.Listener, SessionListener, Runnable
{

    public SessionListener.Events            listener;

    public f$i<f.t.b.a.c.c>                  dataSink = null;
    public f.t.b.a.c.d.a                     activeRequest = null;

    /**
     * Items stay queued until their request completes. run() peeks rather than polls, so an item
     * that ends without completed being set is tried again.
     */
    public LinkedBlockingQueue<AssetIdHolder> pending = new LinkedBlockingQueue<AssetIdHolder>();
    public boolean completed = false;
    public boolean pendingFinish = false;
    public Object  finishLock = new Object();
    public boolean bufferReady = false;

    public f.t.b.a.g.a.j_2                executor;
    public f.t.b.a.g.a.k_2                channel;
    public f.t.b.a.g.a.k_2                session;
    public f.t.b.a.g.a.j_2                worker;

    public boolean                           running = false;
    public boolean                           paused = false;
    public Object                            pauseLock = new Object();
    public ConditionVariable               stopCond;
    public ConditionVariable               pauseCond;
    public ConditionVariable               readyCond;
    public ConditionVariable               doneCond;
    public Object queueLock = new Object();
    public Object readyLock = new Object();
    public Object exitLock = new Object();
    public Object dataLock = new Object();

    public AssetIdHolder current = null;
    /**
     * Counts the chunks of current already pushed to dataSink. It is reset to 0 for each item.
     */
    public int offset = 0;

    /**
     * channel and session each get a() here, paired with the b() calls in finalize().
     */
    public MediaWorker(f.t.b.a.g.a.j_2 executor,
                       f.t.b.a.g.a.k_2 channel,
                       f.t.b.a.g.a.k_2 session,
                       ConditionVariable stopCond,
                       ConditionVariable pauseCond,
                       ConditionVariable readyCond,
                       ConditionVariable doneCond)
    {
        this.executor = executor;
        this.channel = channel;
        this.worker = channel.c();
        this.channel.a();
        this.session = session;
        this.session.a();
        this.stopCond = stopCond;
        this.pauseCond = pauseCond;
        this.readyCond = readyCond;
        this.doneCond = doneCond;
    }

    /**
     * Runs on worker. When paused is true, activeRequest must already be set. start() then clears
     * paused.
     */
    public void checkPaused()
    {
        worker.a(new Runnable() {
            @Override
            public void run() {
                boolean b;
                synchronized (pauseLock) {
                    b = paused;
                }
                if (b == true) {
                    activeRequest.D();
                }
                MediaWorker.this.start();
            }
        });
    }

    /**
     * pauseCond follows paused. It is closed while paused, so run() stops at pauseCond.block(),
     * and opened to let run() go on.
     */
    public final void setPaused(boolean flag)
    {
        synchronized (pauseLock) {
            paused = flag;
        }
        if (flag)
            pauseCond.close();
        else
            pauseCond.open();
    }

    public void setListener(Events listener) {
        this.listener = listener;
    }

    /**
     * Always unpauses. Because running is set before the hand-off, a second start() only unpauses.
     */
    public final void start()
    {
        setPaused(false);
        if (!running)
        {
            running = true;
            session.c().a(this);
        }
    }

    // Stops the loop and waits until run() has exited.
    public final void stop()
    {
        if (running)
        {
            running = false;
            setPaused(true);
            // Opens every condition run() may block on, and the notify wakes a wait on an empty
            // queue, so run() reaches the running check and exits.
            readyCond.open();
            doneCond.open();
            stopCond.open();
            synchronized(queueLock)
            {
                queueLock.notify();
            }
            synchronized (exitLock)
            {
                try
                {
                    exitLock.wait();
                }
                catch (InterruptedException e) { }
            }
        }
    }

    /**
     * Setting completed lets run() drop the item, and opening doneCond releases run() after
     * notifyFinished(). The queue is checked again only when updatePauseState() found items left.
     */
    @Override
    public void e(f.t.b.a.c.d.a requestItem)
    {
        AssetIdHolder item = current;
        completed = true;
        doneCond.open();
        if (null != listener)
            listener.onItemFinished(this, item);
        synchronized(finishLock) {
            if (pendingFinish) {
                checkQueueEmpty();
            }
        }
    }

    /**
     * pendingFinish is true only if items remained. An empty queue schedules stop() at once.
     */
    public void updatePauseState()
    {
        synchronized (finishLock) {
            pendingFinish = !checkQueueEmpty();
        }
    }

    @Override
    public void c(f.t.b.a.c.h_2<f.t.b.a.c.c> chunk)
    {
    }

    @Override
    public void d(f.t.b.a.c.h_2<f.t.b.a.c.c> chunk)
    {

    }

    /**
     * Set under readyLock, so run() sees bufferReady together with the opened readyCond. run()
     * then pushes the last chunks and leaves its inner loop.
     */
    @Override
    public void onBufferReady(AssetIdHolder item)
    {
        synchronized (readyLock)
        {
            bufferReady = true;
            readyCond.open();
        }
    }

    @Override
    public void a(f.t.b.a.c.d.a request)
    {
        if (listener != null)
            listener.onItemStarted(this, current);
    }

    /**
     * Wakes run() to fetch new chunks without ending the item.
     */
    @Override
    public void onItemReady(AssetIdHolder item)
    {
        readyCond.open();
    }

    /**
     * Nulling channel and session keeps their b() from being called twice.
     */
    @Override
    public void finalize() throws Throwable
    {
        if (channel != null)
        {
            channel.b();
            channel = null;
        }
        if (session != null)
        {
            session.b();
            session = null;
        }
        listener = null;
        super.finalize();
    }

    // Creates a new request and sink on the executor; notifies dataLock when ready.
    public final void requestStream()
    {
        executor.a(new Runnable()
        {
            @Override
            public void run()
            {
                // run() holds dataLock while calling requestStream() and then waits on it. This
                // block can enter only once run() is inside wait(), so the notify is not lost.
                synchronized (dataLock)
                {
                    activeRequest = new f.t.b.a.c.d.b(f.t.b.a.c.i_2.d);
                    dataSink = new f$i<f.t.b.a.c.c>(f.t.b.a.c.i_2.d, worker);
                    activeRequest.i(dataSink);
                    dataSink.y(MediaWorker.this);
                    activeRequest.t(MediaWorker.this);
                    dataLock.notify();
                }
            }
        });
    }

    /**
     * Needs the dataSink set by requestStream().
     */
    public final void notifyFinished()
    {
        executor.a(new Runnable()
        {
            @Override
            public void run()
            {
                dataSink.w();
            }
        });
    }

    @Override
    public void run()
    {
        while(running)
        {
            // Closed on each pass, so the block() below waits for this item's completion, not an
            // earlier one.
            doneCond.close();
            synchronized (queueLock) {
                // This is an if, not a while. After a stop() notify, current is null and the loop
                // checks running again.
                if (pending.isEmpty()) {
                    try {
                        queueLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                current = pending.peek();
                if (current != null) {
                    current.setListener(this);
                    boolean finished = false;
                    offset = 0;

                    synchronized (dataLock)
                    {
                        requestStream();
                        try
                        {
                            dataLock.wait();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Push new chunks until the item reports its buffer is complete.
                    while (!finished) {
                        pauseCond.block();
                        // Waits up to 30000 ms for a signal. On timeout, chunks are fetched
                        // anyway.
                        if (readyCond.block(30000)) {
                            synchronized (readyLock) {
                                if (bufferReady)
                                    finished = true;
                                // Closed after each wake, so the next pass waits for a new signal.
                                readyCond.close();
                            }
                        }
                        // Fetches only chunks from offset on. With offset 5 and 3 new chunks, 3
                        // are pushed and offset becomes 8.
                        List<f.t.b.a.c.c> list = current.getChunks(offset);
                        for (f.t.b.a.c.c chunk : list) {
                            dataSink.x(chunk);
                        }
                        offset += list.size();
                    }
                    notifyFinished();
                    doneCond.block();
                    // If stop() opened doneCond instead of e(), completed stays false and the item
                    // remains queued.
                    if (completed) {
                        pending.remove(current);
                        bufferReady = false;
                        completed = false;
                    }
                }
            }
        }
        // Clears a leftover signal before a restart. The notify releases stop().
        readyCond.close();
        synchronized (exitLock)
        {
            exitLock.notify();
        }
    }

    /**
     * The put runs on worker under queueLock, and the notify wakes run() if it waits on an empty
     * queue. The queue is unbounded, so put does not block.
     */
    public void enqueue(final AssetIdHolder item)
    {
        f.t.a.b.a.a.d.c.a("audio", item);
        worker.a(new Runnable() {
            @Override
            public void run() {
                synchronized (queueLock)
                {
                    try
                    {
                        pending.put(item);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        queueLock.notify();
                    }
                }
            }
        });
    }

    // Returns whether the queue is empty; if so, schedules stop() on the worker.
    public final boolean checkQueueEmpty()
    {
        synchronized (queueLock) {
            boolean empty = pending.isEmpty();
            if (empty) {
                // Posted, not called, so the caller never blocks inside stop() while holding
                // queueLock.
                worker.a(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        stop();
                    }
                });
            }
            return empty;
        }
    }

}
