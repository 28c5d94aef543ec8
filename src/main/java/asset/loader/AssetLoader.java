package asset.loader;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import q.e.a.x.c;
import q.e.a.x.g_2;
import q.e.a.x.h_2;

/**
 * Loads one named file from the app's assets.
 */
public final class AssetLoader extends g_2 {
    public final Context context;
    public final String assetName;

    public AssetLoader(Context context, String assetName) {
        this.context = context;
        this.assetName = assetName;
    }

    @Override
    public void b() {
        InputStream stream = null;
        c assetData = null;
        // Any IOException from opening or from reading in the c constructor becomes an
        // IllegalStateException naming the asset.
        try {
            stream = this.context.getAssets().open(this.assetName);
            assetData = new c(stream);
        } catch (IOException e) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.assetName);
            sb.append(" missing from assets");
            throw new IllegalStateException(sb.toString(), e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                    // a failed close is ignored
                }
            }
        }
        h_2.f(assetData);
    }
}
