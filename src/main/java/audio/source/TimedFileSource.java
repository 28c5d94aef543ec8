/*
 * Plays an audio file as a paced source. Each start opens the input, picks a read size from
 * bufferLengthMs and the encoding, and schedules a timer task on its own task runner. That task
 * reads one chunk every bufferLengthMs and passes it to addChunk. The run ends when input runs out
 * or a frame prefix is bad, which releases the file, cancels the timer and closes the source as
 * successful. releaseResources also calls the base stop, and stopInternal, which that stop
 * reaches, returns early when stopped is set, so a stop after the timer has finished adds nothing.
 */
package audio.source;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import audio.source.mp3.Mp3Reader;
import audio.util.common.FileManager;
import audio.util.common.Logger;
import audio.util.common.Resource;
import audio.util.common.ResourceSet;
import audio.util.common.TaskRunner;
import audio.util.common.check.Checker;
import audio.util.impl.TaskRunnerImpl;

public class TimedFileSource extends AbstractSource<AudioChunk> {
    public final int resourceId;
    public final ResourceSet resourceSet;
    public final FileManager assetLocator;
    public boolean               bigEndian;
    /**
     * Opened by prepareChunks on each start and closed by releaseResources.
     */
    public FileInputStream       stream = null;
    public Mp3Reader     mp3Decoder = null;
    /**
     * Set before every release; stopInternal and the timer task return at once while it is true.
     */
    public boolean               stopped;
    public String                  path;
    public Resource resource;
    /**
     * Read buffer sized by prepareChunks; SPEEX, OPUS and MP3 reads replace it per frame.
     */
    public byte[] buffer;
    public final int bufferLengthMs;
    /**
     * Created afresh on each start and used only to pace timerTask.
     */
    public TaskRunner executor2;
    public Runnable timerTask;
    /**
     * Counts PCM chunks in the current run; chunk n is stamped n*bufferLengthMs.
     */
    public int chunkIndex = 0;
    /**
     * @param audioType
     *            The Source's AudioType. The Source is readable only if the AudioType is supported.
     * @param bufferLengthInMs must be a multiple of two for AudioType.PCM_16.
     * @param path the path to the wav file
     * @param assetLocator
     * @param bigEndian true to read the low byte of each 16-bit sample first
     */
    public TimedFileSource(AudioType audioType, int bufferLengthInMs, String path, FileManager assetLocator, boolean bigEndian) {
        this(audioType, bufferLengthInMs, path, assetLocator, bigEndian, null);
    }
    
    public TimedFileSource(AudioType audioType, int bufferLengthInMs, String path, FileManager assetLocator, boolean bigEndian, TaskRunner taskRunner) {
        super(audioType, null, taskRunner);

        // Compared by reference with the PCM_16 constant, so the even-length check applies only
        // when that constant is passed.
        if (audioType == AudioType.PCM_16)
            Checker.checkArg("bufferLengthInMs", "multiple of two", ((bufferLengthInMs % 2) == 0));
        
        this.path = path;
        this.bigEndian = bigEndian;
        resourceId = -1;
        resourceSet = null;

        this.bufferLengthMs = bufferLengthInMs;
        this.assetLocator = assetLocator;
    }
    /**
     * @param bufferLengthInMs length of audio read per timer tick
     * @param path the path to the wav file
     * @param bigEndian true to read the low byte of each 16-bit sample first
     */
    public TimedFileSource(AudioType audioType, int bufferLengthInMs, String path, boolean bigEndian) {
        this(audioType, bufferLengthInMs, path, null, bigEndian);
    }
    
    /**
     * @param path the path to the wav file
     */
    public TimedFileSource(AudioType audioType, String path) {
        this(audioType, 400, path, true);
    }
    
