package app.offline.callhandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.download.api.SegmentedAssetManager;
import app.engine.state.GetListOfShortAssetsCallHandler;
import app.engine.state.MetadataAssetWrapper;
import app.offline.engine.AssetIdHolder;
import io.flutter.plugin.common.MethodChannel;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

@RunWith(RobolectricTestRunner.class)
public class AssetListStreamHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined());
    private final Reply reply = new Reply();
    private Virtuoso virtuoso;

    @Before
    public void storeOneAsset() throws Exception {
        virtuoso = new Virtuoso(app);
        SegmentedAssetManager store = CommonUtil.getDiModule().getAssetManager();
        VirtuosoSegmentedFile file = store.createSegmentedFileWithOptions("asset1", "http://127.0.0.1/a1.m3u8", "title", false, false, false, 0, 0);
        file.setDescription(new Gson().toJson(new MetadataAssetWrapper("{\"title\":\"One\"}", false)));
        virtuoso.getAssetManager().update(file);
    }

    @Test
    public void assetStoredThroughTheSdkIsListedWithItsMetadata() {
        new AssetListStreamHandler(virtuoso, app, new AssetIdHolder(), scope, Dispatchers.getUnconfined(), Dispatchers.getUnconfined())
                .onListRequested(reply);

        List<?> list = reply.list();
        assertEquals(1, list.size());
        Map<?, ?> row = (Map<?, ?>) list.get(0);
        assertEquals("asset1", row.get("assetId"));
        assertEquals("{\"title\":\"One\"}", row.get("metadata"));
    }

    @Test
    public void shortListStaysEmptyWithoutAnAuthenticatedDevice() {
        new GetListOfShortAssetsCallHandler(virtuoso, reply, scope, Dispatchers.getUnconfined(), Dispatchers.getUnconfined())
                .onGetListOfAssetsCalled();

        assertTrue(reply.list().isEmpty());
    }

    private static class Reply implements MethodChannel.Result {
        private final List<Object> results = new ArrayList<>();

        List<?> list() {
            assertEquals(1, results.size());
            return (List<?>) results.get(0);
        }

        @Override
        public void success(Object result) {
            results.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            results.add(errorCode);
        }

        @Override
        public void notImplemented() {
        }
    }
}
