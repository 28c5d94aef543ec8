package app.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.auth.params.ParamsParser;
import app.flow.host.FlowHost;
import app.flow.host.fragment.FlowFragment;
import app.flow.host.router.DefaultIntentRouter;
import app.flow.settings.FlowSettings;
import app.flow.web.ErrorHandler;
import app.flow.web.FlowTracker;
import app.flow.web.ValueCodec;
import app.resources.FlowLayouts;
import app.resources.R;
import app.webview.SecureJsBridge;
import app.webview.WebViewHost;
import com.ralrevex.externalbudnlemodule.inappmodule.ui.webViews.web.IAFWebView;

@RunWith(RobolectricTestRunner.class)
public class FlowFragmentTest {

    /** Plays the flow's host activity: records what the flow hands back. */
    public static class Host extends FragmentActivity implements FlowHost {
        FlowSettings settings;
        String result;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.fragment_player);
            Map<String, Object> args = new HashMap<>();
            args.put("zalneRenHost", "flow.test");
            args.put("redirectUri", "https://app.test/done");
            args.put("registrationLink", "https://flow.test/register");
            args.put("paramUsername", "user");
            args.put("paramPassword", "pass");
            args.put("paramTargetView", "target");
            settings = ParamsParser.INSTANCE.parseAuthParams(args);
        }

        @Override public void openRegistration(String username, String code) { result = "registration " + username + " " + code; }
        @Override public void openForgotUsername(String username) { result = "forgot_username " + username; }
        @Override public void openForgotPassword(String username, String code) { result = "forgot_password " + username; }
        @Override public FlowSettings getSettings() { return settings; }
        @Override public ValueCodec getCodec() { return null; }
        @Override public ErrorHandler getErrorHandler() { return (Activity a, int code, WebViewHost v) -> { }; }
        @Override public int getRequestCode() { return FlowLayouts.REQUEST_CODE; }
    }

    private Host openRegistrationPage() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        new DefaultIntentRouter(host).route(new Intent().putExtra("PAGE_TYPE", 0));
        shadowOf(host.getMainLooper()).idle();
        return host;
    }

    private static void redirect(Host host, String url) {
        FlowFragment fragment = (FlowFragment) host.getSupportFragmentManager().findFragmentById(FlowLayouts.REQUEST_CODE);
        WebView webView = ((IAFWebView) fragment.flowView).webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals("https://flow.test/register", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
    }

    @Test
    public void redirectWithUserAndActionOpensThatFlowOnTheHost() {
        Host host = openRegistrationPage();
        redirect(host, "https://app.test/done?user=anna&pass=pw1&action=registration");
        assertEquals("registration anna pw1", host.result);
    }

    @Test
    public void closeActionFinishesTheHost() {
        Host host = openRegistrationPage();
        redirect(host, "https://app.test/done?customAction=IAFHGOC002");
        assertTrue(host.isFinishing());
    }

    @Test
    public void thePagesActionsAndScreensReachTheirOwnTrackingCalls() {
        List<String> tracked = new ArrayList<>();
        SecureJsBridge bridge = new SecureJsBridge(null, null, new FlowTracker() {
            @Override public void trackFlowStart(Map<String, Object> params) { tracked.add("screen " + params.get("name")); }
            @Override public void trackFlowComplete(Map<String, Object> params) { tracked.add("action " + params.get("name")); }
            @Override public void trackFlowError(Map<String, Object> params) { tracked.add("error " + params.get("name")); }
        });
        bridge.trackAction("{\"name\":\"login\"}");
        bridge.trackScreen("{\"name\":\"register\"}");
        assertEquals(List.of("action login", "screen register"), tracked);
    }
}
