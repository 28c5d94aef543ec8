package player.drm;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.drm.DrmSession;

import conviva.model.ConvivaDeviceInfo;
import conviva.model.ConvivaSettingsInfo;
import conviva.module.ConvivaModule;
import horizon.analytics.conviva.ConvivaAnalyticsTracker;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.koin.core.context.GlobalContextExtKt;
import org.robolectric.RobolectricTestRunner;

import app.di.AppModuleKt;
import channel.bridge.ErrorReporter;
import kotlin.jvm.internal.Reflection;

@RunWith(RobolectricTestRunner.class)
public class DrmSessionExceptionHandlerTest {

    @Test
    public void drmSessionErrorsAtL1RetryOnceThenFallBackToL3AndReportToConviva() {
        GlobalContextExtKt.loadKoinModules(Arrays.asList(ConvivaModule.getModule(), AppModuleKt.getModule()));
        org.koin.core.scope.Scope scope = GlobalContext.INSTANCE.get().getScopeRegistry().getRootScope();
        ConvivaAnalyticsTracker tracker = (ConvivaAnalyticsTracker) scope.get(Reflection.getOrCreateKotlinClass(ErrorReporter.class), null, null);
        tracker.startSession(new ConvivaDeviceInfo("viewer-1", "https://cdn.test/live.mpd", "LIVE", "1.0", "wifi", "", "", "", "", false, "L1", "L1"), new ConvivaSettingsInfo("key-1", "https://gateway.test"));
        DrmSessionExceptionHandler handler = (DrmSessionExceptionHandler) scope.get(Reflection.getOrCreateKotlinClass(DrmSessionExceptionHandler.class), null, null);
        DrmInfoHolder drmInfo = (DrmInfoHolder) scope.get(Reflection.getOrCreateKotlinClass(DrmInfoHolder.class), null, null);
        ExoPlaybackException drmError = ExoPlaybackException.createForSource(new DrmSession.DrmSessionException(new IllegalStateException("keys")));

        boolean first = handler.handleExoPlaybackException(drmError);
        String levelAfterFirst = drmInfo.getCurrentWideVineDeviceSecurityLevel();
        boolean second = handler.handleExoPlaybackException(drmError);
        boolean third = handler.handleExoPlaybackException(drmError);

        assertEquals(true, first);
        assertEquals("L1", levelAfterFirst);
        assertEquals(true, second);
        assertEquals("L3", drmInfo.getCurrentWideVineDeviceSecurityLevel());
        assertEquals(false, third);
        assertEquals(Arrays.asList("Widevine fallback", "Widevine fallback"), tracker.videoAnalytics.events);
    }
}
