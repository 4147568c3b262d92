/*
 * Receives the WeChat SDK's payment result, turns its code into a toast and a status string, and
 * passes that status to WechatDelegate as JSON before closing. The SDK's intent arrives in
 * onCreate, or in onNewIntent when the activity is reused, and handleIntent calls back into onReq
 * or onResp. onResp maps ERR_OK to status "1", ERR_USER_CANCEL to "2" and every other code to "0".
 */
package com.privirix.qcsdk.plugin.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.plugin.wechat.WechatDelegate;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXPayEntryActivity";
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The api object is created only here and reused by onNewIntent, so onNewIntent relies on
        // onCreate having run first.
        api = WXAPIFactory.createWXAPI(this, null);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent before the SDK parses it.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "onReq.");
    }

    @Override
    public void onResp(BaseResp resp) {
        String report = "";
        // "0" is kept for every error code other than success and user cancel.
        String status = "0";

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                report = getString(R.string.qc_errcode_pay_ok);
                status = "1";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                report = getString(R.string.qc_errcode_pay_cancel);
                status = "2";
                break;
            default:
                // Example: errCode -1 with errStr "x" gives the failure text followed by "(-1) x";
                // an empty errStr adds nothing after the parenthesis.
                report = getString(R.string.qc_errcode_pay_fail) + "(" + resp.errCode + ")";
                if (!TextUtils.isEmpty(resp.errStr)) {
                    report += " " + resp.errStr;
                }
                break;
        }

        Log.d(TAG, "onResp: ok = " + status + ", errCode = " + resp.errCode + ", errStr = " + resp.errStr);
        Toast.makeText(this, report, Toast.LENGTH_LONG).show();

        try {
            JSONObject json = new JSONObject();
            json.put("status", status);
            WechatDelegate.getInstance().onPayResult(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // finish runs after the try block, so the activity closes even when building or delivering
        // the JSON throws.
        finish();
    }
}
