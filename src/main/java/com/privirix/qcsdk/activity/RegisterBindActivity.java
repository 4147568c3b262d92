/*
 * Runs a screen where the current account registers a numeric account with a security code and a
 * password, then binds it. Each layout build re-inflates the views and reattaches one shared text
 * watcher, so the submit button is enabled only while all four inputs are filled and the protocol
 * box is checked. Requesting a code first asks the server whether the account exists: an existing
 * account is steered to BindAccountActivity, and a new one gets a code request and a countdown.
 * Submitting validates the inputs locally and hands a register task to MsgDispatcher, while
 * backing out may force a choice between binding and logging out.
 */
package com.privirix.qcsdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.CountdownButton;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.plugin.QCLoginDelegate;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskRegisterAccount;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterBindActivity extends QCBaseActivity {
    private static final String TAG = RegisterBindActivity.class.getSimpleName();

    private EditText inputAccount = null;
    private EditText inputSecurityCode = null;
    private EditText inputPassword = null;
    private EditText inputPasswordVerify = null;
    /**
     * Created once with the activity; doLayout only swaps its mButton, so the object and any state
     * it holds outlive a layout rebuild.
     */
    private CountdownButton btnReqCode = new CountdownButton();
    private CheckBox checkboxProtocol = null;
    private Button btnSubmit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doLayout();
        // Paired with removeActivity in onDestroy, so the activity is registered with ActivityUtil
        // for exactly its lifetime.
        ActivityUtil.addActivity(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is rebuilt here, so every field is rebound to the newly inflated views and
        // the watchers are attached again.
        doLayout();
    }

    private void doLayout() {
        setContentView(R.layout.qc_activity_register_bind);

        inputAccount = findViewById(R.id.input_account);
        inputSecurityCode = findViewById(R.id.input_security_code);
        inputPassword = findViewById(R.id.input_password);
        inputPasswordVerify = findViewById(R.id.input_password_verify);
        btnReqCode.mButton = findViewById(R.id.btn_request_security_code);
        btnSubmit = findViewById(R.id.btn_submit);
        checkboxProtocol = findViewById(R.id.check_box_protocol);

        // One watcher serves all four inputs, and only afterTextChanged acts, re-running the
        // enable rule after each edit.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        };

        inputAccount.addTextChangedListener(watcher);
        inputSecurityCode.addTextChangedListener(watcher);
        inputPassword.addTextChangedListener(watcher);
        inputPasswordVerify.addTextChangedListener(watcher);

        // Sets the button state before any typing, so a fresh layout with any empty input starts
        // with submit disabled.
        updateSubmitButton();
    }

    private void updateSubmitButton() {
        // Enabled only when account, code, password and confirmation are all non-empty and the
        // protocol box is checked; content is not validated here.
        boolean bEnable = (!TextUtils.isEmpty(inputAccount.getText()) &&
                !TextUtils.isEmpty(inputSecurityCode.getText()) &&
                !TextUtils.isEmpty(inputPassword.getText()) &&
                !TextUtils.isEmpty(inputPasswordVerify.getText()) &&
                checkboxProtocol.isChecked());
        btnSubmit.setEnabled(bEnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onClickBackButton(View v) {
        long dwCfgTime = QCConfigManager.getGameSettingsInst().getGuestThreshold();
        long dwSvrCfgTime = QCConfigManager.getInstance().getServerConfigs().getGuestThreshold();
        // Takes the smaller of the game's and the server's guest thresholds, e.g. 300 and 600 give
        // 300.
        long dwBindCheckTime = dwCfgTime >= dwSvrCfgTime ? dwSvrCfgTime : dwCfgTime;
        boolean bForceBind = getIntent().getBooleanExtra("forceBind", false);
        // The warning is forced either by the intent's forceBind extra or when the server requires
        // phone binding and the guest time has reached that threshold.
        if ((QCConfigManager.getInstance().getServerConfigs().getForceBindPhone() &&
             QCLoginDelegate.getGuestTime() >= dwBindCheckTime) ||
             bForceBind) {
            QCAlertDialog.create(this, getString(R.string.qc_phone_bind_warning_title),
                    getString(R.string.qc_phone_bind_warning))
                    .setPositiveBtn(getString(R.string.qc_goto_phone_binding), null)
                    .setNegativeBtn(getString(R.string.qc_btn_logout), new Runnable() {
                        @Override
                        public void run() {
                            // The game hears that binding was cancelled before logout runs.
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultCancelled, "{}");
                            QCPlatformEx.getInstance().logout(RegisterBindActivity.this);
                            ActivityUtil.finishBaseActivity(RegisterBindActivity.this);
                        }
                    }).show();
        } else {
            // With no forced bind, backing out just closes this screen.
            ActivityUtil.finishBaseActivity(this);
        }
    }

    public void onClickAlreadyHaveAccount(View v) {
        Intent intent = new Intent(this, BindAccountActivity.class);
        // Goes straight to binding an existing account, with no account prefilled.
        ActivityUtil.startBaseActivity(this, intent, 0);
    }

    public void onClickRequestSecurityCodeButton(View v) {
        final String account = inputAccount.getText().toString();
        if (TextUtils.isEmpty(account)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
            return;
        }

        // Accepts at most one leading plus followed by one or more digits: "+123" and "123" pass,
        // while "++1" and "12a" fail.
        if (!Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal, true);
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        // The request carries the current account's auth string, and the channel mark header is
        // added only when one is non-empty.
        headers.put("Authorization", QCAccountDesc.getCurrAcct().getAuthString());
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headers.put("X-Channel-Mark", channelMark);
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("account", account);
        String strUrlParams = QCSdkToolkit.generateUrlParams(params);
        // primary host followed by failover hosts
        String [] urls = new String[] {
                "https://sdk.example/v3/account/exists?" + strUrlParams,
                "https://sdk3.example/v3/account/exists?" + strUrlParams,
                "https://sdk4.example/v3/account/exists?" + strUrlParams,
        };
        new HttpWrapper().sendHttpReq(urls, headers, null, HttpUtil.Method.GET, new HttpUtil.Callback() {
        @Override
        public void onSuccess(final String body) {
            // A null body, or a JSON error in the branches below, ends the request silently, with
            // no toast for the user.
            if (null != body) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    int code = jsonObject.getInt("code");
                    // Any code other than 200 shows the server's message and requests no security
                    // code.
                    if (200 != code) {
                        String strMsg = jsonObject.getString("message");
                        CtxUtil.showToast(strMsg, true);
                    } else {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        // A missing data object or exists flag throws JSONException, which is
                        // caught below.
                        final boolean isExist = jsonData.getBoolean("exists");
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isExist) {
                                    CtxUtil.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            QCAlertDialog.create(RegisterBindActivity.this, getString(R.string.qc_title_register_bind),
                                                    getString(R.string.qc_hint_account_already_exist))
                                                    .setPositiveBtn(getString(R.string.qc_btn_have_account), new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Intent intent = new Intent(RegisterBindActivity.this, BindAccountActivity.class);
                                                            // Prefills the bind screen with the account the user
                                                            // typed.
                                                            intent.putExtra("acct", account);
                                                            ActivityUtil.startBaseActivity(RegisterBindActivity.this, intent, 0);
                                                        }
                                                    })
                                                    .setNegativeBtn(getString(R.string.qc_btn_cancel), null)
                                                    .show();
                                        }
                                    });
                                } else {
                                    // Only a new account gets a code, requested with the
                                    // "register" purpose.
                                    QCAccountManager.getInstance().requestSecurityCode(account, "register", new AsyncCallback<JSONObject>() {
                                        @Override
                                        public void execute(JSONObject data) {
                                            if (null != data) {
                                                // The countdown starts only when the code request
                                                // returns non-null data.
                                                startCountDown();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(int errCode, String body, Exception e) {
            // Transport failures are only logged under this class's tag.
            QCSdkToolkit.printHttpError(TAG, errCode, body, e);
        }
    });
    }

    public void onClickCheckBox(View v) {
        // Toggles the box by hand, then applies the same enable rule as updateSubmitButton.
        checkboxProtocol.setChecked(!checkboxProtocol.isChecked());
        boolean bEnable = (!TextUtils.isEmpty(inputAccount.getText()) &&
                !TextUtils.isEmpty(inputSecurityCode.getText()) &&
                !TextUtils.isEmpty(inputPassword.getText()) &&
                !TextUtils.isEmpty(inputPasswordVerify.getText()) &&
                checkboxProtocol.isChecked());
        btnSubmit.setEnabled(bEnable);
    }

    private void startCountDown() {
        // Disables the request button with its label and a count of 60.
        btnReqCode.disable(getString(R.string.qc_request_security_code), 60);
    }

    public void onClickSubmitButton(View v) {
        // Hides the keyboard first, so toasts from the checks below are not covered.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        // Checks run in order, and the first one that fails shows its toast and stops the submit.
        if (!checkboxProtocol.isChecked()) {
            CtxUtil.showToast(R.string.qc_accept_protocol);
            return;
        }

        final String account = inputAccount.getText().toString();
        final String password = inputPassword.getText().toString();
        final String passwordVerify = inputPasswordVerify.getText().toString();
        final String securityCode = inputSecurityCode.getText().toString();

        if (TextUtils.isEmpty(account) || !Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        }

        // The password must be 6 to 20 characters drawn from letters, digits, underscore and the
        // symbols in the class; "abc12" fails with 5 characters, and a space is never allowed.
        if (TextUtils.isEmpty(password) || !Pattern.matches("^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$", password)) {
            CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal, true);
            return;
        }

        if (!password.equals(passwordVerify)) {
            CtxUtil.showToast(R.string.qc_password_not_equal);
            return;
        }

        // The code must be exactly six digits, and it is sent as an int, so "012345" becomes
        // 12345.
        if (TextUtils.isEmpty(securityCode) || !Pattern.matches("^\\d{6}$", securityCode)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_code);
            return;
        }
        int nCode;
        try {
            nCode = Integer.valueOf(securityCode);
        } catch (Exception e) {
            CtxUtil.showToast(R.string.qc_err_hint_input_code);
            return;
        }

        TaskRegisterAccount.TaskParams params = new TaskRegisterAccount.TaskParams();
        params.account = account;
        params.password = password;
        params.code = nCode;

        // The task keeps the current account's source function when one is set, and otherwise runs
        // as a guest bind.
        QCTask.Func srcFunc = QCAccountDesc.getCurrAcct().getSrcFunc();
        if (srcFunc != QCTask.Func.None) {
            MsgDispatcher.getInstance().doTask(this, QCTask.Func.RegisterAcct, params, srcFunc);
        } else {
            MsgDispatcher.getInstance().doTask(this, QCTask.Func.RegisterAcct, params, QCTask.Func.GuestBind);
        }
    }
}
