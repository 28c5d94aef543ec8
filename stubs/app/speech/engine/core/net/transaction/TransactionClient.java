// Stand-in for the speech vendor's toolkit (not served): runs one transaction. It reads the audio
// from the pipeline's sink pipe until that ends, sends the request with the audio to the cloud on a
// background thread and hands the responses to the listener on the pipe's thread. A transaction
// whose audio has not ended within the request's timeout fails with error type 2.
package app.speech.engine.core.net.transaction;

import java.util.List;

import app.speech.engine.core.audio.pipeline.SinkPipe;
import app.speech.engine.core.net.CloudServices;
import audio.source.AudioChunk;
import audio.source.AudioSource;
import audio.source.ChunkSink;

public class TransactionClient {

    public interface Listener {
        void onResponse(TransactionResponse response);

        void onRecognitionError(TransactionError error);

        String getUrl();
    }

    public final CloudServices server;
    public TransactionRequest request;
    public SinkPipe audio;
    public Listener listener;
    public ChunkSink<AudioChunk> sink;
    public short[] samples = new short[0];
    public int sampleCount;
    public boolean cancelled;
    public final Runnable timeout = () -> fail(2, "Transaction timed out");

    public TransactionClient(CloudServices server) {
        this.server = server;
    }

    public void configure(TransactionRequest request, SinkPipe audio, Listener listener) {
        this.request = request;
        this.audio = audio;
        this.listener = listener;
    }

    public void start() {
        cancelled = false;
        sink = new ChunkSink<AudioChunk>(audio.taskRunner) {
            @Override
            public void onStarted(AudioSource<AudioChunk> source) {
            }

            @Override
            public void onChunkAvailable(AudioSource<AudioChunk> source) {
                while (source.availableChunksFor(this) > 0) {
                    AudioChunk chunk = source.nextChunkFor(this);
                    if (chunk != null && chunk.audioShorts != null) {
                        append(chunk.audioShorts);
                    }
                }
            }

            @Override
            public void onEnded(AudioSource<AudioChunk> source) {
                send();
            }
        };
        audio.taskRunner.postDelayed(timeout, request.timeoutMs);
        audio.attachSink(sink);
    }

    public void cancel() {
        cancelled = true;
        audio.taskRunner.removeCallbacks(timeout);
        if (sink != null) {
            audio.detachSink(sink);
        }
    }

    public void append(short[] chunk) {
        if (sampleCount + chunk.length > samples.length) {
            samples = java.util.Arrays.copyOf(samples, Math.max(samples.length * 2, sampleCount + chunk.length));
        }
        System.arraycopy(chunk, 0, samples, sampleCount, chunk.length);
        sampleCount += chunk.length;
    }

    public void send() {
        audio.taskRunner.removeCallbacks(timeout);
        final short[] pcm = java.util.Arrays.copyOf(samples, sampleCount);
        final int sampleRate = audio.getAudioType().sampleRate;
        new Thread(() -> {
            final List<TransactionResponse> responses = server.transact(request, pcm, sampleRate);
            audio.taskRunner.post(() -> {
                for (TransactionResponse response : responses) {
                    if (!cancelled) {
                        listener.onResponse(response);
                    }
                }
            });
        }, "speech transaction").start();
    }

    public void fail(int type, String message) {
        if (!cancelled) {
            cancel();
            listener.onRecognitionError(new TransactionError(type, new TransactionError.Details(0, 0, message, null)));
        }
    }
}
