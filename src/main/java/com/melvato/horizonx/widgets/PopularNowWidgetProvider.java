/*
 * Runs a home-screen widget that pages through a list of popular items, each with a live still
 * image. Broadcasts whose extras carry the custom action key go from onReceive through
 * handleAction into dispatchAction, which chooses update, restore, paging, or a tap that opens a
 * deep link. Other broadcasts fall through to the standard AppWidgetProvider callbacks. Item
 * arrays and the current position live in each widget's options Bundle, which is written back
 * through AppWidgetManager so later broadcasts read the same state. Images are loaded with Glide
 * into the shared RemoteViews, and a completion callback then attaches the image's click intent.
 */
package com.melvato.horizonx.widgets;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.melvato.horizonx.R;

import androidx.work.WorkManager;

import app.widget.context.WidgetContextKt;
import app.widget.NoOpKeyUpdater;
import app.widget.WidgetItemsCursor;
import app.widget.WidgetCache;
import app.widget.WidgetHelper;

import io.flutter.view.FlutterMain;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import org.koin.core.scope.Scope;

public final class PopularNowWidgetProvider extends AppWidgetProvider implements KoinComponent {

    /**
     * Shared helper that other code can use to make the widget list reload its collection data.
     */
    public static final Refresher refresher = new Refresher();

    /**
     * Layout inflated for every RemoteViews this provider builds.
     */
    public final int layoutId;

    public final Lazy dictionaryLazy;

    public PopularNowWidgetProvider() {
        this.layoutId = R.layout.popular_now_widget;
        // The root scope is fetched while the receiver is being constructed, so Koin must already
        // be started when the system creates this receiver; WidgetCache itself is resolved only on
        // the first getDictionary call.
        final Scope scope = getKoin().getScopeRegistry().getRootScope();
        this.dictionaryLazy = LazyKt.lazy(() -> scope.get(Reflection.getOrCreateKotlinClass(WidgetCache.class), null, null));
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Flutter initialization runs synchronously at the start of every broadcast, before any
        // widget handling.
        FlutterMain.startInitialization(context);
        FlutterMain.ensureInitializationComplete(context, null);

        final Bundle extras = intent.getExtras();

        // Broadcasts without the custom key, such as the system's update, enable and disable
        // broadcasts, go to AppWidgetProvider, which dispatches them to onUpdate, onEnabled and
        // onDisabled.
        if (extras == null || !extras.containsKey("com.melvato.horizonx.widgets.providers.KEY")) {
            super.onReceive(context, intent);
        } else {
            final AppWidgetManager manager = AppWidgetManager.getInstance(context);

            // A single appWidgetId takes precedence over an appWidgetIds array; with an array,
            // each widget is handled on its own with the same extras.
            if (extras.containsKey("appWidgetId")) {
                final int appWidgetId = extras.getInt("appWidgetId");
                handleAction(context, extras, manager, appWidgetId);
            } else if (extras.containsKey("appWidgetIds")) {
                final int[] appWidgetIds = extras.getIntArray("appWidgetIds");

                if (appWidgetIds != null) {
                    for (int appWidgetId : appWidgetIds) {
                        handleAction(context, extras, manager, appWidgetId);
                    }
                }
            }
        }
    }

    public final void handleAction(final Context context,
                                   final Bundle bundle,
                                   final AppWidgetManager manager,
                                   final int appWidgetId) {
        // The default is returned when the value is missing or null, so the switches in
        // dispatchAction never see null; unknown or empty actions reach their default branches.
        final String action = bundle.getString("com.melvato.horizonx.widgets.providers.KEY", "");
        // Options are read fresh from the manager for each widget; update and navigation mutate
        // this Bundle and write it back.
        final Bundle widgetOptions = manager.getAppWidgetOptions(appWidgetId);

        dispatchAction(context, manager, new ProviderParams(action, appWidgetId, bundle, widgetOptions));
    }

