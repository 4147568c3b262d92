/*
 * Resets a password with a security code. The user enters an account of digits with an optional
 * plus sign and requests a code. When the request returns a non-null result, the request button
 * starts a countdown. The code and the new password, typed twice, complete the form, and the
 * submit button stays disabled until all four fields are non-empty. Submit validates every field
 * and dispatches a ChangePassword task. A configuration change re-inflates the layout and carries
 * typed text across. A result with the RC_ReLogin request code logs out and finishes every tracked
 * activity.
 */
package com.privirix.qcsdk.activity;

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
import android.widget.EditText;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.CountdownButton;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskChgPwd;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class ChangePasswordActivity extends QCBaseActivity {
    private static final String TAG = "ChangePasswordActivity";

    private EditText inputAccount = null;
    private EditText inputSecurityCode = null;
    private EditText inputPassword = null;
    private EditText inputPasswordVerify = null;
    // Created once per activity, while its mButton is re-pointed by findViews each time the layout
    // is inflated, so this countdown object outlives configuration changes.
    private CountdownButton btnReqCode = new CountdownButton();
    private Button btnSubmit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_chg_pwd);

        findViews();
        doLayout();

        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any resultCode with this request code triggers logout; finishAllActivities runs only
        // inside the logout callback, after logout has reported back.
        if (requestCode == SDKPubConst.RC_ReLogin) {
            QCAccountManager.getInstance().logout(this, new AsyncCallback<JSONObject>() {
                @Override
                public void execute(JSONObject data) {
                    ActivityUtil.finishAllActivities();
                }
            });
        }
    }

    public void onClickRequestSecurityCodeButton(View v) {
        // Not trimmed here, so " 123" fails the regex below.
        final String account = inputAccount.getText().toString();
        if (TextUtils.isEmpty(account)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_phone);
            return;
        }

        if (!Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
            CtxUtil.showToast(R.string.qc_err_hint_phone_format_illegal);
            return;
        }

        // The "password" argument is passed alongside the account for this code request.
        QCAccountManager.getInstance().requestSecurityCode(account,
                "password",
                new AsyncCallback<JSONObject>() {
                    @Override
                    public void execute(JSONObject result) {
                        // A null result leaves the request button untouched, so it can be pressed
                        // again.
                        if (result != null) {
                            startCountDown();
                        }
                    }
                });
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Text must be read before setContentView, because the new inflation creates fresh, empty
        // EditTexts.
        String account = inputAccount.getText().toString();
        String code = inputSecurityCode.getText().toString();
        String pwd = inputPassword.getText().toString();
        String pwdVerify = inputPasswordVerify.getText().toString();

        setContentView(R.layout.qc_activity_chg_pwd);
        // Rebinds the field references and the countdown button to the new views; doLayout then
        // attaches watchers to them.
        findViews();

        inputAccount.setText(account);
        inputSecurityCode.setText(code);
        inputPassword.setText(pwd);
        inputPasswordVerify.setText(pwdVerify);

        // Watchers are attached after the text is restored, and the closing updateSubmitButton
        // call inside doLayout sets the button state for the restored values.
        doLayout();
    }

    private void findViews() {
        inputAccount = findViewById(R.id.input_account);
        inputSecurityCode = findViewById(R.id.input_security_code);
        inputPassword = findViewById(R.id.input_password);
        inputPasswordVerify = findViewById(R.id.input_password_verify);

        btnReqCode.mButton = findViewById(R.id.btn_request_security_code);
        btnSubmit = findViewById(R.id.btn_submit);
    }

    private void doLayout() {
        TextWatcher tw = new TextWatcher() {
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

        inputAccount.addTextChangedListener(tw);
        inputSecurityCode.addTextChangedListener(tw);
        inputPassword.addTextChangedListener(tw);
        inputPasswordVerify.addTextChangedListener(tw);

        updateSubmitButton();
    }

    // The button is enabled only when all four fields are non-empty; the formats and the password
    // match are checked later, on submit.
    private void updateSubmitButton() {
        boolean enabled = true;
        String account = inputAccount.getText().toString();
        String securityCode = inputSecurityCode.getText().toString();
        String pwd = inputPassword.getText().toString();
        String pwdVerify = inputPasswordVerify.getText().toString();

        if (TextUtils.isEmpty(account)
                || TextUtils.isEmpty(securityCode)
                || TextUtils.isEmpty(pwd)
                || TextUtils.isEmpty(pwdVerify)) {
            enabled = false;
        }

        btnSubmit.setEnabled(enabled);
    }

    public void onClickSubmitButton(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        String account = inputAccount.getText().toString();
        String code = inputSecurityCode.getText().toString();
        String pwd = inputPassword.getText().toString();
        String pwdVerify = inputPasswordVerify.getText().toString();

        // Phone Number 数字，可带 + 前缀
        if (TextUtils.isEmpty(account) || !Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        }

        // Pwd 数字 及 大小写 及部分特殊字符
        if (TextUtils.isEmpty(pwd) || !Pattern.matches("^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$", pwd)) {
            CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal, true);
            return;
        }

        // 两次密码一致
        if (!pwd.equals(pwdVerify)) {
            CtxUtil.showToast(R.string.qc_password_not_equal);
            return;
        }

        try {
            // The code must be exactly six ASCII digits, so "012345" passes and parses to 12345,
            // losing its leading zero.
            if (TextUtils.isEmpty(code) || !Pattern.matches("^\\d{6}$", code)) {
                CtxUtil.showToast(R.string.qc_err_hint_input_code);
                return;
            }
            // Six digits top out at 999999, so this parse fits in an int; any exception still
            // falls through to the same toast.
            Integer.valueOf(code);
        } catch (Exception e) {
            CtxUtil.showToast(R.string.qc_err_hint_input_code);
            return;
        }

        TaskChgPwd.TaskParams params = new TaskChgPwd.TaskParams();
        params.account = account;
        params.password = pwd;
        // The code is parsed a second time here, to an Integer that is auto-unboxed into the
        // params.
        params.code = Integer.valueOf(code);

        // ChangePassword is passed as the last argument too, whereas ChgPwdBindActivity passes a
        // source function or GuestBind.
        MsgDispatcher.getInstance().doTask(this,
                QCTask.Func.ChangePassword,
                params,
                QCTask.Func.ChangePassword);
    }

    private void startCountDown() {
        // The countdown receives the request-code label and a count of 60.
        btnReqCode.disable(getString(R.string.qc_request_security_code), 60);
    }
}
