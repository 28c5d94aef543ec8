/*
 * Reads a whole audio file or stream into a queue of chunks in one pass when started, then lets a
 * sink drain that queue. startInternal runs on the worker the base class creates and signals
 * readiness. It then calls prepareChunks to open the input and split it into chunks sized by the
 * encoding, queues a null chunk through the base class to trigger a chunk-available notification,
 * and closes the source. prepareChunks fills this class's own chunks queue, which nextChunk and
 * availableChunks read. releaseResources sets done, so hasMoreChunks turns false once that queue
 * is empty.
 */
package audio.source;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import audio.source.mp3.Mp3Reader;
import audio.util.common.FileManager;
import audio.util.common.Logger;
import audio.util.common.Resource;
import audio.util.common.ResourceSet;
import audio.util.common.TaskRunner;
import audio.util.common.check.Checker;

/**
 * 音频文件数据源 <br/>
 */
public class FileSource extends AbstractSource
{
    public final int resourceId;
    public final ResourceSet resourceSet;
    public final FileManager assetLocator;
    /**
     * The two-argument stream constructor passes true.
     */
    public boolean               bigEndian;
    /**
     * Filled by prepareChunks and drained by pollChunk; it hides the base class's chunks list,
     * which addChunk still writes to.
     */
    public LinkedBlockingQueue<AudioChunk> chunks;
    /**
     * When set before start, prepareChunks reads it instead of opening path; releaseResources
     * closes it.
     */
    public InputStream                     stream = null;
    public Mp3Reader   mp3Decoder;
    /**
     * Set by releaseResources once input ends or reading stops on an error; hasMoreChunks stays
     * true until then.
     */
    public boolean                 done;
    public String                  path;
    public Resource resource;
    public AudioType audioType2; 
    /**
     * @param audioType
     *            The Source's AudioType. The Source is readable only if the AudioType is supported.
     * @param stream
     *            The input stream to read; it is closed when reading ends
     */
    public FileSource(AudioType audioType, InputStream stream){
        this(audioType, stream, true);
    }

    public FileSource(AudioType audioType, InputStream stream, boolean bigEndian)
    {
        // path is null here, so prepareChunks depends on the stream assigned on the next line.
        this(audioType, (String)null, bigEndian);
        this.stream = stream;
    }

    /**
     * @param audioType the audio type of the data
     * @param path the path to the wav file
     * @param bigEndian true to read the low byte of each 16-bit sample first
     */
    public FileSource(AudioType audioType,
                      String path,
                      boolean bigEndian)
    {
        this(audioType, path, null, bigEndian);
    }

    public FileSource(AudioType audioType,
            String path,
            FileManager assetLocator,
            boolean bigEndian) {
        this(audioType, path, assetLocator, bigEndian, null);
    }
    
    public FileSource(AudioType audioType,
                      String path,
                      FileManager assetLocator,
                      boolean bigEndian,
                      TaskRunner taskRunner)
    {
        // A null executor makes the base class start a worker thread to run startInternal on each
        // start.
        super(audioType, null, taskRunner);
        Checker.checkArgNotNull("audioType", audioType);
        
        this.audioType2 = audioType;
        this.path = path;
        this.bigEndian = bigEndian;
        resourceId = -1;
        resourceSet = null;
        this.assetLocator = assetLocator;
        chunks = new LinkedBlockingQueue<AudioChunk>();
        done = false;
    }

    @Override
    public void stopInternal()
    {
        
    }

    @Override
    public boolean startInternal(AudioType audioType)
    {
        // The whole input is chunked synchronously on the worker before the sink hears of any
        // chunk.
        notifyReady();      
        prepareChunks();
        
        // The null goes into the base class list, not the queue read by nextChunk; what the sink
        // receives is the chunk-available notification posted on taskRunner.
        addChunk(null);

        // Ends the stream as a success right after reading, which is why stopInternal has nothing
        // to do.
        close();
        return true;
    }

    @Override
    public boolean isSupportedType(AudioType audioType)
    {
        return true; 
    }

    public AudioChunk pollChunk()
    {
        AudioChunk chunk = null;
        // Returns null on an empty queue instead of blocking.
        if (chunks.size() > 0)
            chunk = chunks.remove();

        return chunk;
    }
    