    @Override
    public void onAppWidgetOptionsChanged(final Context context,
                                          final AppWidgetManager manager,
                                          final int appWidgetId,
                                          final Bundle widgetOptions) {
        // After a resize, this rebinds texts, the adapter and the header click and recomputes
        // image visibility; the partial update merges these into the views the host already holds
        // instead of replacing them.
        final RemoteViews views = WidgetContextKt.getRemoteViews(context, layoutId);

        bindViews(context, views, appWidgetId, widgetOptions);
        updateVisibility(context, views, widgetOptions);

        manager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDisabled(final Context context) {
        // Called when the last instance of this widget is removed.
        WorkManager.getInstance(context).cancelUniqueWork("widgetsWorker");
    }

    @Override
    public void onEnabled(final Context context) {
        // Called when the first instance of this widget is added.
        WidgetHelper.INSTANCE.scheduleWidgetWorker(context);
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onUpdate(final Context context,
                         final AppWidgetManager appWidgetManager,
                         final int[] appWidgetIds) {
        // A separate RemoteViews is built and pushed for each id in the batch.
        for (final int appWidgetId : appWidgetIds) {
            // buildViews receives a one-element array, so each widget's views carry only that
            // widget's adapter intent and header query.
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, new int[]{appWidgetId}, appWidgetManager));
        }
    }

    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    public final WidgetCache getDictionary() {
        return (WidgetCache)dictionaryLazy.getValue();
    }

    public final void dispatchAction(final Context context,
                                     final AppWidgetManager manager,
                                     final ProviderParams params) {
        final RemoteViews remoteViews = WidgetContextKt.getRemoteViews(context, layoutId);

        // Binding is deferred until restoreWidget invokes it, and it binds into the remoteViews
        // created above.
        final Function2<Context, Integer, RemoteViews> binder = (widgetContext, appWidgetId) ->
                bindViewsAction(this, widgetContext, remoteViews, appWidgetId, params.getWidgetOptions());

        // Runs only for a tap, after the switch below.
        final Function0<Unit> launchAction = () -> {
            launchPlayerAction(this, context, params.getActionBundle(), params.getWidgetOptions());
            return Unit.INSTANCE;
        };

        // When options are present, paging persists the position and loads images. An empty
        // options Bundle leaves only taps and plain flipping.
        if (!params.getWidgetOptions().isEmpty()) {
            switch (params.getAction()) {
                case "com.melvato.horizonx.widgets.providers.TAP":
                    // A tap breaks out of the switch to reach launchAction at the end; every other
                    // case returns first.
                    break;

                case "com.melvato.horizonx.widgets.providers.PREVIOUS":
                case "com.melvato.horizonx.widgets.providers.NEXT":
                    navigateWidget(context, manager, remoteViews, params);
                    return;

                case "com.melvato.horizonx.widgets.providers.RESTORE":
                    restoreWidget(context, manager, params, binder);
                    return;

                case "com.melvato.horizonx.widgets.providers.UPDATE":
                    updateWidget(context, manager, remoteViews, params);
                    return;

                default:
                    return;
            }
        } else {
            // Without stored widget options only taps and plain flipping are handled
            switch (params.getAction()) {
                case "com.melvato.horizonx.widgets.providers.TAP":
                    break;

                case "com.melvato.horizonx.widgets.providers.PREVIOUS":
                case "com.melvato.horizonx.widgets.providers.NEXT":
                    flipView(manager, remoteViews, params);
                    return;

                default:
                    return;
            }
        }

        // Reached only for the TAP action, in either branch.
        launchAction.invoke();
    }

    public final void updateWidget(final Context context,
                                   final AppWidgetManager manager,
                                   final RemoteViews views,
                                   final ProviderParams params) {
        // The action bundle here is the broadcast's extras, for example those sent by
        // PopularNowWidgetService's requestUpdate with the four arrays.
        final WidgetItemsCursor items = new WidgetItemsCursor(params.getActionBundle());
        params.getWidgetOptions().putStringArray("com.melvato.horizonx.widgets.IMAGES_URIS_ARRAY", items.getImageUris());
        params.getWidgetOptions().putStringArray("com.melvato.horizonx.widgets.SCHEDULES_IDS_ARRAY", items.getScheduleIds());
        params.getWidgetOptions().putStringArray("com.melvato.horizonx.widgets.CHANNELS_IDS_ARRAY", items.getChannelIds());
        params.getWidgetOptions().putStringArray("com.melvato.horizonx.widgets.TITLES_ARRAY", items.getTitles());
        // Writing the options back lets later NEXT, PREVIOUS and RESTORE broadcasts, which read
        // options from the manager, see the new arrays.
        manager.updateAppWidgetOptions(params.getWidgetId(), params.getWidgetOptions());

        // This second cursor is built from the options, the Bundle that later broadcasts will
        // read, not from the broadcast extras.
        final WidgetItemsCursor current = new WidgetItemsCursor(params.getWidgetOptions());
        views.setDisplayedChild(R.id.view_widget_list, current.current());

        final Function0<Unit> updateAction = () -> {
            loadLiveImageAction(this, context, views, current, params.getWidgetOptions());
            return Unit.INSTANCE;
        };
        // The load is asynchronous, so the partial update below goes out first and AppWidgetTarget
        // pushes the views again once the bitmap arrives. Glide calls the listener before the
        // target, so the click intent set in the callback travels with that push.
        loadImage(context, views, params.getWidgetId(), current.getImageUri(), updateAction);
        updateVisibility(context, views, params.getWidgetOptions());
        manager.partiallyUpdateAppWidget(params.getWidgetId(), views);
    }

