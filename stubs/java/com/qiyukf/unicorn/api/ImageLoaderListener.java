/*
 * Stand-in for the Qiyu customer-service library's ImageLoaderListener, which no registry
 * serves here: how an UnicornImageLoader hands back a loaded image or its failure.
 */
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

public interface ImageLoaderListener {
    void onLoadComplete(Bitmap bitmap);

    void onLoadFailed(Throwable e);
}
