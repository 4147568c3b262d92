/*
 * Account registration screen, also used to bind an account when started with the "mode" extra set
 * to ModeBind. It collects a numeric account, an SMS code, a password entered twice and protocol
 * consent. Submit is enabled only when all four fields are filled and the box is checked. On
 * submit, formats are validated in order and a RegisterAcct task is dispatched, with a source
 * function that depends on the mode. Requesting a code calls the account manager, and a non-null
 * result starts the countdown on the request button. Configuration changes re-inflate the layout
 * and carry over the entered values and the checkbox state.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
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
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.CountdownButton;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskRegisterAccount;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 账号注册用activity
 *
 */

public class RegisterActivity extends QCBaseActivity {
    private static final String TAG = "RegisterActivity";

    /**
     * Values of the "mode" intent extra. A missing extra means ModeNormal.
     */
    public static final int ModeNormal = 0;
    public static final int ModeBind = 1;

    private int mMode = ModeNormal;

    private EditText inputAccount = null;
    private EditText inputSecurityCode = null;
    private EditText inputPassword = null;
    private EditText inputPasswordVerify = null;

    /**
     * Created once and kept across re-layouts. doLayout only repoints its mButton at the newly
     * inflated button.
     */
    private CountdownButton btnReqCode = new CountdownButton();

    private CheckBox checkboxProtocol = null;

