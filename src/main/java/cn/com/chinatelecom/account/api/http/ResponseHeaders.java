package cn.com.chinatelecom.account.api.http;

/**
 * What ResponseParser reads from a reply; method "0" asks for GET on the next hop.
 */
public class ResponseHeaders {
    public String reportInfo;
    public String method;
    public String header;
    /**
     * Stays null unless parseResponse is asked for cookies.
     */
    public String cookie;
}
