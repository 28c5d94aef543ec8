package androidx.security.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for androidx.security-crypto's MasterKey: an AES key kept on the device. Robolectric
 * has no working AndroidKeyStore provider, so the key is not kept in the key store: it is generated
 * once and kept in a file named after its alias in the app's private no-backup folder, and read
 * back from there by later builds.
 */
public final class MasterKey {
    private final SecretKey key;

    MasterKey(SecretKey key) {
        this.key = key;
    }

    SecretKey getKey() {
        return key;
    }

    public static final class Builder {
        private final Context context;
        private final String keyAlias;
        private int keySize = 256;

        public Builder(Context context, String keyAlias) {
            this.context = context.getApplicationContext();
            this.keyAlias = keyAlias;
        }

        public Builder setKeyGenParameterSpec(KeyGenParameterSpec keyGenParameterSpec) {
            if (!keyAlias.equals(keyGenParameterSpec.getKeystoreAlias())) {
                throw new IllegalArgumentException("KeyGenParamSpec's key alias does not match provided alias ("
                        + keyAlias + " vs " + keyGenParameterSpec.getKeystoreAlias() + ")");
            }
            this.keySize = keyGenParameterSpec.getKeySize();
            return this;
        }

        public MasterKey build() throws GeneralSecurityException, IOException {
            File file = new File(context.getNoBackupFilesDir(), keyAlias);
            if (file.exists()) {
                return new MasterKey(new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES"));
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(keySize);
            SecretKey key = generator.generateKey();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(key.getEncoded());
            }
            return new MasterKey(key);
        }
    }
}
