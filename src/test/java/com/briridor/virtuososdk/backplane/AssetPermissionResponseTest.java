package com.briridor.virtuososdk.backplane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briridor.virtuososdk.client.IAssetPermission;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetPermissionResponseTest {

    @Test
    public void backplaneCodesMapToPermissionCodesAndAssetStatuses() throws Exception {
        JSONObject body = new JSONObject("{\"account\":{\"total_downloads\":2,\"downloads\":[]}}");
        IAssetPermission granted = AssetPermissionResponse.create(body, 0);
        assertTrue(granted.isPermitted());
        assertEquals(0, granted.getPermissionCode());
        assertEquals(1, granted.getResponseStatus());
        assertEquals(IAssetPermission.PermissionCode.describe(0), granted.getResponseString());

        int[][] denials = {{-61, 13}, {-62, 14}, {-64, 17}, {5, 16}};
        for (int[] denial : denials) {
            IAssetPermission denied = AssetPermissionResponse.create(null, denial[0]);
            assertTrue(denied.isDenied());
            assertFalse(denied.isPermitted());
            assertEquals(denial[1], denied.getPermissionCode());
            assertEquals(denial[1], denied.getResponseStatus());
        }
    }
}
