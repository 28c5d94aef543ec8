/*
 * Static helpers for app widgets. They schedule a periodic background refresh and wire widget
 * views either to deep links or to broadcasts sent to a widget provider.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.melvato.horizonx.widgets.CoroutineWidgetWorker;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

/**
 * Helper for widgets
 */
public final class WidgetHelper {
    public static final WidgetHelper INSTANCE = new WidgetHelper();

    public final void scheduleWidgetWorker(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The period is 30 minutes, passed as 1,800,000 milliseconds.
        WorkRequest request = new PeriodicWorkRequest.Builder(CoroutineWidgetWorker.class, TimeUnit.MINUTES
                .toMillis(30L), TimeUnit.MILLISECONDS).build();
        Intrinsics.checkNotNullExpressionValue(request, "PeriodicWorkRequestBuild\u2026NDS\n            ).build()");
        PeriodicWorkRequest periodicWork = (PeriodicWorkRequest)request;
        // The unique name combined with KEEP means repeated calls leave an already scheduled
        // worker, and its timing, untouched instead of adding a second one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("widgetsWorker",
                ExistingPeriodicWorkPolicy.KEEP, periodicWork);
    }

    public final Intent buildDeepLinkIntent(String uriPath) {
        Intrinsics.checkNotNullParameter(uriPath, "uriPath");
        String uri = "exampleapp://" + uriPath;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    public final void setBroadcastTemplate(Context context, KClass<? extends AppWidgetProvider> clazz, RemoteViews remoteViews, int viewId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(remoteViews, "remoteViews");
        // Sets the template that collection items fill in. The view id doubles as the request
        // code, so different views get separate broadcast PendingIntents. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing match.
        remoteViews.setPendingIntentTemplate(viewId,
                PendingIntent.getBroadcast(context, viewId, new
                        Intent(context, JvmClassMappingKt.getJavaClass(clazz)), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public final void setClickIntent(Context context, RemoteViews remoteViews, int btnId, String uriPath) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(remoteViews, "remoteViews");
        Intrinsics.checkNotNullParameter(uriPath, "uriPath");
        // Casting the millisecond clock to int keeps its low 32 bits. Calls made in different
        // milliseconds therefore get different request codes and distinct PendingIntents.
        remoteViews.setOnClickPendingIntent(btnId, PendingIntent
                .getActivity(context, (int)System.currentTimeMillis(),
                        this.buildDeepLinkIntent(uriPath), PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