    @Override
    public void stopInternal()
    {
        if (stopped)
            return;
        stopped = true;
        
        releaseResources();
        
        close();
    }
    @Override
    public boolean startInternal(final AudioType audioType) {
        stopped = false;
        // Per-run state is reset so a restart stamps from zero and builds a new MP3 decoder over
        // the newly opened stream.
        chunkIndex = 0;
        mp3Decoder = null;

        executor2 = new TaskRunnerImpl();

        // Returning false makes the base class report onFailed through notifySourceClosed.
        if (!prepareChunks(audioType))
            return false;
        
        timerTask = new Runnable()
        {
            int len; // the chunk length, in bytes, read by the last run
            AudioChunk chunk;
            @Override
            public void run()
            {
                if (stopped)
                    return;

                boolean allDone = false;
                chunk = null;
                int frameLen = 0;
                
                // Same prefix format as in FileSource: bytes 0x81 0x10 decode to a 144-byte frame.
                if (audioType.encoding == AudioType.Encoding.SPEEX || audioType.encoding == AudioType.Encoding.OPUS) {
                    // each frame is preceded by its length, 7 bits per byte, high bit set on all but the last byte
                    byte[] speexHeader = new byte[1];
                    int speexBufferLen = 0;
                    do {
                        int bytesRead = 0;
                        try {
                            bytesRead = stream.read(speexHeader);
                        } catch (IOException e) {
                            Logger.error(this, "TimerRunnable.run() reading header _fis.read() threw " + e + "!!!");
                            bytesRead = 0;
                        }
                        // End of input, or an I/O error counted as 0, finishes the run as a
                        // successful close.
                        if (bytesRead != 1) {
                            // no more integer found in the file.  Done
                            Logger.info(this, "allDone 1");
                            stopped = true;
                            releaseResources();
                            close();
                            return;
                        }
                        
                        // Stops before a shift that could overflow int and sends the value to the
                        // error branch.
                        if (speexBufferLen > (Integer.MAX_VALUE >> 7)) {
                            speexBufferLen = -1;
                            break;
                        }
                        speexBufferLen <<= 7;
                        speexBufferLen |= speexHeader[0] & 0x7F;
                    }
                    while ((speexHeader[0] & 0x80) != 0);
                    
                    if (speexBufferLen > 0)
                        frameLen = speexBufferLen;
                    else {
                        Logger.error(this, "Read file length error: speexBufferLen =" + speexBufferLen);
                        // A zero or overflowed length posts a started notification before ending
                        // the run as a successful close; the end-of-input path does not post it.
                        scheduleNotifyStarted();
                        stopped = true;
                        releaseResources();
                        close();
                        return;
                    }
                }
                
                int bytesRead = 0;
                
                if (frameLen > 0) {
                    try {
                        buffer = readFrame(stream, frameLen);
                        // A short frame at end of input still becomes a chunk; an empty one ends
                        // the run.
                        bytesRead = buffer.length > 0 ? buffer.length : -1;
                    } catch (IOException e) {
                        Logger.error(this, "TimerRunnable.run() _fis.read() threw " + e + "!!!");
                        buffer = new byte[0];
                        // An I/O error in a frame body skips this tick's chunk while the timer
                        // keeps running.
                        bytesRead = 0;
                    }
                } else if (audioType.encoding == AudioType.Encoding.MP3_128KBPS) {
                    int nextLen = mp3Decoder.getNextFrameLength();
                    if (nextLen > 0) {
                        if (buffer.length != nextLen)
                            buffer = new byte[nextLen];
                        
                        bytesRead = mp3Decoder.readFrame(buffer);
                    } else
                        bytesRead = -1;
                } else {
                    try {
                        // A read error gives 0 here, so no chunk is queued and the next tick tries
                        // again; only -1 ends the run.
                        bytesRead = stream.read(buffer);
                    } catch (IOException e) {
                        Logger.error(this, "TimerRunnable.run() _fis.read() threw " + e + "!!!");
                        bytesRead = 0;
                    }
                }
                
                if (bytesRead == -1) {
                    allDone = true;
                }
                else {
                    len = buffer.length;
                }
                
                if (bytesRead > 0) {
                    if (audioType.encoding == AudioType.Encoding.PCM_16) {
                        short[] pcmData = new short[bytesRead / 2];
                        // The odd trailing byte is dropped; with bigEndian true, bytes 0x34 0x12
                        // give sample 0x1234.
                        for (int i=0; i<(bytesRead-1); i+=2) {
                            if (bigEndian)
                                pcmData[i/2] = (short)((buffer[i+1] << 8) & 0xFF00 | buffer[i] & 0x00FF);
                            else
                                pcmData[i/2] = (short)((buffer[i] << 8) & 0xFF00 | buffer[i+1] & 0x00FF);
                        }
                        
                        chunk = new AudioChunk(audioType, pcmData, bufferLengthMs * (chunkIndex++));
                    }
                    else  {
                        byte[] encodeData = new byte[bytesRead];
                        System.arraycopy(buffer, 0, encodeData, 0, bytesRead);
                        // Encoded chunks each get timestamp 100.
                        chunk = new AudioChunk(audioType, encodeData, 100);
                    }
                    addChunk(chunk);
                }
                
                
                if (allDone) {
                    Logger.info(this, "allDone 2");
                    stopped = true;
                    releaseResources();
                    close();
                } else {
                    // The next tick is scheduled only after this one finishes, so reads are spaced
                    // at least bufferLengthMs apart.
                    executor2.postDelayed(timerTask, bufferLengthMs);
                }
            }
        };
        // The first read happens one interval after start, not immediately.
        executor2.postDelayed(timerTask, bufferLengthMs);
        
        return true;
    }
    
