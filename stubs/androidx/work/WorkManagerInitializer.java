package androidx.work;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for androidx.work's start-up initializer (work-runtime): declared in the manifest, it
 * sets up WorkManager when the application starts, so WorkManager.getInstance() works without a
 * context. It serves no data.
 */
public final class WorkManagerInitializer extends ContentProvider {
    @Override
    public boolean onCreate() {
        WorkManager.initialize(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
