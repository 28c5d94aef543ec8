package app.secure.prefs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.DeviceKeyStore;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest {

    private static final char[] PASSWORD = "testpass".toCharArray();

    @Test
    public void valuesStoredUnderTheLegacyKeyAreReadAndKeptUnderTheNewKey() throws Exception {
        DeviceKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        String alias = Sha1Kt.sha1("legacy");
        // What an install before API 23 left: an RSA pair under the alias, the AES key it wraps in
        // a file of that name, and the values encrypted with that AES key.
        KeyStore pair = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/net/ralmero/keystore/server.p12")) {
            pair.load(in, PASSWORD);
        }
        KeyStore device = KeyStore.getInstance("AndroidKeyStore");
        device.load(null);
        device.setKeyEntry(alias, pair.getKey("server", PASSWORD), null, pair.getCertificateChain("server"));
        byte[] aes = new byte[32];
        new SecureRandom().nextBytes(aes);
        SecretKey legacy = new SecretKeySpec(aes, "AES");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.WRAP_MODE, pair.getCertificate("server").getPublicKey());
        Files.write(new File(context.getFilesDir(), alias).toPath(),
                Base64.encodeToString(rsa.wrap(legacy), Base64.NO_PADDING | Base64.NO_WRAP).getBytes(StandardCharsets.US_ASCII));
        context.getSharedPreferences("legacy-storage", Context.MODE_PRIVATE).edit()
                .putString(encrypted(legacy, "user"), encrypted(legacy, "user-1")).commit();

        assertEquals("user-1", new EncryptedPreferences(context, "legacy", "legacy-storage").getString("user", null));
        // The next start finds the values under the key that took the legacy one's place.
        assertEquals("user-1", new EncryptedPreferences(context, "legacy", "legacy-storage").getString("user", null));
    }

    private static String encrypted(SecretKey key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_PADDING | Base64.NO_WRAP)
                + "." + Base64.encodeToString(cipher.getIV(), Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
