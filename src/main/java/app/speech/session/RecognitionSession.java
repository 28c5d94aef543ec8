/*
 * Runs one speech recognition over a network transaction while capturing audio from a recorder or
 * a supplied source. The constructor connects the source to a SourcePipe and builds the request.
 * setupPipeline adds the SpeechDetector and SinkPipe stages, either at once or after a configured
 * start prompt finishes playing on a lazily created MediaWorker. start() hands the request and the
 * last pipe to the TransactionClient, whose responses are split into transcription results,
 * interpretations and server data for the callback. Source and transaction events update recording
 * and completed, which decide whether stop, cancel or fallback prompts are queued; lock guards
 * connection.
 */
package app.speech.session;

import com.nuance.speechkit.AudioException;
import com.nuance.speechkit.RecognitionException;
import com.nuance.speechkit.ServerException;

import app.speech.engine.core.audio.AudioLevelListener;
import app.speech.engine.core.audio.PipelineListener;
import app.speech.engine.core.audio.pipeline.SinkPipe;
import app.speech.engine.core.audio.pipeline.SourcePipe;
import app.speech.engine.core.audio.pipeline.SpeechDetector;
import app.speech.engine.core.data.tree.nodes.BytesNode;
import app.speech.engine.core.data.tree.nodes.DictNode;
import app.speech.engine.core.data.tree.nodes.ListNode;
import app.speech.engine.core.data.tree.nodes.StringNode;
import app.speech.engine.core.net.RequestParam;
import app.speech.engine.core.net.transaction.TransactionClient;
import app.speech.engine.core.net.transaction.TransactionError;
import app.speech.engine.core.net.transaction.TransactionRequest;
import app.speech.engine.core.net.transaction.TransactionResponse;
import app.speech.engine.core.result.binary.Alternative;
import app.speech.engine.core.result.binary.DecodedResult;
import app.speech.engine.core.result.binary.DecodedWord;
import app.speech.engine.core.result.binary.ResultDecoder;
import audio.source.AbstractSource;
import audio.source.AudioChunk;
import audio.source.AudioType;
import audio.source.PcmRecorderSource;
import audio.util.common.Logger;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecognitionSession
        implements TransactionClient.Listener, PipelineListener, AbstractSource.SourceListener<AudioChunk>,
        AudioLevelListener, SessionListener.Events, Recognizer {

    public TransactionClient client;
    public RecognizerContext recognizerConfig;
    public Recognizer.Listener callback;
    public ResultParser resultParser;
    public Recognizer.Options listener;
    public float audioLevel;
    public boolean utteranceDetection;
    /**
     * Set only by onRecognitionError for error type 0 with error code 0, and never cleared. It
     * suppresses the stop prompt and selects the fallback prompt instead of the cancel prompt.
     */
    public boolean completed;
    public boolean recording;
    public String contextTag;
    public TransactionRequest request;
    public JSONObject appServerData;
    public SessionListener.Events audioProcessor;
    public SourcePipe audioInput;
    public SpeechDetector encoder;
    public SinkPipe recognitionFlow2;
    /**
     * Set by start(); lets setupPipeline begin the transaction when start() ran before the
     * pipeline existed.
     */
    public boolean startRequested;
    /**
     * Created by connect and cleared by disconnect, both under lock.
     */
    public MediaWorker connection = null;
    public Object lock = new Object();
    public AbstractSource<AudioChunk> audioSource;

    /**
     * If the supplied audio file cannot be opened, the error goes to callback.onError and the
     * constructor returns early, leaving audioInput, request and the pipeline unset. A missing
     * RecognitionType in createRequest instead throws out of the constructor.
     */
    public RecognitionSession(RecognizerContext config, Recognizer.Options options, Recognizer.Listener callback, String tag, JSONObject appServerData, AssetIdHolder inputSource) throws RecognitionException {
        client = new TransactionClient(config.getServer());
        this.recognizerConfig = config;
        this.callback = callback;
        contextTag = tag;
        this.appServerData = appServerData;
        audioLevel = 0;
        recording = false;
        completed = false;

        //provides Utterance Detection for EndOfSpeech detection.
        utteranceDetection = true;

        resultParser = new ResultParser();

        // Assigned before the source is created because sendCancel in the failure branch reads the
        // prompt options from it.
        listener = options;
        if (inputSource == null) {
            // Without a supplied input, audio comes from a PcmRecorderSource in PCM_16 format.
            audioSource = new PcmRecorderSource(AudioType.PCM_16);
        } else {
            try {
                audioSource = inputSource.createSource();
            } catch (FileNotFoundException e) {
                Logger.error(this, "Could not load Audio file for recognition");
                sendCancel();

                if (callback != null) {
                    callback.onError(this, "Could not load Audio file for recognition",
                            new ServerException(e.getMessage()));
                }
                return;
            }
        }
        audioInput = new SourcePipe(this);
        audioInput.connect(audioSource);
        // createRequest reads contextTag and appServerData, so it must run after they are assigned
        // above; it may also replace a null appServerData with an empty JSONObject.
        request = createRequest(options);

        // Play the start audio first if there is one; the pipeline is set up once it finishes.
        if (options.getStartAudio() != null) {
            // sendStart queues the start prompt on the worker; when that same holder finishes,
            // onItemFinished calls setupPipeline.
            sendStart();
        } else {
            setupPipeline();
        }
    }

    /**
     * Queues the fallback prompt; nothing happens when the options have none, since sendMessage
     * ignores null.
     */
    public final void retryWithFallback() {
        sendMessage(listener.getFallbackAudio());
    }

    /**
     * Sends the request and starts the transaction.
     */
    @Override
    public void start() {
        // recognitionFlow2 is only assigned by setupPipeline. When a start prompt is configured,
        // setupPipeline runs once that prompt stops playing and starts the transaction then.
        startRequested = true;
        if (recognitionFlow2 == null) {
            return;
        }
        // The client receives the request, recognitionFlow2 as the end of the audio chain, and
        // this session as its listener.
        client.configure(request, recognitionFlow2, this);
        client.start();
    }

    /**
     * Stops recording when utterance detection is enabled.
     */
    @Override
    public void onStarted() {
        // utteranceDetection stays true only for Short or Long speech lengths. setupPipeline
        // clears it for any other length, in which case capture continues after the transaction
        // starts.
        if (utteranceDetection) {
            stopAudio();
        }
    }

    @Override
    public void onNotice(String s) {
    }

    /**
     * Stops the audio source and cancels the transaction.
     */
    @Override
    public void cancel() {
        // Unlike onFailed, this queues no cancel prompt; it only stops capture and cancels the
        // client.
        audioSource.stop();
        client.cancel();
    }

    /**
     * Called when the transaction fails.
     */
    @Override
    public void onRecognitionError(TransactionError ex) {
        // With no callback the whole method is skipped: recording is not stopped and no prompt is
        // queued.
        if (callback != null) {
            // Only error type 0 carries server details; any other type keeps code 4, an empty
            // message and the default suggestion. Example: type 0 with code 0 sets completed, so
            // the fallback prompt is queued and onError still fires with code 0.
            int errCode = 4;
            int appErrCode = ex.getDetails().getAppErrorCode();
            String errMsg = "";
            String errSuggestion = "Verify network connection and that your parameters are set properly";

            if (ex.getErrorType() == 0) {
                errCode = ex.getDetails().getErrorCode();
                if (errCode == 0) {
                    completed = true;
                }

                String msg = ex.getDetails().getMessage();
                if (msg != null) {
                    errMsg = msg;
                }

                String suggestion = ex.getDetails().getSuggestion();
                if (suggestion != null) {
                    errSuggestion = suggestion;
                }
            }

            // Stop recording if still recording
            if (recording) {
                stopAudio();
            }

            // completed chooses the fallback prompt over the cancel prompt and, through sendStop,
            // also suppresses the stop prompt when the source closes later.
            if (completed) {
                retryWithFallback();
            } else {
                sendCancel();
            }

            callback.onError(this, errSuggestion, new RecognitionException(errMsg, appErrCode, errCode));
        }
    }

    @Override
    public String getUrl() {
        return recognizerConfig.getServer().getUrl();
    }

    @Override
    public void onResponse(TransactionResponse response) {
        // Each response is reported in this order: recognition result, interpretation, server
        // data, then final handling.
        DictNode params = response.getParams();
        PlayerType res = extractResult(response);

        if (res != null) {
            if (callback != null) {
                callback.onRecognition(this, res);
            }
        }

        VastAd interpretation = null;

        try {
            interpretation = resultParser.parseInterpretation(params);
        } catch (com.nuance.speechkit.InterpretationException ex) {
            if (!response.isFinal()) {
                Logger.error(this, "Intepretation error on a response which is not the final response.");
            }
            // An interpretation failure queues the cancel prompt and returns. Server data and
            // final handling, including stopping recording and onFinished, are therefore skipped
            // for this response.
            sendCancel();
            if (callback != null) {
                callback.onError(this, "Check your request parameters",
                        new ServerException(ex.getMessage()));
            }
            return;
        }

        if (interpretation != null) {
            if (callback != null) {
                callback.onInterpretation(this, interpretation);
            }
        }

        JSONObject serverData = resultParser.parseServerData(params);
        if (serverData != null) {
            if (callback != null) {
                callback.onServiceResponse(this, serverData);
            }
        }

        // Final response
        if (response.isFinal()) {
            if (recording) {
                stopAudio();
            }
            if (callback != null) {
                // extractResult yields null for this name, so no recognition was reported. The
                // empty final response becomes an error with codes 1 and 2 instead of onFinished,
                // which always receives null here.
                if (response.getName().equals("empty_final_response")) {
                    callback.onError(this, "Sorry, speech not recognized. Please try again.",
                            new RecognitionException("Sorry, speech not recognized. Please try again.", 1, 2));
                } else {
                    callback.onFinished(this, null);
                }
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void onItemStarted(SessionListener input, AssetIdHolder inputType) {
        // Item events from the worker are forwarded only when audioProcessor is set.
        if (audioProcessor != null) {
            audioProcessor.onItemStarted(input, inputType);
        }
    }

    @Override
    public void stopAudio() {
        audioSource.stop();
        // Besides stopping capture, releases the UsageTracker singleton.
        UsageTracker.getInstance().release();
    }

    @Override
    public void onItemFinished(SessionListener input, AssetIdHolder inputType) {
        if (audioProcessor != null) {
            audioProcessor.onItemFinished(input, inputType);
        }

        // Reference comparison: only the exact start-prompt holder builds the pipeline. Every
        // finished item then stops and drops the worker, so the next sendMessage starts a fresh
        // one.
        if (inputType == listener.getStartAudio()) {
            setupPipeline();
        }

        disconnect();
    }

    @Override
    public float getAudioLevel() {
        return audioLevel;
    }

    @Override
    public void setAudioLevel(float level, boolean clipping) {
        // clipping is ignored; the level is just stored for getAudioLevel.
        audioLevel = level;
    }

    @Override
    public void onClosed(AbstractSource<AudioChunk> inputSource) {
        // The source closing clears recording, queues the stop prompt unless completed is set, and
        // reports onFinishedRecording.
        recording = false;
        sendStop();

        if (callback != null) {
            callback.onFinishedRecording(this);
        }
    }

    @Override
    public void onPaused(AbstractSource<AudioChunk> inputSource) {
        // Setting recording here makes later errors and final responses call stopAudio.
        recording = true;
        if (callback != null) {
            callback.onStartedRecording(this);
        }
    }

    @Override
    public void onFailed(AbstractSource<AudioChunk> inputSource) {
        // A recorder failure clears recording, queues the cancel prompt and reports an
        // AudioException.
        recording = false;
        sendCancel();

        if (callback != null) {
            callback.onError(this, "Try restarting the recorder", new AudioException("Recorder failed to start!"));
        }
    }

    // Builds the REQUEST_INFO parameters from the options
    public DictNode buildParams(Recognizer.Options options) {
        // start, end and text are always sent as 0, 0 and empty; binary_results is requested only
        // without a context tag.
        DictNode params = new DictNode();

        params.putInt("start", 0);
        params.putInt("end", 0);
        params.putString("text", "");
        if (contextTag == null) {
            params.putInt("binary_results", 1);
        }

        if (appServerData != null) {
            DictNode appServerNode = new DictNode();
            // Each value is stringified with String.valueOf, so a number 5 is sent as "5" and a
            // nested object as its JSON text. A key whose get fails is skipped after printing the
            // trace. In context-tag mode createRequest has already replaced a null appServerData,
            // so this dict is always sent there, possibly empty.
            Iterator<String> keys = appServerData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    appServerNode.put(key, new StringNode(String.valueOf(appServerData.get(key))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            params.put("appserver_data", appServerNode);
        }

        BackplaneRequest delivery = options.getResultDelivery();
        // Any delivery mode other than null or NONE switches to partial-result mode.
        if (delivery != null && delivery != BackplaneRequest.NONE) {
            params.putString("intermediate_response_mode", "NoUtteranceDetectionWithPartialRecognition");
        }

        List<Grammar> dGrammerArray = options.getGrammars();
        if (dGrammerArray != null) {
            ListNode grammerList = new ListNode();
            for (Grammar grammar : dGrammerArray) {
                grammerList.add(grammar.toNode());
            }
            params.put("grammar_list", grammerList);
        }

        // Fixed checksum entry for the contacts list
        ListNode checksumList = new ListNode();
        DictNode obj = new DictNode();
        obj.putString("id", "name");
        obj.putString("type", "contacts");
        obj.putString("checksum", "0");
        checksumList.add(obj);
        params.put("checksum_list", checksumList);

        return params;
    }

    /**
     * All three lists must be present, otherwise null is returned. The words and confidences lists
     * are read at each transcription index, so each needs at least as many entries as
     * transcriptions.
     */
    public final PlayerType parseTranscriptionResult(DictNode params) {
        ListNode tArray = params.getList("transcriptions");
        if (tArray == null) {
            return null;
        }
        ListNode wArray = params.getList("words");
        if (wArray == null) {
            return null;
        }
        ListNode cArray = params.getList("confidences");
        if (cArray == null) {
            return null;
        }

        RecognitionResult result = new RecognitionResult();
        int size = tArray.size();
        List<TextItem> list = new ArrayList<TextItem>();

        for (int i = 0; i < size; i++) {

            ListNode segmentArray = wArray.getList(i);
            List<Word> segments = new ArrayList<Word>();
            int segSize = segmentArray.size();

            for (int j = 0; j < segSize; j++) {
                DictNode segmentParams = segmentArray.getDict(j);
                Word seg = new Word();
                String word = segmentParams.getString("word").value;
                // The pattern matches a backslash followed by an asterisk. For example,
                // "hello\*no-space-after" gives text "hello" and sets noSpaceAfter; any other
                // flag, and any parts after the second, are ignored.
                String[] wordComponents = word.split("\\\\\\*");
                String text = wordComponents[0];
                // Word confidence arrives as a string and is parsed; a non-numeric value throws
                // NumberFormatException out of this method.
                float confidence = Float.parseFloat(segmentParams.getString("confidence").value);
                seg.text = text;
                seg.confidence = confidence;
                if (wordComponents.length > 1) {
                    String flag = wordComponents[1];
                    if (flag.equals("no-space-before")) {
                        seg.noSpaceBefore = true;
                    } else if (flag.equals("no-space-after")) {
                        seg.noSpaceAfter = true;
                    }
                }
                segments.add(seg);
            }

            TranscriptionSegment tempSeq = new TranscriptionSegment();
            tempSeq.text = tArray.getString(i).value;
            // Segment confidence comes from the integer confidences list at the same index as the
            // transcription.
            int confidenceIndex = cArray.getInt(i).value;
            tempSeq.confidence = confidenceIndex;
            tempSeq.addAll(segments);
            list.add(tempSeq);
        }
        result.items = list;
        return result;
    }

    /**
     * A null from the decoder yields null. Otherwise each alternative becomes one segment whose
     * words carry type, phones, score and timing, and whose text is the alternative's toString.
     */
    public final PlayerType parseBinaryResult(byte[] binaryResultFragment) {
        DecodedResult resultDecoder = ResultDecoder.decode(binaryResultFragment);
        if (resultDecoder == null) {
            return null;
        }

        RecognitionResult result = new RecognitionResult();
        for (int i = 0; i < resultDecoder.getAlternativeCount(); i++) {
            Alternative alternative = resultDecoder.getAlternative(i);
            TranscriptionSegment tempSeq = new TranscriptionSegment();
            for (int j = 0; j < alternative.getWordCount(); j++) {
                DecodedWord word = alternative.getWord(j);

                Word seg = new Word();
                seg.text = word.getText();
                seg.type = word.getType();
                seg.phones = word.getPhones();
                seg.score = word.getScore();
                seg.startTime = word.getStartTime();
                seg.duration = word.getDuration();
                tempSeq.add(seg);
            }
            tempSeq.text = alternative.toString();
            tempSeq.confidence = alternative.getConfidence();
            result.items.add(tempSeq);
        }

        return result;
    }

    /**
     * Null prompts are ignored. Holding lock across connect and enqueue keeps disconnect from
     * clearing connection in between; connect takes the same lock again, which Java's reentrant
     * monitors allow.
     */
    public final void sendMessage(AssetIdHolder data) {
        if (data != null) {
            synchronized (lock) {
                connect();
                connection.enqueue(data);
            }
        }
    }

    public final TransactionRequest createRequest(Recognizer.Options options) throws RecognitionException {
        DictNode header = new DictNode();
        String verb;
        // Without a context tag the command is NCS_ASR_CMD and a RecognitionType is required. With
        // a tag it is NDSP_ASR_APP_CMD, and appServerData is made non-null before buildParams
        // runs.
        if (contextTag == null) {
            verb = "NCS_ASR_CMD";
            RecognitionType recogType = options.getRecognitionType();
            if (recogType == null) {
                throw new RecognitionException("Missing RecognitionType option");
            }
            header.putString("dictation_type", recogType.toString());
        } else {
            verb = "NDSP_ASR_APP_CMD";
            if (appServerData == null) {
                appServerData = new JSONObject();
            }
            header.putString("context_tag", contextTag);
        }
        // subscriber_id is sent only when set; the language is always sent.
        if (options.getSubscriberId() != null) {
            header.putString("subscriber_id", options.getSubscriberId());
        }
        header.putString("dictation_language", options.getLanguage().toString());
        header.putString("nmt_version_build", "SpeechKit 2.2.4");

        TransactionRequest request = new TransactionRequest(verb, header, "AUDIO_INFO", 60 * 1000);

        // Setup recognition request
        DictNode parameters = buildParams(options);
        // The REQUEST_INFO parameters come from buildParams, which reads contextTag and
        // appServerData as settled above.
        RequestParam reqInfo = new RequestParam("REQUEST_INFO", parameters);
        request.addParam(reqInfo);

        return request;
    }

    public final PlayerType extractResult(TransactionResponse response) {

        // Only rec_binary_results and rec_text_results produce a result. Any other response name,
        // or binary results without a transcription node, gives null.
        if (response == null) {
            return null;
        }

        PlayerType result = null;
        DictNode params = response.getParams();
        String tableName = response.getName();

        if (tableName.equals("rec_binary_results")) {
            BytesNode resultData = (BytesNode) params.get("transcription");
            if (resultData == null) {
                return null;
            }

            result = parseBinaryResult(resultData.value);
        } else if (tableName.equals("rec_text_results")) {
            result = parseTranscriptionResult(params);
        }

        return result;
    }

    public final void setupPipeline() {
        // Capture starts with this session as the source listener before the detector stages are
        // connected.
        recording = true;
        audioSource.startWithSink(this);
        int max = 50;
        // Short gives max 25 and Long gives 50. Any other speech length keeps 50 and turns off
        // utteranceDetection, so onStarted no longer stops audio.
        SpeechLength detectionMode = listener.getSpeechLength();
        if (detectionMode == SpeechLength.Short) {
            max = 25;
        } else if (detectionMode == SpeechLength.Long) {
            max = 50;
        } else {
            utteranceDetection = false;
        }
        encoder = new SpeechDetector(1, 0, 50, 15, 7, 0, max, 5, 35);
        recognitionFlow2 = new SinkPipe(this);
        // Chain order is source, audioInput, encoder, then recognitionFlow2, which start() hands
        // to the client.
        encoder.connect(audioInput);
        recognitionFlow2.connect(encoder);
        // Completes a start() that arrived before the pipeline existed.
        if (startRequested) {
            start();
        }
    }

    public final void connect() {
        synchronized (lock) {
            if (connection == null) {
                // The worker comes from the WorkerProvider singleton and is cast to MediaWorker.
                // Registering this session as its listener routes item start and finish events
                // here.
                connection = (MediaWorker) WorkerProvider.getInstance().createWorker();
                connection.setListener(this);
                connection.start();
            }
        }
    }

    public final void disconnect() {
        synchronized (lock) {
            if (connection != null) {
                connection.stop();
                connection = null;
            }
        }
    }

    public final void sendStart() {
        sendMessage(listener.getStartAudio());
    }

    public final void sendStop() {
        // Once completed is set, no stop prompt is queued.
        if (!completed) {
            sendMessage(listener.getStopAudio());
        }
    }

    public final void sendCancel() {
        sendMessage(listener.getCancelAudio());
    }
}
