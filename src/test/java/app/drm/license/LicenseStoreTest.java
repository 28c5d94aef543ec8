package app.drm.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseStoreTest {

    @Test
    public void keySetIdIsKeptPerLicenseUntilRemoved() {
        LicenseStore store = new LicenseStore(RuntimeEnvironment.getApplication());
        byte[] keySetId = {1, 2, 3, (byte) 0xff};

        store.saveKeySetId("license-a", keySetId);
        store.saveKeySetId("license-b", new byte[]{9});
        assertArrayEquals(keySetId, new LicenseStore(RuntimeEnvironment.getApplication()).getKeySetId("license-a"));

        store.removeKeySetId("license-a");
        assertNull(store.getKeySetId("license-a"));
        assertArrayEquals(new byte[]{9}, store.getKeySetId("license-b"));
    }
}
