package app.asset.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AssetParamsBuilderTest {

    @Test
    public void dashCopiesKeepQualitiesAndFlagsAndTakeTheNewObserverOrDestination() throws Exception {
        CommonUtil.initialize(RuntimeEnvironment.getApplication());
        AssetParams params = new MPDAssetBuilder().setAssetId("a1").setUrl(new URL("http://127.0.0.1/a1.mpd"))
                .setPriority(2000000).setBitrate(128000).setDeferred(true).setCacheable(true).setCategory("list1").build();
        ISegmentedAssetFromParserObserver observer = new ISegmentedAssetFromParserObserver() {
            public void complete(ISegmentedAsset asset, int reason, boolean queued) { }
        };

        AssetParams observed = AssetParamsBuilder.withObservers(params, observer, null);
        assertSame(observer, observed.parserObserver);
        assertEquals(2000000, observed.getPriority());
        assertEquals(128000, observed.getBitrate());
        assertTrue(observed.isDeferred() && observed.isCacheable());
        assertFalse(observed.isPrefetch());
        assertEquals("list1", observed.getCategory());

        AssetParams moved = AssetParamsBuilder.withDestinationPath(params, "list2");
        assertEquals("list2", moved.getCategory());
        assertTrue(moved.isPrefetch());
        assertEquals(2000000, moved.getPriority());

        AssetParams hss = new HSSAssetBuilder().setAssetId("a2").build();
        assertSame(hss, AssetParamsBuilder.withObservers(hss, observer, null));
    }
}