    public final void prepareChunks() {
        AudioChunk chunk = null;
        // Input is opened only when no stream was supplied: a relative path goes through
        // assetLocator when one exists, otherwise path is opened as a file; a missing file logs
        // and returns with no chunks.
        if (stream == null) {
            try {
                if (path == null) {
                    if (resourceId == -1) {
                        Logger.error(this, "prepareAudioChunks() FileInputStream has not been created!!!");
                        return;
                    }
                        
                    if (resourceSet == null) {
                        Logger.error(this, "prepareAudioChunks() FileInputStream has not been created!!!");
                        return;
                    }
                    
                    resource = resourceSet.getResource(resourceId);
                    if (resource != null) {
                        stream = resource.openStream();
                    }
                    else {
                        // A resource id with no matching resource throws instead of logging.
                        throw new IllegalArgumentException("resourceId must refer to an uncompressed resource");
                    }
                }
                else
                    if (new File(path).isAbsolute() || assetLocator == null) {
                        stream = new FileInputStream(new File(path));
                }
                    else {
                    stream = assetLocator.openFileForReading(path);
                }
            } catch (FileNotFoundException e) {
                Logger.error(this, "prepareAudioChunks() FileNotFoundException!!!");
                return;
            }
        }
        
        InputStream _fis = stream;//use a cached file input stream
        // Stops quietly when no input could be opened.
        if (_fis == null) return;
        
        int len; // the chunk length to be read from the stream each loop iteration
        // PCM_16 reads hold 400 ms of mono 16-bit audio: 8000 Hz gives 16*2*200 = 6400 bytes,
        // 48000 Hz gives 38400, and unlisted rates use sampleRate*2*400/1000.
        int size = 400; // default chunk length;
        
        // Also the timestamp step: PCM chunk n is stamped 400*n ms whatever its actual length.
        int timelength = 400; //timestamp step of a PCM chunk, ms
        
        if (audioType2.encoding == AudioType.Encoding.PCM_16) {
            switch(audioType2.sampleRate) {
            case 8000:
                size = 16 *2 * 200;
                break;  
            case 11025:
                size = 8820;
                break;      
            case 16000:
                size = 32 * 2 * 200;
                break;              
            case 22050:
                size = 17640;
                break;
            case 44100:
                size = 35280;
                break;  
            case 48000:
                size = 48 * 2 * 2 * 200;
                break;
            default:
                size = audioType2.sampleRate * 2 * timelength / 1000;
            }
        }
        else if (audioType2.encoding == AudioType.Encoding.ULAW) {
            //8k * 1 * 2
            size = 200 * 2 * 8;
        }
        else if (audioType2.encoding == AudioType.Encoding.GSM_FR) {
            size = 650;
        }
        else if (audioType2.encoding == AudioType.Encoding.AMR0) {
            // AMR modes read 400*k/20 bytes with integer division: 260 for AMR0, 280 for AMR1, up
            // to 640 for AMR7.
            size = 400 * 13/20;
        }
        else if (audioType2.encoding == AudioType.Encoding.AMR1) {
            size = 400 * 14/20;
        }
        else if (audioType2.encoding == AudioType.Encoding.AMR2) {
            size = 400 * 16/20;
        }
        else if (audioType2.encoding == AudioType.Encoding.AMR3) {
            size = 400 * 18/20;
        }
        else if (audioType2.encoding == AudioType.Encoding.AMR4) {
            size = 400;
        }
        else if (audioType2.encoding == AudioType.Encoding.AMR5) {
            size = 400 * 21/20;
        }
        else if (audioType2.encoding == AudioType.Encoding.AMR6) {
            size = 400 * 27/20;
        }
        else if (audioType2.encoding == AudioType.Encoding.AMR7) {
            size = 400 * 32/20;
        }
        else if (audioType2.encoding == AudioType.Encoding.MP3_128KBPS) {
            // MP3 opens a decoder over the stream once and sizes the buffer to the first frame;
            // the loop resizes it per frame.
            size = 0;
            if (mp3Decoder == null) {
                mp3Decoder = new Mp3Reader(_fis);
                mp3Decoder.open();
            }
            
            size = mp3Decoder.getNextFrameLength();
        }
        else {
            // SPEEX and OPUS have no fixed size: each frame's length comes from its prefix in the
            // loop below.
            size = -1;
        }

        byte[] buffer = null;
        
        if (size > 0)
            buffer = new byte[size];
        boolean allDone = false;
        int sn = 0; // sequence number of the chunk to be read
        
        while (!allDone)
        {
            int frameLen = 0;
            // Example: prefix bytes 0x81 0x10 give 1 from the first byte, then (1<<7)|0x10 = 144,
            // so a 144-byte frame follows.
            if (audioType2.encoding == AudioType.Encoding.SPEEX || audioType2.encoding == AudioType.Encoding.OPUS) {
                // each frame is preceded by its length, 7 bits per byte, high bit set on all but the last byte
                byte[] speexHeader = new byte[1];
                int speexBufferLen = 0;
                do {
                    int bytesRead = 0;
                    try {
                        bytesRead = _fis.read(speexHeader);
                    } catch (IOException e) {
                        Logger.error(this, "prepareAudioChunks() reading header _fis.read() threw " + e + "!!!");
                        bytesRead = 0;
                    }
                    // Also taken on an I/O error, because the catch sets bytesRead to 0; both
                    // cases release the input.
                    if (bytesRead != 1) {
                        // no more integer found in the file.  Done
                        Logger.info(this, "allDone 1");
                        releaseResources();
                        return;
                    }
                    
                    // Refuses another shift once the value could overflow int, which forces the
                    // error branch below.
                    if (speexBufferLen > (Integer.MAX_VALUE >> 7)) {
                        speexBufferLen = -1;
                        break;
                    }
                    speexBufferLen <<= 7;
                    speexBufferLen |= speexHeader[0] & 0x7F;
                }
                while ((speexHeader[0] & 0x80) != 0);
                
                // A zero or overflowed length is treated as a corrupt file: reading stops and the
                // chunks already queued remain.
                if (speexBufferLen > 0)
                    frameLen = speexBufferLen;
                else {
                    Logger.error(this, "prepareAudioChunks() Read file length error: speexBufferLen =" + speexBufferLen);
                    releaseResources();
                    return;
                }
            }
            
            int bytesRead = 0;
            
            if (frameLen > 0) {
                try {
                    // readFrame may return fewer than frameLen bytes at end of input; an empty
                    // result becomes -1 and ends the loop.
                    buffer = readFrame(_fis, frameLen);
                    bytesRead = buffer.length > 0 ? buffer.length : -1;
                } catch (IOException e) {
                    Logger.error(this, "prepareAudioChunks() _fis.read() threw " + e + "!!!");
                    buffer = new byte[0];
                    // An I/O error in a frame body produces no chunk, and the loop goes on to the
                    // next prefix.
                    bytesRead = 0;
                }
            } else if (audioType2.encoding == AudioType.Encoding.MP3_128KBPS) {
                // A non-positive next-frame length from the decoder marks the end of the MP3 data.
                int nextLen = mp3Decoder.getNextFrameLength();
                if (nextLen > 0) {
                    if (buffer.length != nextLen)
                        buffer = new byte[nextLen];
                    
                    bytesRead = mp3Decoder.readFrame(buffer);
                } else
                    bytesRead = -1;
            } else {
                try {
                    // A short read still forms a chunk of bytesRead bytes.
                    bytesRead = _fis.read(buffer, 0, buffer.length);
                } catch (IOException e) {
                    Logger.error(this, "prepareAudioChunks() _fis.read() threw " + e + "!!!");
                    // An I/O error yields -1: no chunk is emitted and the loop ends as at end of
                    // stream.
                    bytesRead = -1;
                }
            }
            
            if (bytesRead == -1) {
                allDone = true;
            }
            else {
                len = buffer.length;
            }
            
            if (bytesRead > 0) {
                if (audioType2.encoding == AudioType.Encoding.PCM_16) {
                    // Bytes are paired into samples and an odd trailing byte is dropped; with
                    // bigEndian true, bytes 0x34 0x12 become 0x1234.
                    short[] pcmData = new short[bytesRead / 2];
                    for (int i=0; i<(bytesRead-1); i+=2) {
                        if (bigEndian)
                            pcmData[i/2] = (short)((buffer[i+1] << 8) & 0xFF00 | buffer[i] & 0x00FF);
                        else
                            pcmData[i/2] = (short)((buffer[i] << 8) & 0xFF00 | buffer[i+1] & 0x00FF);
                    }
                    
                    chunk = new AudioChunk(audioType2, pcmData, timelength * sn);
                    ++sn;
                }
                else  {
                    byte[] encodeData = new byte[bytesRead];
                    System.arraycopy(buffer, 0, encodeData, 0, bytesRead);
                    // Encoded chunks all carry timestamp 100, not a running time.
                    chunk = new AudioChunk(audioType2, encodeData, 100);
                }
                
                chunks.add(chunk);
            }
            
            if (allDone) {
                releaseResources();
                return;
            }
        }
    }
    
    /**
     * Collects up to length bytes in blocks of at most 8192 and stops early at end of stream; for
     * length 20000 with full reads it reads 8192, 8192 and 3616 bytes.
     */
    private static byte[] readFrame(InputStream in, int length) throws IOException {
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
    public final void releaseResources() {
        // A failed close is ignored and done is set regardless, so hasMoreChunks can turn false.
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
        done = true;
    }
    

    @Override
    public AudioType getAudioType()
    {
        return audioType2;
    }

    @Override
    public boolean hasMoreChunks()
    {
        // True while reading may still add chunks or queued chunks remain.
        return (!done || chunks.size() > 0);
    }

    @Override
    public int availableChunks()
    {
        return chunks.size();
    }

    @Override
    public Chunk nextChunk()
    {
        return pollChunk();
    }

    @Override
    public void onSinkAttached(ChunkSink sink) {
        super.onSinkAttached(sink);
        // Signals a newly attached sink at once if the stream has not ended, in addition to the
        // notification SourceBase.attachSink posts afterwards.
        if (!isEnded())
            sink.onChunkAvailable(this);
    }

}
