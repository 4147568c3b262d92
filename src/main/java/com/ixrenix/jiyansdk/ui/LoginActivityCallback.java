package com.ixrenix.jiyansdk.ui;

import com.ixrenix.jiyansdk.utils.JiYanException;

/**
 * What the one-click page tells its host (set through AuthHelper.startLoginActivity).
 */
public interface LoginActivityCallback {
    void aExceptionOccurred(JiYanException e);

    /**
     * Receives the token of a completed one-click login.
     */
    void oneClickLoginCompletion(String token);

    /**
     * Both buttons only notify the host, which decides what follows.
     */
    void clickedSwitchAccountButton();

    void clickedCloseButton();
}
