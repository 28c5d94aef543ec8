package app.zalneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.flow.host.fragment.FlowFragment;
import app.resources.FlowLayouts;
import app.zalneren.plugin.ZalneRenPlugin;
import com.example.in_app_flow.iaf.ZalneRenActivity;
import com.ralrevex.externalbudnlemodule.inappmodule.ui.webViews.web.IAFWebView;

import io.flutter.embedding.android.FlutterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class ZalneRenPluginTest {
    private FlutterActivity app;
    private Dart dart;
    private final List<Map<String, Object>> lines = new ArrayList<>();
    private final Map<String, Object> settings = new HashMap<>();

    @Before
    public void attachPlugin() {
        app = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        app.getFlutterEngine().getPlugins().add(new ZalneRenPlugin());
        dart = new Dart(app.getFlutterEngine(), lines::add);
        settings.put("zalneRenHost", "flow.test");
        settings.put("redirectUri", "https://app.test/done");
        settings.put("restorePasswordLink", "https://flow.test/password");
        settings.put("paramRedirectUri", "target_url");
        settings.put("paramError", "error");
        settings.put("verificationReceivedUri", "https://flow.test/verified");
        settings.put("verificationFinalUri", "https://flow.test/final?step=2");
    }

    /** Starts the flow activity the plug-in asked for, as Android would, and returns its web view. */
    private ShadowActivity.IntentForResult startFlow(ZalneRenActivity[] flow) {
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        flow[0] = Robolectric.buildActivity(ZalneRenActivity.class, started.intent).setup().get();
        shadowOf(flow[0].getMainLooper()).idle();
        return started;
    }

    private static WebView webView(ZalneRenActivity flow) {
        FlowFragment fragment = (FlowFragment) flow.getSupportFragmentManager().findFragmentById(FlowLayouts.REQUEST_CODE);
        return ((IAFWebView) fragment.flowView).webView;
    }

    @Test
    public void errorRedirectOnThePasswordPageReachesDartAsTheErrorEvent() {
        dart.listen("horizon_in_app_flow/error", null);
        dart.call("horizon_in_app_flow", "restorePassword", settings);
        ZalneRenActivity[] flow = new ZalneRenActivity[1];
        ShadowActivity.IntentForResult started = startFlow(flow);
        WebView web = webView(flow[0]);
        assertEquals("https://flow.test/password", shadowOf(web).getLastLoadedUrl());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.test/done?error=5"));
        assertTrue(flow[0].isFinishing());
        shadowOf(app).receiveResult(started.intent, shadowOf(flow[0]).getResultCode(), shadowOf(flow[0]).getResultIntent());
        Dart.pass(10);
        assertEquals(5, lines.get(lines.size() - 1).get("value"));
    }

    @Test
    public void deepLinkOpensItsTargetPage() {
        assertEquals("https://flow.test/verify", pageOpenedFor("upctvpl://flow?target_url=https%3A%2F%2Fflow.test%2Fverify"));
    }

    @Test
    public void verificationLinkWithoutAQueryOpensTheFinalPage() {
        assertEquals("https://flow.test/final?step=2", pageOpenedFor("upctvpl://flow?target_url=https%3A%2F%2Fflow.test%2Fverified"));
    }

    /** Hands Dart's deep link to the plug-in and answers the page the started flow loads. */
    private String pageOpenedFor(String deepLink) {
        Map<String, Object> args = new HashMap<>(settings);
        args.put("deepLinkKey", deepLink);
        dart.call("horizon_in_app_flow", "handleUrl", args);
        ZalneRenActivity[] flow = new ZalneRenActivity[1];
        startFlow(flow);
        return shadowOf(webView(flow[0])).getLastLoadedUrl();
    }
}
