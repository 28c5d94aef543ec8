package app.zalneren.config;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.example.in_app_flow.iaf.ZalneRenActivity;

import java.io.Serializable;

/**
 * Launches the in-app flow screens
 */
public final class ZalneRenLauncher {

    /**
     * Stateless, so one shared instance is enough.
     */
    public static final ZalneRenLauncher INSTANCE = new ZalneRenLauncher();

    /**
     * Opens the flow screen for a deep link uri
     * @param context activity that starts the flow
     * @param zalneRenParams flow parameters passed to the flow screen
     */
    public final void launchDeepLink(Activity context, String fontPath, String uri, Serializable zalneRenParams) {
        Intent intent = new Intent(context, ZalneRenActivity.class);
        intent.setData(Uri.parse(uri));
        intent.setAction(Intent.ACTION_VIEW);
        // A deep link starts with ACTION_VIEW and the link as data, and sets no PAGE_TYPE.
        intent.putExtra("HEADER_TYPEFACE_PATH", fontPath);
        startFlow(context, intent, zalneRenParams);
    }

    /**
     * Launches registration connector screen
     * @param context activity that starts the flow
     * @param zalneRenParams flow parameters passed to the flow screen
     */
    public final void launchRegistration(Activity context, String fontPath, Serializable zalneRenParams) {
        launchPage(context, 0, fontPath, zalneRenParams);
    }

    /**
     * Launches restore username connector screen
     * @param context activity that starts the flow
     * @param zalneRenParams flow parameters passed to the flow screen
     */
    public final void launchRestoreUsername(Activity context, String fontPath, Serializable zalneRenParams) {
        launchPage(context, 1, fontPath, zalneRenParams);
    }

    /**
     * Launches restore password connector screen
     * @param context activity that starts the flow
     * @param zalneRenParams flow parameters passed to the flow screen
     */
    public final void launchRestorePassword(Activity context, String fontPath, Serializable zalneRenParams) {
        launchPage(context, 2, fontPath, zalneRenParams);
    }

    /**
     * PAGE_TYPE 0, 1 and 2 are registration, restore username and restore password, and
     * ZalneRenConfig.getPageUrl maps them to URLs. Keep the two in step.
     */
    public final void launchPage(Activity context, int targetPage, String fontPath, Serializable zalneRenParams) {
        Bundle bundle = new Bundle();
        bundle.putInt("PAGE_TYPE", targetPage);
        Intent intent = new Intent(context, ZalneRenActivity.class);
        intent.putExtras(bundle);
        // fontPath is null when the asset lookup failed, and the extra then carries null.
        intent.putExtra("HEADER_TYPEFACE_PATH", fontPath);

        startFlow(context, intent, zalneRenParams);
    }

    public final void startFlow(Activity context, Intent intent, Serializable zalneRenParams) {
        // REORDER_TO_FRONT brings an existing flow activity forward instead of stacking a second
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("IN_APP_FLOW_PARAMS", zalneRenParams);
        // 301 is the request code that ZalneRenPlugin.onActivityResult matches, so change both
        // together.
        context.startActivityForResult(intent, 301);
    }
}