    private Button btnSubmit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_register);
        ActivityUtil.addActivity(this);

        Intent intent = getIntent();
        mMode = intent.getIntExtra("mode", ModeNormal);

        doLayout();

        // In bind mode, an "acct" extra pre-fills the account field. If it is digits with at most
        // one leading plus, such as "+123456", a code is requested immediately, without a tap.
        if (mMode == ModeBind) {
            String acct = intent.getStringExtra("acct");
            if (acct != null) {
                inputAccount.setText(acct);

                if (Pattern.matches("^\\+{0,1}[0-9]+$", acct)) {
                    requestSecurityCode(acct);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The values are read before setContentView replaces the views they live in.
        String account = inputAccount.getText().toString();
        String code = inputSecurityCode.getText().toString();
        String pwd = inputPassword.getText().toString();
        String vfy = inputPasswordVerify.getText().toString();
        boolean agreed = checkboxProtocol.isChecked();

        setContentView(R.layout.qc_activity_register);
        doLayout();
        // The checkbox is restored before the text on purpose. Each setText fires the watcher,
        // which recomputes the submit state from the checkbox, so the final call sees the restored
        // value.
        checkboxProtocol.setChecked(agreed);

        inputAccount.setText(account);
        inputSecurityCode.setText(code);
        inputPassword.setText(pwd);
        inputPasswordVerify.setText(vfy);
    }

    private void doLayout() {
        inputAccount = findViewById(R.id.input_account);
        inputSecurityCode = findViewById(R.id.input_security_code);

        inputPassword = findViewById(R.id.input_password);
        inputPasswordVerify = findViewById(R.id.input_password_verify);
        btnReqCode.mButton = findViewById(R.id.btn_request_security_code);

        btnSubmit = findViewById(R.id.btn_submit);
        checkboxProtocol = findViewById(R.id.check_box_protocol);

        // Bind mode only relabels the submit button and the title. Validation is the same in both
        // modes.
        if (mMode == ModeBind) {
            btnSubmit.setText(R.string.qc_btn_bind_acct);

            TextView title = findViewById(R.id.title);
            title.setText(R.string.qc_title_bind_select);
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSubmitButton();
            }
        };

        inputAccount.addTextChangedListener(textWatcher);
        inputSecurityCode.addTextChangedListener(textWatcher);
        inputPassword.addTextChangedListener(textWatcher);
        inputPasswordVerify.addTextChangedListener(textWatcher);

        // No watcher is attached to the checkbox, so onClickCheckBox recomputes the submit state
        // itself. This call sets the initial state.
        updateSubmitButton();
    }

    private void updateSubmitButton() {
        boolean enable = !TextUtils.isEmpty(inputAccount.getText()) && !TextUtils.isEmpty(inputSecurityCode.getText())
                && !TextUtils.isEmpty(inputPassword.getText()) && !TextUtils.isEmpty(inputPasswordVerify.getText())
                && checkboxProtocol.isChecked();
        btnSubmit.setEnabled(enable);
    }

    // actions

    public void onClickRequestSecurityCodeButton(View view) {
        String account = inputAccount.getText().toString();

        if (TextUtils.isEmpty(account)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
            return;
        }

        // An optional single leading plus followed by one or more digits. For example, "+12345"
        // passes, while "12-345" and "abc" fail.
        if (!Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        }

        requestSecurityCode(account);
    }

    public void onClickProtocolButton(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.studio.example/agreement/service"));
        startActivity(intent);
    }

    public void onClickProtocol2Button(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.studio.example/agreement/privacy"));
        startActivity(intent);
    }

    public void onClickCheckBox(View view) {
        // Flips the checkbox state, then applies the same enable rule as updateSubmitButton.
        checkboxProtocol.setChecked(!checkboxProtocol.isChecked());

        boolean enable = !TextUtils.isEmpty(inputAccount.getText()) && !TextUtils.isEmpty(inputSecurityCode.getText())
                && !TextUtils.isEmpty(inputPassword.getText()) && !TextUtils.isEmpty(inputPasswordVerify.getText())
                && checkboxProtocol.isChecked();
        btnSubmit.setEnabled(enable);
    }

    public void onClickSubmitButton(View view) {
        // 收起软件盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // check params
        if (!checkboxProtocol.isChecked()) {
            CtxUtil.showToast(R.string.qc_accept_protocol);
            return;
        }

        String account = inputAccount.getText().toString();
        String pwd = inputPassword.getText().toString();
        String vfy = inputPasswordVerify.getText().toString();
        String code = inputSecurityCode.getText().toString();

        if (TextUtils.isEmpty(account) || !Pattern.matches("^\\+{0,1}[0-9]+$", account)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        }

        // Requires 6 to 20 characters from letters, digits, underscore and the listed symbols. For
        // example, "abc12" fails at 5 characters, and "abc_123" passes.
        if (TextUtils.isEmpty(pwd) || !Pattern.matches("^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$", pwd)) {
            CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal, true);
            return;
        }

        if (!pwd.equals(vfy)) {
            CtxUtil.showToast(R.string.qc_password_not_equal);
            return;
        }

        // Exactly six digits. Converting to an int drops leading zeros, so "012345" is sent as
        // 12345.
        if (TextUtils.isEmpty(code) || !Pattern.matches("^\\d{6}$", code)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_code);
            return;
        }

        int codeInt;
        try {
            codeInt = Integer.valueOf(code);
        } catch (Exception e) {
            CtxUtil.showToast(R.string.qc_err_hint_input_code);
            return;
        }

        if (mMode == ModeBind) {
            // 绑定账号

            TaskRegisterAccount.TaskParams params = new TaskRegisterAccount.TaskParams();
            params.account = account;
            params.password = pwd;
            params.code = codeInt;

            // Bind uses the account's recorded source function when it is not None, and GuestBind
            // otherwise.
            QCTask.Func srcFunc = QCAccountDesc.getCurrAcct().getSrcFunc();
            if (srcFunc != QCTask.Func.None) {
                MsgDispatcher.getInstance().doTask(this, QCTask.Func.RegisterAcct, params, srcFunc);
            } else {
                MsgDispatcher.getInstance().doTask(this, QCTask.Func.RegisterAcct, params, QCTask.Func.GuestBind);
            }
        } else {
            // 注册账号

            TaskRegisterAccount.TaskParams params = new TaskRegisterAccount.TaskParams();
            params.account = account;
            params.password = pwd;
            params.code = codeInt;

            // note: 这里的 func 是 RegisterAcct !
            MsgDispatcher.getInstance().doTask(this, QCTask.Func.RegisterAcct, params, QCTask.Func.RegisterAcct);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // messages

    private void requestSecurityCode(String account) {
        // Requests a code for the "register" purpose. A null result starts no countdown, so the
        // button stays usable.
        QCAccountManager.getInstance().requestSecurityCode(account, "register", new AsyncCallback<JSONObject>() {
            @Override
            public void execute(JSONObject result) {
                // 得到安全码：验证码已经发到手机上
                if (result != null) {
                    startCountDown_ResendRequestSecCode();
                }
            }
        });
    }

    // 重置了倒计时时间
    private void startCountDown_ResendRequestSecCode() {
        // Hands the request label and 60 to the countdown button. It is called only after a
        // successful code request.
        btnReqCode.disable(getString(R.string.qc_request_security_code), 60);
    }
}