    public final void restoreWidget(final Context context,
                                    final AppWidgetManager manager,
                                    final ProviderParams params,
                                    final Function2<? super Context, ? super Integer, ? extends RemoteViews> binder) {
        // The binder sets titles, the adapter and the header click on fresh views for this widget
        // id.
        final RemoteViews views = binder.invoke(context, params.getWidgetId());
        final WidgetItemsCursor items = new WidgetItemsCursor(params.getWidgetOptions());

        // With an empty cursor nothing is bound for the image and nothing is pushed to the widget.
        if (!items.isEmpty()) {
            final Function0<Unit> bindAction = () -> {
                loadLiveImageAction(this, context, views, items, params.getWidgetOptions());
                return Unit.INSTANCE;
            };
            loadImage(context, views, params.getWidgetId(), items.getImageUri(), bindAction);
            updateVisibility(context, views, params.getWidgetOptions());
            views.setDisplayedChild(R.id.view_widget_list, items.current());
            manager.partiallyUpdateAppWidget(params.getWidgetId(), views);
        }
    }

    public final void navigateWidget(final Context context,
                                     final AppWidgetManager manager,
                                     final RemoteViews views,
                                     final ProviderParams params) {
        final WidgetItemsCursor items = new WidgetItemsCursor(params.getWidgetOptions());

        switch (params.getAction()) {
            case "com.melvato.horizonx.widgets.providers.NEXT":
                // The new index is stored under POSITION and written back before the view changes,
                // so the next broadcast starts from it.
                final int next = items.next();
                params.getWidgetOptions().putInt("com.melvato.horizonx.widgets.POSITION", next);
                manager.updateAppWidgetOptions(params.getWidgetId(), params.getWidgetOptions());
                views.setDisplayedChild(R.id.view_widget_list, next);
                break;

            case "com.melvato.horizonx.widgets.providers.PREVIOUS":
                final int prev = items.previous();
                params.getWidgetOptions().putInt("com.melvato.horizonx.widgets.POSITION", prev);
                manager.updateAppWidgetOptions(params.getWidgetId(), params.getWidgetOptions());
                views.setDisplayedChild(R.id.view_widget_list, prev);
                break;

            default:
                return;
        }

        // Rebuilt from the options after the POSITION write; its image URI is the one loaded
        // below.
        final WidgetItemsCursor current = new WidgetItemsCursor(params.getWidgetOptions());

        // The page change is pushed only inside this callback, so the widget moves once the image
        // load finishes or fails. On failure, the hidden live image set by ImageLoadListener goes
        // out in the same push.
        final Function0<Unit> navigateAction = () -> {
            manager.partiallyUpdateAppWidget(params.getWidgetId(), views);
            loadLiveImageAction(this, context, views, current, params.getWidgetOptions());
            return Unit.INSTANCE;
        };
        loadImage(context, views, params.getWidgetId(), current.getImageUri(), navigateAction);
    }

