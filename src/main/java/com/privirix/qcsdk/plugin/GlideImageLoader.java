/*
 * Loads images by URI with Glide as bitmaps for the UnicornImageLoader interface, and passes
 * success or failure back to the listener on the UI thread.
 */
package com.privirix.qcsdk.plugin;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.privirix.android.channel.util.CtxUtil;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;

public final class GlideImageLoader implements UnicornImageLoader {
    private Context mContext;

    public GlideImageLoader(Context context) {
        mContext = context;
    }

    @Override
    public void loadImage(String uri, int width, int height, final ImageLoaderListener imageLoaderListener) {
        // Uses the application context, so the request is not bound to an activity's lifecycle.
        // Width and height are not passed on, and submit() without a size loads the original
        // dimensions.
        Glide.with(mContext.getApplicationContext()).asBitmap().load(uri).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                CtxUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        imageLoaderListener.onLoadFailed(e);
                    }
                });
                // Returning false lets Glide go on with its usual failure handling after the
                // listener has been notified.
                return false;
            }
            @Override
            public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                CtxUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        imageLoaderListener.onLoadComplete(resource);
                    }
                });
                // Returning true marks the result as handled, so Glide does not also deliver it to
                // the submitted target.
                return true;
            }
        }).submit();
    }

    @Override
    public Bitmap loadImageSync(String uri, int width, int height) {
        return null;
    }
}
