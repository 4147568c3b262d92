/*
 * Shows a purchase screen for the JSON string in the "params" extra, lets the user pick one of
 * three radio options and hands the parameters to QCAccountManager.pay. onCreate keeps the
 * parameters only when all six required keys exist. Otherwise mPayParams stays null, and doLayout,
 * the back button and the pay button each branch on that. The pcredit option goes through the
 * "alipay" channel with an added "alipay_method" key. Paying finishes this screen and all tracked
 * activities, and backing out finishes this one and reports to the platform callback.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends QCBaseActivity {
    private static final String TAG = "PayActivity";
    private RadioGroup payMethodGroup = null;
    /* 支付参数 */
    private JSONObject mPayParams;
    /**
     * Each key is checked even after one is missing, so every absent key gets its own warning
     * before onCreate gives up.
     */
    private final String[] necessaryParams = {
            "account", "roleId", "productId",
            "productDesc", "gameOrderId", "price"
    };


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qc_activity_purchase);
        payMethodGroup = findViewById(R.id.group_methods);
        ActivityUtil.addActivity(this);
        /* 解析参数 */
        Intent intent = getIntent();
        String params = intent.getStringExtra("params");
        // Any parse or put failure is caught and printed, leaving mPayParams null and the layout
        // unfilled.
        try {
            JSONObject json = new JSONObject(params);
            boolean success = true;
            for (int i = 0; i < necessaryParams.length; ++i) {
                String key = necessaryParams[i];
                if (!json.has(key)) {
                    Log.w(TAG, "缺少支付参数：" + key);
                    success = false;
                }
            }
            Log.d(TAG, "onCreate: " + params);
            if (!success) {
                return;
            }
            mPayParams = json;
            // Callers may leave out gameId; it is then taken from the kGameId property.
            if (!mPayParams.has("gameId")) {
                mPayParams.put("gameId", PropertiesUtil.getPropertyValue("kGameId"));
            }
            doLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the group again because setContentView replaces the views. The price string is shown
     * as given. getString cannot fail for price or productDesc, which onCreate requires, but any
     * JSONException is caught and ends the fill early.
     */
    private void doLayout() {
        try {
            payMethodGroup = findViewById(R.id.group_methods);
            if (mPayParams == null) return;
            /* 支付价格 */
            String price = mPayParams.getString("price");
            TextView priceTextView = findViewById(R.id.price);
            priceTextView.setText(price);
            // A currency code that is not a valid ISO 4217 code makes Currency.getInstance throw
            // IllegalArgumentException; the symbol is then left as the layout has it.
            String currencyCode = mPayParams.optString("currency", "CNY");
            TextView currencySymbolTextView = findViewById(R.id.currency_symbol);
            try {
                currencySymbolTextView.setText(Currency.getInstance(currencyCode).getSymbol());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            /* 商品名称 */
            String productDesc = mPayParams.getString("productDesc");
            TextView title = findViewById(R.id.title);
            title.setText(productDesc);

            /* 提示 */
            TextView payDescAlipay = findViewById(R.id.pay_desc_alipay);
            TextView payDescWechat = findViewById(R.id.pay_desc_wechat);
            TextView payDescPcredit = findViewById(R.id.pay_desc_pcredit);
            Intent it = getIntent();
            String alipayHint = it.getStringExtra("alipayHint");
            String wechatHint = it.getStringExtra("wechatHint");
            String pcreditHint = it.getStringExtra("pcreditHint");
            // Each of the three hints is hidden when its extra is missing or empty, and shown with
            // its text otherwise.
            if (TextUtils.isEmpty(alipayHint)) {
                payDescAlipay.setVisibility(View.GONE);
            } else {
                payDescAlipay.setVisibility(View.VISIBLE);
                payDescAlipay.setText(alipayHint);
            }

            if (TextUtils.isEmpty(wechatHint)) {
                payDescWechat.setVisibility(View.GONE);
            } else {
                payDescWechat.setVisibility(View.VISIBLE);
                payDescWechat.setText(wechatHint);
            }

            if (TextUtils.isEmpty(pcreditHint)) {
                payDescPcredit.setVisibility(View.GONE);
            } else {
                payDescPcredit.setVisibility(View.VISIBLE);
                payDescPcredit.setText(pcreditHint);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The price, title and hints are rebuilt from mPayParams. If the parameters were invalid,
        // mPayParams is null and doLayout only finds the method group again.
        setContentView(R.layout.qc_activity_purchase);
        doLayout();
    }

    /**
     * Finishes first, then reports status "2" with an empty channel, the caller's extra (empty if
     * absent) and productId. With null parameters an empty JSON object is sent instead.
     */
    @Override public void onClickBackButton(View view) {
        ActivityUtil.finishBaseActivity(this);
        JSONObject retInfo = new JSONObject();
        try {
            if (mPayParams != null) {
                retInfo.put("status", "2");
                retInfo.put("channel", "");
                retInfo.put("extra", mPayParams.optString("extra", ""));
                retInfo.put("productId", mPayParams.getString("productId"));
            }
            QCPlatformEx.getInstance().callback(
                    4,
                    -1,
                    retInfo.toString()
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With null parameters, a localized error is shown and nothing is paid or finished. Otherwise
     * the checked radio id picks the channel.
     */
    public void onClickPayButton(@SuppressWarnings("unused") View view) {
        /* 构建支付对象 */
        if (mPayParams == null) {
            String msg = CtxUtil.getLocalizedString(R.string.qc_pay_param_error);
            Log.e(TAG, "支付参数异常");
            QCSdkToolkit.showMessage(msg);
            return;
        }
        // Cleared first so that the key is present only when pcredit is the chosen option.
        mPayParams.remove("alipay_method");   // 选择支付方式
        int id = payMethodGroup.getCheckedRadioButtonId();
        if (id == R.id.pay_radio_alipay) {
            QCAccountManager.getInstance().pay("alipay", mPayParams);
        } else if (id == R.id.pay_radio_wechat) {
            QCAccountManager.getInstance().pay("wechat", mPayParams);
        } else if (id == R.id.pay_radio_pcredit) {
            try {
                mPayParams.put("alipay_method", "pcredit");
                QCAccountManager.getInstance().pay("alipay", mPayParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ActivityUtil.finishBaseActivity(this);
        ActivityUtil.finishAllActivities();
    }

    /**
     * Row click handlers; each checks its matching radio, and the group's single-choice rule
     * unchecks the others.
     */
    public void onClickAlipayRadio(@SuppressWarnings("unused") View view) {
        payMethodGroup.check(R.id.pay_radio_alipay);
    }

    public void onClickWechatRadio(@SuppressWarnings("unused") View view) {
        payMethodGroup.check(R.id.pay_radio_wechat);
    }

    public void onClickPcreditRadio(@SuppressWarnings("unused") View view) {
        payMethodGroup.check(R.id.pay_radio_pcredit);
    }
}
