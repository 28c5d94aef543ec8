package player.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrmInfoHolderTest {

    @Test
    public void adjustingTheLevelDropsAnL1DeviceToL3AndBackAgain() {
        DrmInfoHolder holder = new DrmInfoHolder();
        assertEquals("L1", holder.getInitialWideVineDeviceSecurityLevel());

        holder.adjustDrmLevel();
        assertEquals("L3", holder.getCurrentWideVineDeviceSecurityLevel());
        assertTrue(holder.isDowngradedFromL1());

        holder.adjustDrmLevel();
        assertEquals("L1", holder.getCurrentWideVineDeviceSecurityLevel());
        assertFalse(holder.isDowngradedFromL1());
    }
}
