package app.flow.host.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.flow.res.IdResources;
import app.flow.res.LayoutResources;
import app.flow.callback.ResultListener;
import app.flow.host.FlowHost;
import app.webview.BaseWebViewClient;
import app.webview.WebViewClientFactory;
import app.webview.WebViewHost;
import app.common.inapp.core.config.WebViewConfig;
import app.flow.result.ActionResult;
import app.flow.result.FlowResult;
import app.flow.result.RedirectResult;
import app.flow.settings.FlowSettings;
import app.flow.web.ActionHandler;
import app.flow.web.ErrorHandler;
import app.flow.web.FlowKeyStore;

/**
 * A Fragment that renders an in-app flow page inside a WebView.
 *
 * <p>Displays flow content, intercepts navigation events,
 * persists session keys, handles errors, and responds
 * to navigation actions and URL-based triggers.
 */
public class FlowFragment extends Fragment
        implements BackHandler, ResultListener<FlowResult>, ActionHandler, FlowKeyStore {

    public FlowHost host;
    public WebViewHost flowView;
    public ErrorHandler errorHandler;

    public FlowFragment() {
    }

    public static Fragment newInstance(@NonNull String url) {
        Bundle bundle = new Bundle();
        Fragment fragment = new FlowFragment();
        bundle.putString("FLOW_URL", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns the stored flow key from SharedPreferences.
     * <p>
     * Reads {@code "IN_APP_FLOW_KEY"} from the {@code "IAF_PREF"} preferences.
     * The stored value is decoded using {@link FlowHost#getCodec()} before being returned.
     *
     * @return The decoded flow key.
     */
    @Override
    @Nullable
    public String getStoredKey() {
        SharedPreferences pref = requireContext()
                .getSharedPreferences("IAF_PREF", Context.MODE_PRIVATE);
        String encodedKey = pref.getString("IN_APP_FLOW_KEY", "");
        return host.getCodec().decode(encodedKey);
    }

    /**
     * Stores the given flow key into SharedPreferences.
     * <p>
     * The key is first encoded using {@link FlowHost#getCodec()} before being saved
     * under {@code "IN_APP_FLOW_KEY"}.
     *
     * @param key The flow key to store. Cannot be null.
     */
    @Override
    public void storeKey(@NonNull String key) {
        SharedPreferences pref = requireContext()
                .getSharedPreferences("IAF_PREF", Context.MODE_PRIVATE);

        String encodedKey = host.getCodec().encode(key);
        pref.edit()
            .putString("IN_APP_FLOW_KEY", encodedKey)
            .apply();
    }

    @Override
    public void onError(int flowError, CharSequence str, WebViewHost webView) {
        errorHandler.showError(getActivity(), flowError, webView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        /*
         * Inflate the Flow and gather required settings to handle
         * the results from the inner flow.
         * */
        View flow = inflater.inflate(LayoutResources.flowLayout, container, false);
        String url = getArguments().getString("FLOW_URL");
        FlowSettings settings = (host = (FlowHost) getActivity()).getSettings();
        errorHandler = host.getErrorHandler();

        flowView = flow.findViewById(IdResources.flowViewId);
        BaseWebViewClient client = WebViewClientFactory.create(
                settings.getQueryKeys(),
                this,
                this,
                1);

        if (client != null) {
            flowView.bind(client, settings.getQueryKeys(), this);
            flowView.navigateTo(url);
        }
        return flow;
    }

    /**
     * Clears the stored flow key from SharedPreferences.
     * <p>
     * Retrieves the {@code "IAF_PREF"} preference file
     * and removes all keys using {@link SharedPreferences.Editor#clear()}.
     */
    @Override
    public void clear() {
        requireContext()
                .getSharedPreferences("IAF_PREF", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    /**
     * Handles a result without an action: opens the registration
     * when a value is present, otherwise the forgot-username flow.
     *
     * @param name the username
     * @param value the value passed along with the username
     */
    public final void handleFlowWithoutAction(String name, String value) {
        if (value != null) {
            host.openRegistration(name, value);
        } else {
            host.openForgotUsername(name);
        }
    }

    /**
     * @param name the name of the username, typically not null
     * @param value the value passed along with the username
     * @param action the action to be performed for the given username
     */
    public final void handleFlowAction(String name, String value, String action) {
        switch(action) {
            case "registration":
                host.openRegistration(name, value);
                break;
            case "forgot_username":
                host.openForgotUsername(name);
                break;
            case "forgot_password":
                host.openForgotPassword(name, value);
                break;
            default:
                host.finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (!flowView.isActive()) {
            getActivity()
                    .finish();
        }
    }

    @Override
    public void onResult(FlowResult flowResult) {
        // A redirect carries the flow's error code, which the error handler hands back to the app
        if (flowResult instanceof RedirectResult) {
            onError(Integer.parseInt(((RedirectResult) flowResult).getCode()), null, flowView);
        } else {
            onResult((ActionResult) flowResult);
        }
    }

    public void onResult(ActionResult result) {
        /* The `name` contains the `username` */
        String name = result.getName();
        String value = result.getValue();
        String action = result.getAction();

        if (action != null) {
            handleFlowAction(name, value, action);
        } else {
            handleFlowWithoutAction(name, value);
        }
    }

    @Override
    public void handleUrlAction(@NonNull String actionId,
                                @NonNull Uri uri,
                                @NonNull WebView view,
                                @NonNull WebViewConfig queryKeys) {
        if (actionId.equals("IAFHGOC002")) {
            host.finish();
        }
    }
}
