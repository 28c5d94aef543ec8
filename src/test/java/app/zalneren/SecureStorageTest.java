package app.zalneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.zalneren.storage.SecureStorage;
import start.DeviceKeyStore;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {

    @Test
    public void aValueEncodedByTheFlowCodecDecodesBack() {
        DeviceKeyStore.install();
        SecureStorage codec = new SecureStorage(RuntimeEnvironment.getApplication());

        String encoded = codec.encode("user@example.org");

        assertFalse(encoded.contains("user@example.org"));
        assertEquals("user@example.org", new SecureStorage(RuntimeEnvironment.getApplication()).decode(encoded));
    }
}
