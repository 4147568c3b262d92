package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * The carrier's auth page. It registers itself while it exists so that AuthUiManager can close it.
 */
public class AuthActivity extends Activity {
    private static AuthActivity instance;

    public static synchronized AuthActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (AuthActivity.class) {
            instance = this;
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (AuthActivity.class) {
            // Cleared only if this is still the registered page, since a newer page's onCreate can
            // run before this one's onDestroy.
            if (instance == this) {
                instance = null;
            }
        }
        super.onDestroy();
    }

    public void close() {
        finish();
    }
}