    public final RemoteViews bindViews(final Context context,
                                       final RemoteViews views,
                                       final int appWidgetId,
                                       final Bundle widgetOptions) {
        final Intent intent = new Intent(context, PopularNowWidgetService.class);
        intent.putExtra("appWidgetId", appWidgetId);
        // A per-widget data URI makes these intents differ under Intent.filterEquals, which
        // ignores extras. Without it the system could reuse one collection factory for several
        // widgets.
        intent.setData(Uri.parse(String.valueOf(appWidgetId)));

        views.setTextViewText(R.id.view_widget_title, getDictionary().getString("DICT_POPULAR_NOW_WIDGET_TITLE"));
        views.setTextViewText(R.id.view_body_message, getDictionary().getString("DICT_GENERIC_NO_DATA"));
        views.setRemoteAdapter(R.id.view_widget_list, intent);
        // android.R.id.empty is shown while the adapter has no items.
        views.setEmptyView(R.id.view_widget_list, android.R.id.empty);

        // Sets the broadcast template that the list's item clicks fill in, aimed at this provider.
        WidgetHelper.INSTANCE.setBroadcastTemplate(context, Reflection.getOrCreateKotlinClass(PopularNowWidgetProvider.class), views, R.id.view_widget_list);
        WidgetHelper.INSTANCE.setClickIntent(context,
                views,
                R.id.popular_now_widget_header,
                "/watchtv/widget?" + buildQuery("assetTitle", context, widgetOptions));

        return views;
    }

    public final RemoteViews buildViews(final Context context,
                                        final int[] appWidgetIds,
                                        final AppWidgetManager manager) {
        final RemoteViews views = WidgetContextKt.getRemoteViews(context, layoutId);

        // Every id binds into the same views object, so later ids overwrite settings made for
        // earlier ones; onUpdate passes one id at a time.
        for (final int appWidgetId : appWidgetIds) {
            final Bundle widgetOptions = manager.getAppWidgetOptions(appWidgetId);
            bindViews(context, views, appWidgetId, widgetOptions);
        }

        return views;
    }

    public final void updateVisibility(final Context context,
                                       final RemoteViews views,
                                       final Bundle bundle) {
        // The live image is shown only when the host reports enough height for it.
        views.setViewVisibility(R.id.view_live_image, computeImageVisibility(context, bundle));
    }

    public final String buildQuery(final String element,
                                   final Context context,
                                   final Bundle bundle) {
        final StringBuilder query = new StringBuilder();
        // The compact or extended size follows the same visibility rule used for the live image.
        query.append("widgetType=mostPopular")
                .append("&widgetSize=").append(computeImageVisibility(context, bundle) == 8 ? "compact" : "extended")
                .append("&widgetElement=").append(element);

        return query.toString();
    }

    public final String buildImageUrl(final Context context,
                                      final String channelId,
                                      final String title,
                                      final Bundle bundle) {
        final StringBuilder path = new StringBuilder();
        // Slashes in the title become underscores so the title stays a single path segment. For
        // example, channel "c1" and title "A/B" give "/home/linearplayer/widget/c1/A_B". A null
        // channel or title leaves an empty segment.
        path.append("/home/linearplayer/widget/")
                .append(channelId != null ? channelId : "")
                .append('/').append(title != null ? StringsKt.replace(title, "/", "_", false) : "");

        final StringBuilder uri = new StringBuilder();
        uri.append(path.toString())
                .append('?').append(buildQuery("liveStill", context, bundle));

        return uri.toString();
    }

    public final void loadLiveImage(final Context context,
                                    final RemoteViews views,
                                    final WidgetItemsCursor items,
                                    final Bundle bundle) {
        final String uri = buildImageUrl(context, items.getChannelId(), items.getTitle(), bundle);
        // The built path becomes the click target of the live image, so tapping the image opens
        // that item.
        WidgetHelper.INSTANCE.setClickIntent(context, views, R.id.view_live_image, uri);
    }

    public final int computeImageVisibility(final Context context, final Bundle bundle) {
        // getInt returns 0 when the host has not reported a maximum height.
        final int maxHeight = bundle.getInt("appWidgetMaxHeight");

        // The result is 8 (View.GONE) or 0 (View.VISIBLE). Integer.MAX_VALUE counts as compact. If
        // getExactDp yields 180, a reported 200 gives 0 and a reported 150 gives 8.
        return maxHeight == Integer.MAX_VALUE
                ? 8
                : maxHeight >= WidgetContextKt.getExactDp(context, R.dimen.widget_height) ? 0 : 8;
    }

    public final void flipView(final AppWidgetManager manager,
                               final RemoteViews views,
                               final ProviderParams params) {
        // Flipping here stores no position in the options; it only moves the list relative to what
        // the host is showing.
        final String action = params.getAction();

        switch (action) {
            case "com.melvato.horizonx.widgets.providers.PREVIOUS":
                views.showPrevious(R.id.view_widget_list);

                break;

            case "com.melvato.horizonx.widgets.providers.NEXT":
                views.showNext(R.id.view_widget_list);

                break;

            default:
                return;
        }

        manager.partiallyUpdateAppWidget(params.getWidgetId(), views);
    }

