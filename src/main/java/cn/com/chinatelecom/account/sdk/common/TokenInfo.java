/*
 * Plain holder for the result of one token request; isValid is the only method that derives
 * anything from the fields.
 */
package cn.com.chinatelecom.account.sdk.common;

public class TokenInfo {
    private int resultCode;
    private String token;
    /**
     * Epoch milliseconds, compared against System.currentTimeMillis in isValid.
     */
    private long expireTime;
    private String sessionId;
    private String mobileNumber;
    private String authCode;
    private String message;
    private String requestId;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Valid only when the result code is 0 and more than 10 seconds remain before expiry. Example:
     * at now = 1,000,000 ms, an expireTime of 1,010,000 is invalid and 1,010,001 is valid.
     */
    public boolean isValid() {
        return resultCode == 0 && (expireTime > System.currentTimeMillis() + 10 * 1000);
    }
}
