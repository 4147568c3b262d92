/*
 * Holds one stored row as it is read back for upload, and maps event ids to the names the server
 * receives.
 */
package com.privirix.android.data.qcsdk;

/*package private*/ class QCEventLog {
    private final static String[] mEventStrings = {"none", "register", "purchase", "income",
            "chan_login", "active", "create_role", "order", "ad_loading", "ad_play",
            "ad_callback", "role_login"};

    long id;
    String uuid;
    int event;
    String params;
    String netType;
    String simNetType;
    String simOperator;
    long eventTime;

    @Override
    public String toString() {
        String eventName = getEventString(this.event);

        return "id:" + id + " uuid:" + uuid + " evt:" + eventName + " params:" + params;
    }

    /**
     * Ids 0 to 11 index the table, so 6 gives create_role. 911 gives error, and any other id, such
     * as 12 or -1, is sent as its digits.
     */
    public static String getEventString(int event) {
        if(event >= 0 && event < mEventStrings.length) {
            return mEventStrings[event];
        } else if(QCDataAPIConst.EVT_FAILURE == event) {
            return "error";
        }
        return String.valueOf(event);
    }
}
