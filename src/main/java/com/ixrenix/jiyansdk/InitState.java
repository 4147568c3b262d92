package com.ixrenix.jiyansdk;

import com.ixrenix.jiyansdk.utils.JiYanException;

/**
 * Progress of AuthHelper.initJiYanSDK; exp holds the error of the last FAILED init.
 */
public enum InitState {
    UNINIT, INITING, SUCCESSED, FAILED;

    /**
     * A field on a shared enum constant, so there is one value per process and each init
     * overwrites it.
     */
    public JiYanException exp;
}
