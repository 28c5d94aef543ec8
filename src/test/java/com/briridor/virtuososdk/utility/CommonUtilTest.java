package com.briridor.virtuososdk.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Test
    public void blockReasonsMapToOneFlagAndBackplaneResultsToClientCodes() {
        assertEquals(2, CommonUtil.CompletionReasons.mapReasonToFlag(518));
        assertEquals(32, CommonUtil.CompletionReasons.mapReasonToFlag(520));
        assertEquals(1, CommonUtil.CompletionReasons.mapReasonToFlag(3));
        assertEquals(4, CommonUtil.CompletionReasons.mapReasonToFlag(5));
        assertEquals("BLOCKED_BATTERY", CommonUtil.CompletionReasons.reasonToString(3));
        try {
            CommonUtil.CompletionReasons.mapReasonToFlag(0);
            fail("COMPLETE is not a blocked reason");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(6, CommonUtil.mapBackplaneResult(-11));
        assertEquals(0, CommonUtil.mapBackplaneResult(0));
        assertEquals(1, CommonUtil.mapBackplaneResult(-99));
    }
}