    private boolean prepareChunks(AudioType audioType) {
        try {
            // Same opening order as FileSource: a relative path goes through assetLocator when
            // present, otherwise path is opened directly; a missing file sets stopped and fails
            // the start.
            if (path == null) {
                if (resourceId == -1) {
                    Logger.error(this, "startRecordingInternal() FileInputStream has not been created!!!");
                    return false;
                }
                    
                if (resourceSet == null) {
                    Logger.error(this, "startRecordingInternal() FileInputStream has not been created!!!");
                    return false;
                }
                
                resource = resourceSet.getResource(resourceId);
                if (resource != null) {
                    stream = resource.openStream();
                }
                else {
                    throw new IllegalArgumentException("resourceId must refer to an uncompressed resource");
                }
            }
            else {
                if (new File(path).isAbsolute() || assetLocator == null) {
                    stream = new FileInputStream(new File(path));
                }
                else {
                    stream = assetLocator.openFileForReading(path);
                }
            }
        } catch (FileNotFoundException e) {
            Logger.error(this, "startRecordingInternal() FileNotFoundException!!!");
            stopped = true;
            return false;
        }
        
        // Readiness is signalled once the input is open, before the read size is chosen.
        notifyReady();

        int size = 0; // default chunk length;
        // PCM_16 sizes are bytes per second * bufferLengthMs / 1000 for mono 16-bit audio. At
        // 16000 Hz, 32 * 400 = 12800 bytes for 400 ms.
        if (audioType.encoding == AudioType.Encoding.PCM_16) {
            switch(audioType.sampleRate) {
            case 8000:
                // At 400 ms: 8000 Hz gives 16*400 = 6400 bytes, 11025 Hz gives 400*22050/1000 =
                // 8820, and 48000 Hz gives 96*400 = 38400.
                size = 16*bufferLengthMs;
                break;  
            case 11025:
                size = bufferLengthMs*22050/1000;
                break;      
            case 16000:
                size = 32*bufferLengthMs;
                break;              
            case 22050:
                size = bufferLengthMs*44100/1000;
                break;
            case 44100:
                size = bufferLengthMs*88200/1000;
                break;  
            case 48000:
                size = 96*bufferLengthMs;
                break;
            default:
                size = bufferLengthMs * audioType.sampleRate * 2 / 1000;
            }
        }
        else if (audioType.encoding == AudioType.Encoding.ULAW) {
            //8k * 1 * 2
            size = 8*bufferLengthMs;
        }
        else if (audioType.encoding == AudioType.Encoding.GSM_FR) {
            // GSM_FR uses ms*65/40, 650 bytes at 400 ms; AMR modes use ms*k/20, for example 260
            // bytes for AMR0 at 400 ms.
            size = bufferLengthMs*65/40;
        }
        else if (audioType.encoding == AudioType.Encoding.AMR0) {
            size = bufferLengthMs*13/20;
        }
        else if (audioType.encoding == AudioType.Encoding.AMR1) {
            size = bufferLengthMs*14/20;
        }
        else if (audioType.encoding == AudioType.Encoding.AMR2) {
            size = bufferLengthMs*16/20;
        }
        else if (audioType.encoding == AudioType.Encoding.AMR3) {
            size = bufferLengthMs*18/20;
        }
        else if (audioType.encoding == AudioType.Encoding.AMR4) {
            size = bufferLengthMs*20/20;
        }
        else if (audioType.encoding == AudioType.Encoding.AMR5) {
            size = bufferLengthMs*21/20;
        }
        else if (audioType.encoding == AudioType.Encoding.AMR6) {
            size = bufferLengthMs*27/20;
        }
        else if (audioType.encoding == AudioType.Encoding.AMR7) {
            size = bufferLengthMs*32/20;
        }
        else if (audioType.encoding == AudioType.Encoding.MP3_128KBPS) {
            size = 0;
            
            if (mp3Decoder == null) {
                mp3Decoder = new Mp3Reader(stream);
                mp3Decoder.open();
            }
            
            size = mp3Decoder.getNextFrameLength();
        }

        // A size of 0 leaves buffer untouched; SPEEX and OPUS replace it per frame anyway.
        if (size > 0)
            buffer = new byte[size];
        return true;
    }
        
    @Override
    public boolean isSupportedType(AudioType audioType) {
    	return true;
    }

    private static byte[] readFrame(InputStream in, int length) throws IOException {
        // Reads up to length bytes in blocks of at most 8192 and may return fewer at end of
        // stream.
        byte[] block = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream frame = new ByteArrayOutputStream(block.length);
        while (frame.size() < length) {
            int n = in.read(block, 0, Math.min(block.length, length - frame.size()));
            if (n < 0)
                break;
            frame.write(block, 0, n);
        }
        return frame.toByteArray();
    }

    /**
     * <p> Clear platform resources</p>
     */
    public final void releaseResources()
    {
        // Removes the pending tick before the stream is closed; a tick already running also checks
        // stopped.
        if (executor2 != null)
        {
            executor2.removeCallbacks(timerTask);
        }
        
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException ioe)
            {}
        }
        
        if (resource != null)
        {
            resource.release();
        }
        
        // The base stop queues stopInternal unless the source is not started or a stop is under
        // way; each caller in this class sets stopped first, so that stopInternal returns at once.
        stop();
    }

}
