/*
 * Supplies the list content of the popular-now widget and offers helpers that ask the provider to
 * redraw. onGetViewFactory gives each collection binding a PopularNowWidgetFactory for the widget
 * id in the intent. The Companion sends explicit broadcasts to PopularNowWidgetProvider carrying
 * its action key, which onReceive routes into restoreWidget or updateWidget for that one widget.
 */
package com.melvato.horizonx.widgets;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.PopularNowWidgetFactory;

public final class PopularNowWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(final Intent intent) {
        Context applicationContext = this.getApplicationContext();

        // 0 is used when the extra is absent; the intents built in
        // PopularNowWidgetProvider.bindViews set it.
        int widgetId = intent.getIntExtra("appWidgetId", 0);
        return new PopularNowWidgetFactory(applicationContext, widgetId);
    }

    public static final class Companion {
        public Companion() {
        }

        public final void requestRestore(final Context context, final int widgetId) {
            final Intent intent = new Intent(context, PopularNowWidgetProvider.class);
            intent.putExtra("com.melvato.horizonx.widgets.providers.KEY",
                    "com.melvato.horizonx.widgets.providers.RESTORE");
            // A single appWidgetId makes onReceive handle just this widget.
            intent.putExtra("appWidgetId", widgetId);
            context.sendBroadcast(intent);
        }

        public final void requestUpdate(final Context context,
                                        final int widgetId,
                                        final String[] imagesUris,
                                        final String[] schedulesIds,
                                        final String[] channelsIds,
                                        final String[] titles) {
            final Intent intent = new Intent(context, PopularNowWidgetProvider.class);
            intent.putExtra("com.melvato.horizonx.widgets.providers.KEY",
                    "com.melvato.horizonx.widgets.providers.UPDATE");
            // updateWidget copies these four arrays into the widget's options under the same keys.
            intent.putExtra("com.melvato.horizonx.widgets.IMAGES_URIS_ARRAY", imagesUris);
            intent.putExtra("com.melvato.horizonx.widgets.SCHEDULES_IDS_ARRAY", schedulesIds);
            intent.putExtra("com.melvato.horizonx.widgets.CHANNELS_IDS_ARRAY", channelsIds);
            intent.putExtra("com.melvato.horizonx.widgets.TITLES_ARRAY", titles);
            intent.putExtra("appWidgetId", widgetId);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Shared instance through which callers reach requestRestore and requestUpdate.
     */
    public static final PopularNowWidgetService.Companion companion = new Companion();
}
