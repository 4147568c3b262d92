package cn.com.chinatelecom.account.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.com.chinatelecom.account.api.ApiConfig;
import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

/**
 * Holds the auth page and view configuration in static fields, so every caller of getInstance sees
 * the same values. It also opens and closes AuthActivity with the page's animations. The page
 * config must be set first: both startAuthActivity and finishAuthActivity read its animation flags
 * without a null check, so they throw if it was never set or was cleared.
 */
public class AuthUiManager {
    private static volatile AuthUiManager instance;
    private static AuthPageConfig pageConfig;
    private static AuthViewConfig viewConfig;

    /**
     * Double-checked locking; the volatile field keeps other threads from seeing a half-built
     * instance.
     */
    public static AuthUiManager getInstance() {
        if (instance == null) {
            synchronized (AuthUiManager.class) {
                if (instance == null) {
                    instance = new AuthUiManager();
                }
            }
        }
        return instance;
    }

    /**
     * Ignored while ApiConfig.isBlocked is true for the context; setViewConfig has no such check.
     */
    public void setPageConfig(Context context, AuthPageConfig pageConfig) {
        synchronized (AuthUiManager.class) {
            if (!ApiConfig.isBlocked(context)) {
                AuthUiManager.pageConfig = pageConfig;
            }
        }
    }

    /**
     * Takes both the instance monitor and the class monitor; the class lock is the one shared with
     * the setters and clearPageConfig.
     */
    public synchronized AuthPageConfig getPageConfig() {
        synchronized (AuthUiManager.class) {
            return pageConfig;
        }
    }

    public void setViewConfig(Context context, AuthViewConfig viewConfig) {
        synchronized (AuthUiManager.class) {
            AuthUiManager.viewConfig = viewConfig;
        }
    }

    public synchronized AuthViewConfig getViewConfig() {
        synchronized (AuthUiManager.class) {
            return viewConfig;
        }
    }

    /**
     * Does nothing while the context is blocked.
     */
    public void startAuthActivity(Context context) {
        if (!ApiConfig.isBlocked(context)) {
            Intent intent = new Intent();
            // The page is named by class-name string inside the calling app's own package.
            intent.setClassName(context.getPackageName(), "cn.com.chinatelecom.account.sdk.ui.AuthActivity");
            // Outside an Activity there is no task to join, so the page starts one.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);

            // Overriding the transition needs an Activity, so a non-Activity context gets the
            // default animation.
            if (pageConfig.isStartAnimEnabled() && context instanceof Activity) {
                ((Activity) context).overridePendingTransition(pageConfig.getStartEnterAnim(), pageConfig.getStartExitAnim());
            }
        }
    }

    /**
     * Does nothing when no AuthActivity instance is held.
     */
    public void finishAuthActivity() {
        AuthActivity activity = AuthActivity.getInstance();
        if (activity != null) {
            activity.close();
            if (pageConfig.isFinishAnimEnabled()) {
                activity.overridePendingTransition(pageConfig.getFinishEnterAnim(), pageConfig.getFinishExitAnim());
            }
        }

    }

    public static synchronized void clearPageConfig() {
        pageConfig = null;
    }
}
