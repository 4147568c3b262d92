package com.ixrenix.jiyansdk.utils;

/**
 * An SDK error: a numeric code as text, a message that may be shown to the user, and a detail
 * for the log.
 */
public class JiYanException extends Exception {
    private final String code;
    private final String msg;
    private final String detail;

    public JiYanException(String code, String msg, String detail) {
        // The message is "code: msg", e.g. code "2" and msg "x" give "2: x". detail stays out of
        // it and is only returned by getDetail.
        super(code + ": " + msg);
        this.code = code;
        this.msg = msg;
        this.detail = detail;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getDetail() {
        return detail;
    }
}
