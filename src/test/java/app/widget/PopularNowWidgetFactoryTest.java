package app.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvato.horizonx.R;
import com.melvato.horizonx.widgets.PopularNowWidgetService;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class PopularNowWidgetFactoryTest {

    @Test
    public void listGivesARowWithTitleAndLogoForEachCachedItem() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        String origin = "http://127.0.0.1:" + server.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("widgets_cache", 0).edit().putString("popularNowWidgetItems", new Gson().toJson(new PopularNowWidgetItem[] {
                new PopularNowWidgetItem("News at nine", origin + "/live/news.jpg", "news", origin + "/logo/news.png", "21:00", "s-1"),
                new PopularNowWidgetItem("Match", origin + "/live/sport.jpg", "sport", origin + "/logo/sport.png", "", "s-2")})).commit();

        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(PopularNowWidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra("appWidgetId", 7));
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        for (int i = 0; i < 2; i++) {
            // The host asks for rows off the main thread; Glide hands its bitmap over on the main looper.
            int row = i;
            CompletableFuture<RemoteViews> view = CompletableFuture.supplyAsync(() -> factory.getViewAt(row));
            while (!view.isDone()) {
                Dart.pass(10);
            }
            FrameLayout parent = new FrameLayout(app);
            View shown = view.get().apply(app, parent);
            assertEquals(i == 0 ? "News at nine" : "Match", ((TextView) shown.findViewById(R.id.first_line)).getText().toString());
            assertEquals(8, ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.view_channel_logo)).getDrawable()).getBitmap().getWidth());
        }
        server.stop(0);
    }
}
