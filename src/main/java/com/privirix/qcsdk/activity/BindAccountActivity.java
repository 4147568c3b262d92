/*
 * Collects an account and password and binds them through a GuestBind task. The submit button is
 * enabled only while both fields hold text. On submit the keyboard is hidden, both values are
 * checked against format rules, and the task is handed to MsgDispatcher. The last argument of that
 * call is the current account's source function, or GuestBind when that is None. The activity
 * registers with ActivityUtil in onCreate and unregisters in onDestroy, and the forget-password
 * button opens ChgPwdBindActivity.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskBindAccount;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class BindAccountActivity extends QCBaseActivity {
    private static final String TAG = "BindAccountActivity";

    private EditText mInputAccount = null;
    private EditText mInputPwd = null;
    private Button btnSubmit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_bind_login);

        findViews();
        ActivityUtil.addActivity(this);

        // An "acct" extra pre-fills the account field; a missing or empty extra leaves the field
        // blank.
        String acct = getIntent().getStringExtra("acct");
        if (!TextUtils.isEmpty(acct)) {
            mInputAccount.setText(acct);
        }

        // Must run after findViews, since it attaches listeners to the fields found there.
        doLayout();
    }

    private void findViews() {
        mInputAccount = findViewById(R.id.input_account);
        mInputPwd = findViewById(R.id.input_password);

        btnSubmit = findViewById(R.id.btn_submit);
    }

    private void doLayout() {
        // One watcher serves both fields, so an edit in either one recomputes the button state.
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

        mInputAccount.addTextChangedListener(tw);
        mInputPwd.addTextChangedListener(tw);

        // Sets the starting state, so a pre-filled account with an empty password gives a disabled
        // button.
        updateSubmitButton();
    }

    // Only checks for emptiness, so an account of spaces still enables the button; the trim and
    // regex in onClickSubmitButton reject it later.
    private void updateSubmitButton() {
        boolean enabled = true;
        String acct = mInputAccount.getText().toString();
        String pwd = mInputPwd.getText().toString();

        if (TextUtils.isEmpty(acct) || TextUtils.isEmpty(pwd)) enabled = false;
        btnSubmit.setEnabled(enabled);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    public void onClickForgetPasswordBtn(View v) {
        Intent intent = new Intent(this, ChgPwdBindActivity.class);
        ActivityUtil.startBaseActivity(this, intent, 0);
    }

    public void onClickSubmitButton(View v) {
        // Closes the soft keyboard before any toast or task is shown.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        String acct = mInputAccount.getText().toString();
        String pwd = mInputPwd.getText().toString();

        if (TextUtils.isEmpty(acct)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_acct);
            return;
        }

        if (TextUtils.isEmpty(pwd)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_pwd);
            return;
        }

        // Only the account is trimmed; the password is checked exactly as typed.
        acct = acct.trim();
        // An optional single leading plus followed by one or more digits: "+123" and "123" pass,
        // while "12a" and "++1" fail.
        if (!Pattern.matches("^\\+{0,1}[0-9]+$", acct)) {
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return;
        }

        // Accepts 6 to 20 characters from letters, digits and the listed symbols, so "abc12" (5
        // chars) fails, "abc_123" passes, and any space fails.
        if (!Pattern.matches("^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$", pwd)) {
            CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal);
            return;
        }

        TaskBindAccount.TaskParams params = new TaskBindAccount.TaskParams();
        params.account = acct;
        params.password = pwd;

        // Picks the last argument for the dispatcher: the account's source function, or GuestBind
        // when that is None.
        QCTask.Func srcFunc = QCAccountDesc.getCurrAcct().getSrcFunc();
        if (srcFunc != QCTask.Func.None) {
            MsgDispatcher.getInstance().doTask(
                    this,
                    QCTask.Func.GuestBind,
                    params,
                    srcFunc);
        } else {
            MsgDispatcher.getInstance().doTask(
                    this,
                    QCTask.Func.GuestBind,
                    params,
                    QCTask.Func.GuestBind);
        }
    }
}
