package cn.com.chinatelecom.account.api;

/**
 * Request timeouts in milliseconds; a null setting or a value of 0 or less gives the default.
 */
public class CtSetting {
    private static final int DEFAULT_TIMEOUT = 5000;

    private final int connTimeout;
    private final int readTimeout;

    public CtSetting(int connTimeout, int readTimeout) {
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
    }

    public static int getConnTimeout(CtSetting setting) {
        // A null setting is allowed; LogUploader passes one. A value of 0 or -1 also gives 5000
        // ms.
        return setting == null || setting.connTimeout <= 0 ? DEFAULT_TIMEOUT : setting.connTimeout;
    }

    public static int getReadTimeout(CtSetting setting) {
        return setting == null || setting.readTimeout <= 0 ? DEFAULT_TIMEOUT : setting.readTimeout;
    }
}
