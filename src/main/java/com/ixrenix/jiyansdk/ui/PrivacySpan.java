package com.ixrenix.jiyansdk.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clause link in the agreement text: drawn in color without underline; a click goes to the
 * callback, or opens the url when there is none.
 */
public class PrivacySpan extends ClickableSpan {

    public interface ClickedCallback {
        void handler(String url);
    }

    private final String url;
    private final int color;
    private final ClickedCallback callback;

    public PrivacySpan(String url, int color, ClickedCallback callback) {
        this.url = url;
        this.color = color;
        this.callback = callback;
    }

    @Override
    public void onClick(View widget) {
        // A callback, when given, takes every click, and the url is passed on to it unopened.
        if (callback != null) {
            callback.handler(url);
        } else {
            // Without a callback, the system picks the app that handles ACTION_VIEW for the url.
            widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Replaces ClickableSpan's default link color and underline, so the clause shows in the
        // given color.
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
