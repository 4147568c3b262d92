package cn.com.chinatelecom.account.api.http;

/**
 * One request's outcome: code stays -1 unless the reply arrived (0); data is the reply or an
 * ErrorFactory payload.
 */
public class HttpResult {
    /**
     * AuthHelper treats any code other than 0 as a failure, even when data parses.
     */
    public int code = -1;
    public String data;
    public String header;
    public String cookie;
    public boolean ipRequestFailed;
}