    public final void loadImage(final Context context,
                                final RemoteViews views,
                                final int widgetId,
                                final String imageUrl,
                                final Function0<Unit> onLoaded) {
        // The custom disk option defaults to DATA and is set to ALL below, alongside the request's
        // own ALL strategy.
        final Option cacheOption = Option.disk("CACHE_SUBSYSTEM_KEY", DiskCacheStrategy.DATA, new NoOpKeyUpdater());

        // The int casts drop any fractional part of the getExactDp results.
        final int width = (int)WidgetContextKt.getExactDp(context, R.dimen.widget_width);
        final int height = (int)WidgetContextKt.getExactDp(context, R.dimen.widget_live_image_height);

        // Using the application context means the request is not tied to any activity or fragment
        // lifecycle.
        final RequestBuilder bitmapTarget = (RequestBuilder)Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(imageUrl)
                .override(width, height);

        final BaseRequestOptions<RequestOptions> options = new RequestOptions();
        final DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.ALL;

        ((RequestBuilder)bitmapTarget.apply(options.diskCacheStrategy(diskCacheStrategy).set(cacheOption, diskCacheStrategy))
                .skipMemoryCache(true))
                .listener(new ImageLoadListener(views, onLoaded))
                .into(new AppWidgetTarget(context, R.id.view_live_image, views, widgetId));
    }

    /**
     * Static forwarders that the lambdas in dispatchAction, updateWidget, restoreWidget and
     * navigateWidget call.
     */
    public static final void launchPlayerAction(final PopularNowWidgetProvider receiver, final Context p1, final Bundle p2, final Bundle p3) {
        receiver.launchPlayer(p1, p2, p3);
    }

    public static final void loadLiveImageAction(final PopularNowWidgetProvider receiver, final Context p1, final RemoteViews p2, final WidgetItemsCursor p3, final Bundle p4) {
        receiver.loadLiveImage(p1, p2, p3, p4);
    }

    public static final RemoteViews bindViewsAction(final PopularNowWidgetProvider receiver, final Context p1, final RemoteViews p2, final int p3, final Bundle p4) {
        receiver.bindViews(p1, p2, p3, p4);
        // Returns the same views instance it was given, now bound.
        return p2;
    }

    public final void launchPlayer(final Context context, final Bundle bundle, final Bundle bundle2) {
        // The action bundle supplies the tapped item's channel and title, and the options supply
        // the size; the result is the same path used for the live image click.
        String channelTitle = this.buildImageUrl(context, bundle.getString("com.melvato.horizonx.widgets.CHANNEL_ID"), bundle.getString("com.melvato.horizonx.widgets.TITLE"), bundle2);
        Intent director = WidgetHelper.INSTANCE.buildDeepLinkIntent(channelTitle);
        // NEW_TASK is required because a broadcast receiver's context has no activity task to
        // start into.
        director.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(director);
    }

    public static final class Refresher {

        public Refresher() {
        }

        public final void notifyDataChanged(Context context, int... appWidgetIds) {
            AppWidgetManager instance = AppWidgetManager.getInstance(context);
            // Asks hosts to fetch view_widget_list data again for the given ids from their
            // collection factories.
            instance.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.view_widget_list);
        }
    }

    /**
     * Bundles one broadcast's routing data. widgetOptions is the manager's Bundle itself, so the
     * handlers' puts write into it before it is stored.
     */
    public static final class ProviderParams {
        public final String action;
        public final Bundle actionBundle;
        public final int widgetId;
        public final Bundle widgetOptions;

        public ProviderParams(String action, int widgetId, Bundle actionBundle, Bundle widgetOptions) {
            this.action = action;
            this.widgetId = widgetId;
            this.actionBundle = actionBundle;
            this.widgetOptions = widgetOptions;
        }

        public final String getAction() {
            return this.action;
        }

        public final Bundle getActionBundle() {
            return this.actionBundle;
        }

        public final int getWidgetId() {
            return this.widgetId;
        }

        public final Bundle getWidgetOptions() {
            return this.widgetOptions;
        }
    }
}
