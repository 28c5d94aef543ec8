package app.cast.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import app.json.GsonProvider;
import app.model.CastSessionState;
import app.model.PlayerState;
import cast.error.CastError;
import cast.media.CastRequest;
import cast.media.ChromeCastMedia;
import cast.media.ChromeCastMediaTrack;
import cast.media.StreamType;
import channel.bridge.ActionSpec;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Reflection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContextExtKt;
import org.koin.core.definition.BeanDefinition;
import org.koin.core.definition.Kind;
import org.koin.core.definition.Options;
import org.koin.core.definition.Properties;
import org.koin.core.module.Module;
import org.koin.core.module.ModuleKt;
import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastManagerTest {

    @Test
    public void mediaLoadedOnAStartedSessionIsReportedPlayingThenPausedByTheToggle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's options provider reads the receiver app from the app's ActionSpec, which
        // the start's Koin modules give.
        GlobalContextExtKt.loadKoinModules(receiverModule());
        CastManager manager = new CastManager(context, new GsonProvider(), new NoOpCrashReporter(), new DefaultCastConfig());
        List<CastSessionState> sessionStates = new ArrayList<>();
        List<PlayerState> playerStates = new ArrayList<>();
        List<ChromeCastMedia> media = new ArrayList<>();
        manager.addSessionListener(new CastEventListener() {
            @Override
            public void onMessageEvent(CastError.CastDomainError error) {
                throw new AssertionError("session error " + error);
            }

            @Override
            public void onStatusEvent(CastSessionState state) {
                sessionStates.add(state);
            }
        });
        manager.addPlayerListener(new SessionCallback() {
            @Override
            public void onErrorOccurred(PlayerState playerState) {
                playerStates.add(playerState);
            }

            @Override
            public void onMediaStatusChanged(ChromeCastMedia chromeCastMedia) {
                media.add(chromeCastMedia);
            }

            @Override
            public void onProgress(long position, long duration) {
            }

            @Override
            public void onSessionEnded() {
            }

            @Override
            public void onTracksChanged(List<ChromeCastMediaTrack> list) {
            }
        });
        manager.registerSessionListener();

        manager.getSessionManager().startSession(new CastDevice("receiver-1", "Living room"));
        manager.loadMedia(new CastRequest.CafRequest("https://cdn.test/asset.mpd", StreamType.BUFFERED, new JSONObject("{\"asset\":\"a1\"}")), 30000L);
        manager.togglePlayPause();

        assertEquals(Arrays.asList(CastSessionState.STARTING, CastSessionState.STARTED), sessionStates);
        assertEquals(1, media.size());
        assertEquals(StreamType.BUFFERED, media.get(0).getStreamType());
        assertEquals("a1", manager.getMediaStatus().getMediaInfoCustomData().getString("asset"));
        assertEquals(4, playerStates.size());
        assertSame(PlayerState.Playing.INSTANCE, playerStates.get(1));
        assertSame(PlayerState.Paused.INSTANCE, playerStates.get(3));
    }

    private static Module receiverModule() {
        ActionSpec receiver = new ActionSpec() {
            @Override
            public String getDescription() {
                return "CC1AD845";
            }

            @Override
            public Intent getIntent() {
                return null;
            }

            @Override
            public int getIconRes() {
                return 0;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public int getPriority() {
                return 0;
            }

            @Override
            public int getRequestCode() {
                return 0;
            }

            @Override
            public String getTitle() {
                return "com.melvato.horizonx.MainActivity";
            }
        };
        Module module = new Module(false, false);
        Function2<Scope, DefinitionParameters, ActionSpec> factory = (scope, parameters) -> receiver;
        ModuleKt.addDefinition(module.getDefinitions(), new BeanDefinition<>(module.getRootScope(),
                Reflection.getOrCreateKotlinClass(ActionSpec.class), null, factory, Kind.Single,
                CollectionsKt.emptyList(), new Options(false, false, false), new Properties()));
        return module;
    }
}
