/*
 * Plays queued AssetIdHolder items through a SpeakerPlayer, one at a time, from a loop that run()
 * executes on the session worker's task runner. enqueue() adds items on the channel runner. The
 * loop peeks the head item and has the executor build a fresh player fed by a PushSource. It then
 * repeatedly pulls the item's chunks from offset onward until onBufferReady() marks the buffer
 * complete. Callbacks from the item and the player open the shared ConditionVariables the loop
 * blocks on, and an item leaves the queue only after onStoppedPlaying(). start() begins the loop;
 * stop() opens every condition and waits for the loop to exit.
 */
package app.speech.session;

import android.os.ConditionVariable;

import audio.player.SpeakerPlayer;
import audio.source.AudioChunk;
import audio.source.AudioSource;
import audio.source.AudioType;
import audio.source.PushSource;
import audio.util.common.TaskRunner;
import audio.util.common.WorkerThread;
import audio.util.common.check.Checker;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Feeds queued items, one at a time, into a request on a background thread.
 */
public class MediaWorker implements SpeakerPlayer.Listener, PushSource.ChunkListener<AudioChunk>, AssetIdHolder.Listener, SessionListener, Runnable
{

    public SessionListener.Events            listener;

    /**
     * Rebuilt for each item by requestStream(). The loop pushes chunks into it, and
     * notifyFinished() stops it.
     */
    public PushSource<AudioChunk>            dataSink = null;
    public SpeakerPlayer                     activeRequest = null;

    /**
     * The head is the item being played. It is only peeked while playing, so an item interrupted
     * by stop() is played again from chunk 0 after the next start().
     */
    public LinkedBlockingQueue<AssetIdHolder> pending = new LinkedBlockingQueue<AssetIdHolder>();
    public boolean completed = false;
    /**
     * When true, the next onStoppedPlaying() checks the queue again and schedules stop() if the
     * queue is empty.
     */
    public boolean pendingFinish = false;
    public Object  finishLock = new Object();
    /**
     * Set by onBufferReady(). It tells the push loop that its current pass is the last one for
     * this item.
     */
    public boolean bufferReady = false;

    public TaskRunner                executor;
    public WorkerThread                channel;
    public WorkerThread                session;
    /**
     * The channel's task runner. enqueue(), checkPaused() and the scheduled stop() run here, and
     * every PushSource is created with it.
     */
    public TaskRunner                worker;

    /**
     * start() sets this before posting run(), so a second start() does not post the loop twice.
     */
    public boolean                           running = false;
    // Set by run() as it leaves, under exitLock, so stop() does not wait for a notify already sent.
    public boolean                           exited = false;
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
     * Count of chunks already pushed from current. It is reset to 0 for each item.
     */
    public int offset = 0;

    /**
     * channel and session each get startWorker() here, paired with the stopWorker() calls in finalize().
     */
    public MediaWorker(TaskRunner executor,
                       WorkerThread channel,
                       WorkerThread session,
                       ConditionVariable stopCond,
                       ConditionVariable pauseCond,
                       ConditionVariable readyCond,
                       ConditionVariable doneCond)
    {
        this.executor = executor;
        this.channel = channel;
        this.worker = channel.getTaskRunner();
        this.channel.startWorker();
        this.session = session;
        this.session.startWorker();
        this.stopCond = stopCond;
        this.pauseCond = pauseCond;
        this.readyCond = readyCond;
        this.doneCond = doneCond;
    }

    /**
     * On the worker runner, resumes the player if paused and then calls start(). start() clears
     * paused and posts run() only if the loop is not running.
     */
    public void checkPaused()
    {
        worker.post(new Runnable() {
            @Override
            public void run() {
                boolean b;
                synchronized (pauseLock) {
                    b = paused;
                }
                if (b == true) {
                    activeRequest.resume();
                }
                MediaWorker.this.start();
            }
        });
    }

    /**
     * A closed pauseCond makes the push loop block at the top of its next pass, and opening it
     * lets the loop continue.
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

    public final void start()
    {
        setPaused(false);
        if (!running)
        {
            running = true;
            exited = false;
            session.getTaskRunner().post(this);
        }
    }

    // Stops the loop and waits until run() has exited.
    public final void stop()
    {
        if (running)
        {
            running = false;
            // Opening every condition makes run() return from whichever block it is in and reach
            // its running check.
            readyCond.open();
            doneCond.open();
            stopCond.open();
            pauseCond.open();
            synchronized(queueLock)
            {
                // Wakes run() if it is waiting on an empty queue.
                queueLock.notify();
            }
            synchronized (exitLock)
            {
                try
                {
                    while (!exited)
                        exitLock.wait();
                }
                catch (InterruptedException e) { }
            }
            // Paused only once run() has left: a closed pauseCond would hold run() inside its item.
            setPaused(true);
        }
    }

    @Override
    public void onStoppedPlaying(SpeakerPlayer requestItem)
    {
        AssetIdHolder item = current;
        // completed must be set before doneCond opens, because run() reads it right after
        // doneCond.block() returns.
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
     * If nothing is queued, stop() is scheduled now. Otherwise pendingFinish makes the check
     * repeat after the current item stops playing.
     */
    public void updatePauseState()
    {
        synchronized (finishLock) {
            pendingFinish = !checkQueueEmpty();
        }
    }

