package start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The device's part that Robolectric does not play, for the start runner ({"device":{...}}) and the
 * tests: system features, an installed speech recognition service, the microphone's sound, the
 * platform recognizer's answers, enrolled biometrics and the finger on the sensor, an account an
 * earlier install left, and the device's name.
 */
public final class Device {
    private Device() {
    }

    public static void apply(JSONObject spec) throws Exception {
        if (spec.has("feature")) {
            feature(spec.getString("feature"));
        }
        if (spec.has("recognitionService")) {
            recognitionService();
        }
        if (spec.has("microphone")) {
            microphone(Files.readAllBytes(Paths.get(spec.getString("microphone"))));
        }
        if (spec.has("recognizer")) {
            JSONObject answer = spec.getJSONObject("recognizer");
            JSONArray rms = answer.optJSONArray("rms");
            JSONArray results = answer.optJSONArray("results");
            List<Float> levels = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            for (int i = 0; rms != null && i < rms.length(); i++) {
                levels.add((float) rms.getDouble(i));
            }
            for (int i = 0; results != null && i < results.length(); i++) {
                texts.add(results.getString(i));
            }
            recognizer(levels, texts, answer.optInt("error", 0));
        }
        if (spec.has("biometric")) {
            biometric(spec.getString("biometric"));
        }
        if (spec.has("account")) {
            JSONObject account = spec.getJSONObject("account");
            JSONObject userData = account.optJSONObject("userData");
            Bundle data = new Bundle();
            for (Iterator<String> keys = userData == null ? new ArrayList<String>().iterator() : userData.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.putString(key, userData.getString(key));
            }
            AccountManager.get(RuntimeEnvironment.getApplication())
                    .addAccountExplicitly(new Account(account.getString("name"), account.getString("type")), null, data);
        }
        if (spec.has("name")) {
            Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.DEVICE_NAME, spec.getString("name"));
        }
    }

    public static void feature(String name) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(name, true);
    }

    public static void recognitionService() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(app.getPackageName(), "start.RecognitionService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** The microphone hears this 16-bit little-endian PCM, then silence. */
    public static void microphone(byte[] pcm) {
        ByteBuffer sound = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = sound.remaining() >= 2 ? sound.getShort() : 0;
                }
                return sizeInShorts;
            }
        });
    }

    /** The platform recognizer gets ready, hears these levels and ends with the results or the error. */
    public static void recognizer(List<Float> rms, List<String> results, int error) {
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        for (float level : rms) {
            recognizer.triggerOnRmsChanged(level);
        }
        recognizer.triggerOnEndOfSpeech();
        if (error != 0) {
            recognizer.triggerOnError(error);
        } else {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(results));
            recognizer.triggerOnResults(bundle);
        }
        Dart.pass(10);
    }

    /**
     * "enrolled" or "none": whether biometrics are enrolled. "recognised" or "cancelled": the finger
     * is recognised on the showing prompt, or the user cancels it.
     */
    public static void biometric(String state) {
        if ("enrolled".equals(state) || "none".equals(state)) {
            Context app = RuntimeEnvironment.getApplication();
            ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate("enrolled".equals(state));
        } else if ("recognised".equals(state)) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else if ("cancelled".equals(state)) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        } else {
            throw new IllegalArgumentException("biometric: " + state);
        }
        Dart.pass(10);
    }
}
