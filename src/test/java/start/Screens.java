package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The device's part for what the app shows, for the start runner: the activity the host starts for a
 * result is created and shown, its web page moves to a URL as the web engine would, and its result
 * goes back to the host when it finishes; the home screen binds a widget list service, shows
 * each row its factory gives and taps a row's view.
 */
final class Screens {
    private final Activity host;
    private final Consumer<Map<String, Object>> sink;
    private ShadowActivity.IntentForResult started;
    private Activity shown;
    private final List<RemoteViews> rows = new ArrayList<>();

    Screens(Activity host, Consumer<Map<String, Object>> sink) {
        this.host = host;
        this.sink = sink;
    }

    /** Shows the activity started for a result since the last step, or hands a finished one's result back. */
    void step() throws ClassNotFoundException {
        ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        // An implicit intent is resolved by the start, as Android does.
        if (next != null && next.intent.getComponent() != null) {
            started = next;
            shown = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent).setup().get();
            Dart.pass(10);
            WebView web = find(shown.getWindow().getDecorView(), WebView.class, new ArrayList<>()).stream().findFirst().orElse(null);
            sink.accept(Dart.line("shown", shown.getClass().getName(), "page", web == null ? null : shadowOf(web).getLastLoadedUrl()));
        } else if (shown != null && shown.isFinishing()) {
            sink.accept(Dart.line("finished", shown.getClass().getName(), "resultCode", shadowOf(shown).getResultCode()));
            shadowOf(host).callOnActivityResult(started.requestCode, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
            shown = null;
            Dart.pass(10);
        }
    }

    /** The shown web page goes to url: its client takes the URL over, or the page loads it. */
    void page(String url) throws ClassNotFoundException {
        WebView web = find(shown.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        Dart.pass(10);
        step();
    }

    /** Binds the widget list service for appWidgetId and prints the texts and image sizes of each row. */
    void widgetList(String service, int appWidgetId) throws Exception {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(Class.forName(service).asSubclass(RemoteViewsService.class)).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        factory.onCreate();
        factory.onDataSetChanged();
        rows.clear();
        for (int i = 0; i < factory.getCount(); i++) {
            int row = i;
            // The host asks for rows off the main thread, which stays free for the factory's image loads.
            CompletableFuture<RemoteViews> views = CompletableFuture.supplyAsync(() -> factory.getViewAt(row));
            while (!views.isDone()) {
                Dart.pass(10);
            }
            rows.add(views.get());
            View view = views.get().apply(host, new FrameLayout(host));
            List<Object> texts = new ArrayList<>();
            for (TextView text : find(view, TextView.class, new ArrayList<>())) {
                texts.add(text.getText().toString());
            }
            List<Object> images = new ArrayList<>();
            for (ImageView image : find(view, ImageView.class, new ArrayList<>())) {
                if (image.getDrawable() instanceof BitmapDrawable) {
                    images.add(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() + "x" + ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
                }
            }
            sink.accept(Dart.line("widgetRow", row, "texts", texts, "bitmaps", images));
        }
        factory.onDestroy();
    }

    /**
     * Taps the named view of a row of the last list shown: the home screen sends the list's template,
     * a broadcast to receiver, filled in with the view's fill-in intent.
     */
    void widgetTap(int row, String view, String receiver) {
        RemoteViews views = rows.get(row);
        // The home screen marks the row as a collection item and shows it in the list that holds the template.
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View item = views.apply(host.getApplicationContext(), null);
        AdapterView<?> list = new ListView(host) {{ addViewInLayout(item, 0, generateDefaultLayoutParams()); }};
        list.setTag(PendingIntent.getBroadcast(host, 0, new Intent().setClassName(host, receiver), PendingIntent.FLAG_MUTABLE));
        item.findViewById(host.getResources().getIdentifier(view, "id", host.getPackageName())).performClick();
        Dart.pass(10);
    }

    private static <T> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
