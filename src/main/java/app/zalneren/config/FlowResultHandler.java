/*
 * Reports a flow error back to the launching screen by setting the result RESULT_OK with the code
 * under ERROR_CODE_KEY, which ZalneRenPlugin.onActivityResult reads, and then finishing the
 * activity.
 */
package app.zalneren.config;

import android.app.Activity;
import android.content.Intent;

import app.flow.web.ErrorHandler;
import app.webview.WebViewHost;

public final class FlowResultHandler implements ErrorHandler {

    @Override
    public void showError(Activity activity, int code, WebViewHost cycle) {
        Intent intent = new Intent();
        intent.putExtra("ERROR_CODE_KEY", code);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
