/*
 * Glide request listener that reports the end of a widget bitmap load, whether it succeeded or
 * failed, to an optional callback. On failure it also hides the live image view in the shared
 * RemoteViews but does not push that change, so the callback's owner decides when the views reach
 * the widget.
 */
package com.melvato.horizonx.widgets;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.melvato.horizonx.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ImageLoadListener implements RequestListener<Bitmap> {

    public final RemoteViews views;
    public final Function0<Unit> onLoaded;

    public ImageLoadListener(final RemoteViews views, final Function0<Unit> onLoaded) {
        this.views = views;
        this.onLoaded = onLoaded;
    }

    @Override
    public boolean onResourceReady(final Bitmap resource, final Object model, final Target<Bitmap> target, final DataSource dataSource, final boolean isFirstResource) {
        if (this.onLoaded != null) {
            this.onLoaded.invoke();
        }

        // Returning false lets Glide go on to hand the bitmap to the request's target, which draws
        // it.
        return false;
    }

    @Override
    public boolean onLoadFailed(final GlideException e, final Object model, final Target<Bitmap> target, final boolean isFirstResource) {
        this.views.setViewVisibility(R.id.view_live_image, android.view.View.GONE);
        if (this.onLoaded != null) {
            this.onLoaded.invoke();
        }
        // Returning true marks the failure as handled, so the target's own failure handling is
        // skipped.
        return true;
    }
}
