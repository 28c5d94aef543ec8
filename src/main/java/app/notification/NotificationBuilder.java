/*
 * Builds the Android notifications shown for an offline asset download: in progress, completed and
 * failed. Each create method starts from createBuilder, which fixes the channel, low priority and
 * silence. It then adds a title looked up by key in NotificationStrings, an icon from the
 * ActionSpec provider, and actions whose PendingIntents come from the helpers below. Both
 * collaborators come from the Koin root scope and are resolved lazily on first use. Activity
 * intents start from the provider's intent, with an action string and a notification id extra
 * added, while the cancel action is a broadcast to NotificationReceiver.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralrevex.horizon.horizon_offline.notifications.NotificationReceiver;

import androidx.core.app.NotificationCompat;

import app.offline.OfflineConstants;

import java.util.Arrays;

import channel.bridge.ActionSpec;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import org.koin.core.component.KoinComponent;

public final class NotificationBuilder implements KoinComponent {
    public final Context context;
    /**
     * Resolved from the Koin root scope on the first getResourceProvider call, not in the
     * constructor; it supplies the small icon and the base launch intent.
     */
    public final Lazy resourceProvider;
    public final Lazy strings;

    public final ActionSpec getResourceProvider() {
        return (ActionSpec) this.resourceProvider.getValue();
    }

    public final NotificationStrings getStrings() {
        return (NotificationStrings) this.strings.getValue();
    }

    public NotificationBuilder(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
        // The root scope is read here, so Koin must be started before this object is built, even
        // though the definitions themselves are only looked up later.
        org.koin.core.scope.Scope resourceScope = getKoin().getScopeRegistry().getRootScope();
        this.resourceProvider = LazyKt.lazy(new ResourceProviderFactory(resourceScope, null, null));
        org.koin.core.scope.Scope stringsScope = getKoin().getScopeRegistry().getRootScope();
        this.strings = LazyKt.lazy(new StringsFactory(stringsScope, null, null));
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    public final Notification createProgressNotification(String assetId, String assetTitle, int progress) {
        Intrinsics.checkParameterIsNotNull(assetId, "assetId");
        Intrinsics.checkParameterIsNotNull(assetTitle, "assetTitle");
        NotificationCompat.Builder createBuilder = createBuilder();
        createBuilder.setContentTitle(getStrings().getString("DICT_OV_DOWNLOAD_TILE_DOWNLOAD_DOWNLOADING"));
        createBuilder.setContentText(assetTitle);
        // Determinate bar with a maximum of 100, so progress is read as a percentage: 42 fills 42%
        // of the bar, and the value is passed on unchecked.
        createBuilder.setProgress(100, progress, false);
        createBuilder.setAutoCancel(false);
        createBuilder.setSmallIcon(getResourceProvider().getSmallIconRes());
        addCancelAction(createBuilder, assetId);
        // 10 serves as both the notification id extra and the request code, which keeps this
        // downloads PendingIntent apart from the completed (11) and failed (12) ones.
        addViewDownloadsAction(createBuilder, 10);
        Notification notification = createBuilder.build();
        Intrinsics.checkExpressionValueIsNotNull(notification, "createDefaultNotificatio\u2026ID)\n            }.build()");
        return notification;
    }

    public final Notification createCompletedNotification(String assetId, String assetTitle) {
        Intrinsics.checkParameterIsNotNull(assetId, "assetId");
        Intrinsics.checkParameterIsNotNull(assetTitle, "assetTitle");
        NotificationCompat.Builder createBuilder = createBuilder();
        createBuilder.setContentTitle(getStrings().getString("DICT_OV_DOWNLOAD_COMPLETED"));
        createBuilder.setContentText(assetTitle);
        createBuilder.setAutoCancel(true);
        createBuilder.setSmallIcon(getResourceProvider().getSmallIconRes());
        addPlayAction(createBuilder, assetId);
        addViewDownloadsAction(createBuilder, 11);
        Notification notification = createBuilder.build();
        Intrinsics.checkExpressionValueIsNotNull(notification, "createDefaultNotificatio\u2026ID)\n            }.build()");
        return notification;
    }

    public final Notification createFailedNotification(String assetTitle) {
        Intrinsics.checkParameterIsNotNull(assetTitle, "assetTitle");
        NotificationCompat.Builder createBuilder = createBuilder();
        createBuilder.setContentTitle(getStrings().getString("DICT_OV_ASSET_DOWNLOAD_FAILED_HEADER"));
        // The localized template gets the asset title as its one argument, so a template "%s could
        // not be downloaded" with title "Movie" gives "Movie could not be downloaded"; a missing
        // key gives an empty template and so empty text.
        String format = String.format(getStrings().getString("DICT_OV_DOWNLOAD_NOTIFICATION_DOWNLOAD_FAILED_MESSAGE"), Arrays.copyOf(new Object[]{assetTitle}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
        createBuilder.setContentText(format);
        createBuilder.setAutoCancel(true);
        createBuilder.setSmallIcon(getResourceProvider().getSmallIconRes());
        // The failed notification has no action buttons; tapping its body opens the downloads page
        // with 12 as request code and id.
        createBuilder.setContentIntent(downloadsPendingIntent(this.context));
        Notification notification = createBuilder.build();
        Intrinsics.checkExpressionValueIsNotNull(notification, "createDefaultNotificatio\u2026t))\n            }.build()");
        return notification;
    }

    public final NotificationCompat.Builder createBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "OfflineNotificationChannel");
        // -1 is NotificationCompat.PRIORITY_LOW; together with setNotificationSilent, updates make
        // no sound or vibration.
        builder.setPriority(-1);
        builder.setNotificationSilent();
        return builder;
    }

    public final NotificationCompat.Builder addPlayAction(NotificationCompat.Builder builder, String assetId) {
        builder.addAction(0, getStrings().getString("DICT_OV_PLAY_ACTION"), playPendingIntent(assetId));
        Intrinsics.checkExpressionValueIsNotNull(builder, "builder.addAction(\n     \u2026yAsset(assetId)\n        )");
        return builder;
    }

    public final NotificationCompat.Builder addCancelAction(NotificationCompat.Builder builder, String assetId) {
        builder.addAction(0, getStrings().getString("DICT_OV_TOOLBAR_CANCEL_BUTTON"), cancelPendingIntent(this.context, assetId));
        Intrinsics.checkExpressionValueIsNotNull(builder, "builder.addAction(\n     \u2026ntext, assetId)\n        )");
        return builder;
    }

    public final NotificationCompat.Builder addViewDownloadsAction(NotificationCompat.Builder builder, int notificationId) {
        // The request code equals notificationId, so each notification kind gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of a matching existing one rather
        // than keeping stale values.
        builder.addAction(0, getStrings().getString("DICT_OV_VIEW_DOWNLOADS_ACTION"), PendingIntent.getActivity(this.context, notificationId, downloadsPageIntent(notificationId), PendingIntent.FLAG_UPDATE_CURRENT));
        Intrinsics.checkExpressionValueIsNotNull(builder, "builder.addAction(\n     \u2026T\n            )\n        )");
        return builder;
    }

    public final PendingIntent playPendingIntent(String assetId) {
        // Request code 1 keeps this apart from the other PendingIntents built on the same
        // launch intent.
        return PendingIntent.getActivity(this.context, 1, playAssetIntent(assetId), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final Intent playAssetIntent(String assetId) {
        Intent intent = getResourceProvider().getIntent();
        // This action tells the launch apart from the downloads page; the id extra 11 is the same
        // value the completed notification, which carries the play action, uses for its downloads
        // action.
        intent.setAction("ACTION_PLAY_ASSET");
        intent.putExtra("EXTRA_ASSET_ID", assetId);
        intent.putExtra("EXTRA_NOTIFICATION_ID", 11);
        return intent;
    }

    public final PendingIntent cancelPendingIntent(Context context, String assetId) {
        // Extras take no part in PendingIntent matching, so the request code is taken from the
        // asset id to give each asset's cancel intent its own identity.
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(OfflineConstants.INSTANCE.getDeleteAssetAction());
        intent.putExtra("EXTRA_ASSET_ID", assetId);
        // Asset id "a", for example, gives request code 97; the same id always gives the same
        // code, so a new progress update refreshes its cancel intent instead of adding another.
        return PendingIntent.getBroadcast(context, assetId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final PendingIntent downloadsPendingIntent(Context context) {
        return PendingIntent.getActivity(context, 12, downloadsPageIntent(12), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final Intent downloadsPageIntent(int notificationId) {
        Intent intent = getResourceProvider().getIntent();
        intent.setAction("ACTION_OPEN_DOWNLOAD_PAGE");
        // The opened activity receives the id of the notification that launched it, for example 10
        // from a progress notification.
        intent.putExtra("EXTRA_NOTIFICATION_ID", notificationId);
        Intrinsics.checkExpressionValueIsNotNull(intent, "appResourceProvider.laun\u2026CTION_OPEN_DOWNLOAD_PAGE)");
        return intent;
    }
}
