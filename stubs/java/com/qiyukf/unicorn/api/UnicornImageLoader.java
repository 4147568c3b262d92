/*
 * Stand-in for the Qiyu customer-service library's UnicornImageLoader, which no registry serves
 * here: the image loader the app hands the chat library (plugin.GlideImageLoader).
 */
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

public interface UnicornImageLoader {
    Bitmap loadImageSync(String uri, int width, int height);

    void loadImage(String uri, int width, int height, ImageLoaderListener listener);
}
