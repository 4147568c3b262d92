/*
 * Shows the same four-field form as ChangePasswordActivity, using the qc_activity_chg_pwd_bind
 * layout. It requests a security code for a digits-only account and starts a countdown when the
 * result is non-null. Submit stays disabled until account, code, password and confirmation are all
 * filled. Submit checks formats, the password match and a six-digit code, then dispatches a
 * ChangePassword task. Text survives configuration changes by re-inflating the layout and copying
 * values back. An RC_ReLogin result triggers logout followed by finishing every activity tracked
 * by ActivityUtil.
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
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskChgPwd;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Password change for the bind flow; reached from the forget-password button on the bind screen
 * and, unlike ChangePasswordActivity, runs the password change and then the bind.
 */
@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class ChgPwdBindActivity extends QCBaseActivity {
    private static final String TAG = "ChgPwdBindActivity";

    private EditText inputAccount = null;
    private EditText inputSecurityCode = null;
    private EditText inputPassword = null;
    private EditText inputPasswordVerify = null;
    // Persists across re-inflation; only its mButton is swapped in findViews.
    private CountdownButton btnReqCode = new CountdownButton();
    private Button btnSubmit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViews, which looks up ids inside this layout.
        setContentView(R.layout.qc_activity_chg_pwd_bind);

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

        // Runs for any resultCode; all activities are finished only after the logout callback
        // fires.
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
        // Used untrimmed, so leading or trailing spaces fail the account regex.
        final String account = inputAccount.getText().toString();
        if (TextUtils.isEmpty(account)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_phone);
            return;
        }

        // Matches an optional single plus followed by digits, so "+123" passes and "12-3" fails.
        if (!Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
            CtxUtil.showToast(R.string.qc_err_hint_phone_format_illegal);
            return;
        }

        QCAccountManager.getInstance().requestSecurityCode(account,
                "password",
                new AsyncCallback<JSONObject>() {
                    @Override
                    public void execute(JSONObject result) {
                        // The countdown starts only on a non-null result; otherwise the button
                        // stays as it was.
                        if (result != null) {
                            startCountDown();
                        }
                    }
                });
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Values are captured before setContentView replaces the EditTexts with new, empty ones.
        String account = inputAccount.getText().toString();
        String code = inputSecurityCode.getText().toString();
        String pwd = inputPassword.getText().toString();
        String pwdVerify = inputPasswordVerify.getText().toString();

        setContentView(R.layout.qc_activity_chg_pwd_bind);
        // Points the fields and the countdown button at the newly inflated views.
        findViews();

        inputAccount.setText(account);
        inputSecurityCode.setText(code);
        inputPassword.setText(pwd);
        inputPasswordVerify.setText(pwdVerify);

        // Adds watchers to the new views after the text is restored and recomputes the button
        // state once.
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

    // Checks emptiness only; any string with characters enables the button, and validation waits
    // for submit.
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
            // The password must be 6 to 20 characters from letters, digits and the listed symbols;
            // "pass 12" fails on its space.
            CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal, true);
            return;
        }

        // 两次密码一致
        if (!pwd.equals(pwdVerify)) {
            // An exact, case-sensitive comparison with the confirmation field.
            CtxUtil.showToast(R.string.qc_password_not_equal);
            return;
        }

        try {
            // Exactly six ASCII digits; "000042" passes and later becomes 42.
            if (TextUtils.isEmpty(code) || !Pattern.matches("^\\d{6}$", code)) {
                CtxUtil.showToast(R.string.qc_err_hint_input_code);
                return;
            }
            // At most 999999, so the parse cannot overflow; any exception still shows the code
            // toast.
            Integer.valueOf(code);
        } catch (Exception e) {
            CtxUtil.showToast(R.string.qc_err_hint_input_code);
            return;
        }

        TaskChgPwd.TaskParams params = new TaskChgPwd.TaskParams();
        params.account = account;
        params.password = pwd;
        // Parsed again here; leading zeros are dropped from the value sent.
        params.code = Integer.valueOf(code);

        // Runs the password change; the last argument is the current account's source function,
        // or GuestBind when that is None, so the bind follows the change.
        QCTask.Func srcFunc = QCAccountDesc.getCurrAcct().getSrcFunc();
        if (srcFunc != QCTask.Func.None) {
            MsgDispatcher.getInstance().doTask(
                    this,
                    QCTask.Func.ChangePassword,
                    params,
                    srcFunc);
        } else {
            MsgDispatcher.getInstance().doTask(
                    this,
                    QCTask.Func.ChangePassword,
                    params,
                    QCTask.Func.GuestBind);
        }
    }

    private void startCountDown() {
        // Disables the request button with its label and a count of 60.
        btnReqCode.disable(getString(R.string.qc_request_security_code), 60);
    }
}
