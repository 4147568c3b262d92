/*
 * Builds error strings shaped like real gateway replies, so AuthHelper can read both the same way.
 */
package cn.com.chinatelecom.account.api.cache;

import org.json.JSONObject;

/**
 * Error payloads in the form of the gateway's replies: {"result":code,"msg":msg,"data":{}}.
 */
public class ErrorFactory {

    /**
     * For example, create(80005, "x") holds result 80005, msg "x" and an empty data object.
     */
    public static String create(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", code);
            json.put("msg", msg);
            json.put("data", new JSONObject());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
