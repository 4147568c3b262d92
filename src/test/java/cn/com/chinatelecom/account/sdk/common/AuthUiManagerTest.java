package cn.com.chinatelecom.account.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthUiManagerTest {

    /**
     * Puts the CtAccountBlocked flag into the app's manifest meta-data. The Bundle is created
     * first because metaData is null when the manifest declares none.
     */
    private static void setBlocked(boolean blocked) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putBoolean("CtAccountBlocked", blocked);
    }

    @Test
    public void startOpensAuthPageWithAnimationsAndFinishClosesIt() {
        AuthUiManager manager = AuthUiManager.getInstance();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        manager.setPageConfig(host, new AuthPageConfig(android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.slide_in_left, android.R.anim.slide_out_right));

        // From an Activity host the page opens with the first two config values as the host's
        // pending transition: fade_in enters, fade_out exits.
        manager.startAuthActivity(host);
        ShadowActivity shadowHost = shadowOf(host);
        Intent started = shadowHost.getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(android.R.anim.fade_in, shadowHost.getPendingTransitionEnterAnimationResourceId());
        assertEquals(android.R.anim.fade_out, shadowHost.getPendingTransitionExitAnimationResourceId());

        // Robolectric does not launch the started intent itself, so the page is built from it. Its
        // setup is what registers AuthActivity.getInstance().
        ActivityController<AuthActivity> page = Robolectric.buildActivity(AuthActivity.class, started).setup();
        assertSame(page.get(), AuthActivity.getInstance());
        // Finishing uses the third config value (slide_in_left) as the page's pending enter
        // transition.
        manager.finishAuthActivity();
        assertTrue(page.get().isFinishing());
        assertEquals(android.R.anim.slide_in_left, shadowOf(page.get()).getPendingTransitionEnterAnimationResourceId());
        // Only destroying the page clears the static instance. Finishing alone leaves it set.
        page.destroy();
        assertNull(AuthActivity.getInstance());

        // from the application context the page starts its own task
        Application app = RuntimeEnvironment.getApplication();
        // An application context has no task of its own. Android requires FLAG_ACTIVITY_NEW_TASK
        // there, which the next assertion checks.
        manager.startAuthActivity(app);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void blockedKeepsPageClosedAndConfigUnchanged() {
        AuthUiManager manager = AuthUiManager.getInstance();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AuthPageConfig config = new AuthPageConfig(0, 0, 0, 0);
        // A known config is set while unblocked, so the ignored change can later be checked by
        // identity.
        manager.setPageConfig(host, config);
        setBlocked(true);
        try {
            manager.setPageConfig(host, new AuthPageConfig(android.R.anim.fade_in, 0, 0, 0));
            assertSame(config, manager.getPageConfig());
            manager.startAuthActivity(host);
            assertNull(shadowOf(host).getNextStartedActivity());
        } finally {
            setBlocked(false);
        }
    }
}