    @Override
    public void onStarted(AudioSource<AudioChunk> chunk)
    {
    }

    @Override
    public void onStopped(AudioSource<AudioChunk> chunk)
    {

    }

    @Override
    public void onBufferReady(AssetIdHolder item)
    {
        // bufferReady is written under readyLock, the same lock run() holds while reading it and
        // closing readyCond, so this signal cannot be lost between the read and the close.
        synchronized (readyLock)
        {
            bufferReady = true;
            readyCond.open();
        }
    }

    @Override
    public void onStartedPlaying(SpeakerPlayer request)
    {
        if (listener != null)
            listener.onItemStarted(this, current);
    }

    @Override
    public void onItemReady(AssetIdHolder item)
    {
        // Wakes the push loop before its 30-second wait ends so newly added chunks are pulled.
        // bufferReady is unchanged, so the loop keeps going.
        readyCond.open();
    }

    /**
     * Nulling channel and session keeps their stopWorker() from being called twice.
     */
    @Override
    public void finalize() throws Throwable
    {
        if (channel != null)
        {
            channel.stopWorker();
            channel = null;
        }
        if (session != null)
        {
            session.stopWorker();
            session = null;
        }
        listener = null;
        super.finalize();
    }

    // Creates a new request and sink on the executor; notifies dataLock when ready.
    public final void requestStream()
    {
        executor.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (dataLock)
                {
                    activeRequest = new SpeakerPlayer(AudioType.PCM_16);
                    dataSink = new PushSource<AudioChunk>(AudioType.PCM_16, worker);
                    // The player is connected to the sink before either starts, and both report
                    // their callbacks to this object.
                    activeRequest.connect(dataSink);
                    dataSink.start(MediaWorker.this);
                    activeRequest.start(MediaWorker.this);
                    dataLock.notify();
                }
            }
        });
    }

    /**
     * Runs on the executor after the final pass has pushed all chunks. run() then waits on
     * doneCond for onStoppedPlaying().
     */
    public final void notifyFinished()
    {
        executor.post(new Runnable()
        {
            @Override
            public void run()
            {
                dataSink.stop();
            }
        });
    }

    @Override
    public void run()
    {
        while(running)
        {
            // Closed at the start of each pass so that doneCond.block() waits for this item's
            // finish, not an earlier open.
            doneCond.close();
            // queueLock is held only while waiting for an item: enqueue() takes it on worker, the
            // thread that ends the item.
            if (running) {
                // The unlocked check skips the lock when items are waiting. The check is repeated
                // under queueLock, which enqueue() and stop() also take before notifying, so a
                // notify cannot slip in before the wait.
                if (pending.isEmpty()) {
                    try {
                        synchronized (queueLock) {
                            if (pending.isEmpty() && running)
                                queueLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // After a wake by stop() or an interrupt, the queue may still be empty. current is
                // then null and the pass does nothing.
                current = pending.peek();
                if (current != null) {
                    current.setListener(this);
                    boolean finished = false;
                    offset = 0;

                    synchronized (dataLock)
                    {
                        // Posted while dataLock is held, so the executor's synchronized block, and
                        // its notify, can only run once this thread is inside wait().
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
                        // Waits up to 30000 ms for onItemReady() or onBufferReady(). After a
                        // timeout the pass still pulls chunks but cannot finish, because
                        // bufferReady is read only when readyCond opened.
                        if (readyCond.block(30000)) {
                            synchronized (readyLock) {
                                if (bufferReady)
                                    finished = true;
                                // Closed again so the next pass waits for a fresh signal.
                                readyCond.close();
                            }
                        }
                        List<AudioChunk> list = current.getChunks(offset);
                        for (AudioChunk chunk : list) {
                            dataSink.pushChunk(chunk);
                        }
                        // offset grows by the number of chunks returned; for example, 5 pushed and
                        // then 3 returned gives 8.
                        offset += list.size();
                    }
                    notifyFinished();
                    doneCond.block();
                    // If stop() opened doneCond instead of onStoppedPlaying(), completed stays false and the item
                    // remains queued.
                    if (completed) {
                        // Removes the head that just finished and resets both flags for the next
                        // item.
                        pending.remove(current);
                        bufferReady = false;
                        completed = false;
                    }
                }
            }
        }
        // Closed so the open left by stop() does not carry over into a later start().
        readyCond.close();
        synchronized (exitLock)
        {
            exited = true;
            exitLock.notify();
        }
    }

    /**
     * The put and notify run on the worker under queueLock, pairing with run()'s locked wait.
     * pending has no capacity bound, so put() does not block, and notify sits in finally.
     */
    public void enqueue(final AssetIdHolder item)
    {
        Checker.checkArgNotNull("audio", item);
        worker.post(new Runnable() {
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
        // stop() is posted rather than called because it waits for run() to exit, which would hold
        // queueLock and the caller meanwhile.
        synchronized (queueLock) {
            boolean empty = pending.isEmpty();
            if (empty) {
                worker.post(new Runnable()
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
