package com.ixrenix.jiyansdk.utils;

/**
 * Kind of the active network; UNKNOW when there is none or it is another kind.
 */
public enum ActiveNetworkType {
    /**
     * Only a connected network counts, so one still connecting gives UNKNOW.
     */
    WIFI, CELLULAR, UNKNOW
}
