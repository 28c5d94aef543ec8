package com.briridor.virtuososdk.interfaces.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.MatrixCursor;

import com.briridor.virtuososdk.backplane.AssetPermissionResponse;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VirtuosoSegmentedFileTest {

    @Test
    public void assetRowKeepsThePermissionResponseAndTheSegmentCounts() throws Exception {
        CommonUtil.initialize(RuntimeEnvironment.getApplication());
        VirtuosoSegmentedFile file = VirtuosoSegmentedFile.createSegmentedFile("a1", "http://127.0.0.1/a1.m3u8", false, "VOD", "3");
        file.setPermission(AssetPermissionResponse.create(new JSONObject("{\"account\":{\"total_downloads\":2,\"downloads\":[]}}"), 0));
        file.state2.completedCount = 12;
        file.state2.completedCount2.set(5);

        ContentValues values = file.toContentValues();
        values.put("_id", 7);
        values.put("contentState", 0);
        String[] columns = values.keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Object value = values.get(columns[i]);
            row[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
        }
        cursor.addRow(row);
        cursor.moveToFirst();

        VirtuosoSegmentedFile loaded = new VirtuosoSegmentedFile(cursor);
        IAssetPermission permission = loaded.getPermission();
        assertTrue(permission.isPermitted());
        assertEquals(1, permission.getResponseStatus());
        assertEquals(12, loaded.state2.completedCount);
        assertEquals(5, loaded.state2.completedCount2.get());
        assertEquals("a1", loaded.assetId);
    }
}
