package app.proxy.backplane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.briridor.virtuososdk.client.IAssetProvider;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.api.SegmentedAssetManager;

@RunWith(RobolectricTestRunner.class)
public class AssetStoreTest {

    @Test
    public void segmentedFileIsStoredThroughTheSdkProviderAndReadBack() throws Exception {
        CommonUtil.initialize(RuntimeEnvironment.getApplication());
        SegmentedAssetManager store = CommonUtil.getDiModule().getAssetManager();

        VirtuosoSegmentedFile file = store.createSegmentedFileWithOptions("asset1", "http://127.0.0.1/a1.m3u8", "title", false, false, false, 0, 0);
        assertTrue(file.getType() > 0);

        IIdentifier loaded = ((AssetStore) store).get(file.getType());
        assertTrue(loaded instanceof VirtuosoSegmentedFile);
        assertEquals(file.getUniqueKey(), ((VirtuosoSegmentedFile) loaded).getUniqueKey());
        assertEquals("asset1", ((VirtuosoSegmentedFile) loaded).assetId);
    }

    @Test
    public void segmentedFileIsFoundByItsUuidAsTheParserLooksItUp() throws Exception {
        CommonUtil.initialize(RuntimeEnvironment.getApplication());
        SegmentedAssetManager store = CommonUtil.getDiModule().getAssetManager();
        VirtuosoSegmentedFile file = store.createSegmentedFileWithOptions("asset2", "http://127.0.0.1/a2.mpd", "title", false, false, false, 0, 0);

        IIdentifier found = store.findAssetByUrl(file.getUniqueKey());

        assertEquals(file.getType(), ((VirtuosoSegmentedFile) found).getType());
    }

    @Test
    public void aNewSegmentedFileWaitsInTheParsingQueueAndParsedOutOfTheQueueIsDeferred() throws Exception {
        CommonUtil.initialize(RuntimeEnvironment.getApplication());
        AssetStore store = (AssetStore) CommonUtil.getDiModule().getAssetManager();
        VirtuosoSegmentedFile file = store.createSegmentedFileWithOptions("asset3", "http://127.0.0.1/a3.mpd", "title", false, false, false, 0, 0);
        assertEquals(1, count(store.getActiveAssets()));
        assertEquals(0, count(store.getPendingAssets()));

        // The parser's end for an asset it does not queue.
        file.setStatus2(0);
        store.updateFromParser(file);
        assertEquals(0, count(store.getActiveAssets()));
        assertEquals(1, count(store.getPendingAssets()));
    }

    private static int count(IAssetProvider assets) {
        try (Cursor cursor = assets.queryFiltered(new String[]{"_id"}, null, null)) {
            return cursor.getCount();
        }
    }
}
