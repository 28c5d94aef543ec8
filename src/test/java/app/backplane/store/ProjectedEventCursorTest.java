package app.backplane.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectedEventCursorTest {

    @Test
    public void theProviderColumnAndOtherUsersRowsAreHidden() {
        String[] projection = {"eventName", "provider", "custom", "user_id"};
        MatrixCursor rows = new MatrixCursor(projection);
        rows.addRow(new Object[]{"play_start", "sdk", 1, "anna"});
        rows.addRow(new Object[]{"play_stop", "sdk", 0, "ben"});
        ProjectedEventCursor cursor = new ProjectedEventCursor(rows, "anna", projection);

        cursor.moveToFirst();
        assertEquals("play_start", cursor.getString(0));
        assertEquals(1, cursor.getInt(2));
        assertNull(cursor.getString(1));
        assertTrue(cursor.isNull(1));
        assertThrows(NullPointerException.class, () -> cursor.getInt(1));

        cursor.moveToNext();
        assertNull(cursor.getString(0));
        assertTrue(cursor.isNull(0));
        cursor.close();
    }
}
