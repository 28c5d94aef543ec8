package app.download.cleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeletionThreadTest {

    @Test
    public void deletesEachObjectsFilesAndReportsTheResultsThenCompletes() throws Exception {
        DeletionManager manager = new DeletionManager(RuntimeEnvironment.getApplication(), "test.authority", null);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "asset1");
        new File(dir, "segments").mkdirs();
        new File(dir, "segments/1.ts").createNewFile();

        DeletionManager.DeletionObject present = manager.new DeletionObject();
        present.id = 1;
        present.filePath = dir.getPath();
        DeletionManager.DeletionObject gone = manager.new DeletionObject();
        gone.id = 2;
        gone.filePath = new File(dir.getParentFile(), "asset2").getPath();
        DeletionManager.DeletionObject noPath = manager.new DeletionObject();
        noPath.id = 3;
        DeletionManager.DeletionObject unloaded = manager.new DeletionObject();

        final List<String> results = new ArrayList<>();
        DeletionThread thread = new DeletionThread(new ManifestCallback() {
            public void onPlaylistItem(int code, DeletionManager.DeletionObject obj) { results.add(obj.id + ":" + code); }
            public void onComplete() { results.add("complete"); }
        });
        thread.setDeletions(new DeletionManager.DeletionObject[]{present, gone, noPath, unloaded});
        thread.start();
        thread.join();

        assertFalse(dir.exists());
        assertEquals("[1:1, 2:2, 3:3, -1:0, complete]", results.toString());
    }

    @Test
    public void aSingleRemovalDuringTheTrackedRunKeepsTheRerunRequestedMeanwhile() throws Exception {
        DeletionManager manager = new DeletionManager(RuntimeEnvironment.getApplication(), "test.authority", null);
        manager.currentDeletion = new DeletionThread(manager);
        manager.startDeletion(new DeletionManager.DeletionObject[0], false);

        manager.removeObject(manager.new DeletionObject());

        assertTrue(manager.rerunPending);
    }
}
