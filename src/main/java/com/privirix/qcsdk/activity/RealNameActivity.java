/*
 * Real-name verification screen, where the user enters a name and an ID number. Submit is enabled
 * only while both fields are non-empty, and it dispatches a RealName task. Any source function
 * recorded on the current account is passed along, so the caller's flow continues after
 * verification. The back button finishes every tracked activity unless the server forces real-name
 * and the current normal account is unverified. In that case, a warning dialog offers to stay or
 * to log out. The activity registers with ActivityUtil on create and removes itself on destroy.
 */
package com.privirix.qcsdk.activity;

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
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskRealName;
import com.privirix.qcsdk.util.ActivityUtil;

/**
 * 实名认证用activity
 *
 */

public class RealNameActivity extends QCBaseActivity {
    private static final String TAG = "RealNameActivity";

    private EditText inputName = null;
    private EditText inputIdCard = null;

    private Button btnSubmit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_real_name);
        findViews();
        doLayout();
        ActivityUtil.addActivity(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates the layout and rewires the views and watcher. The new fields start from the
        // layout's contents.
        setContentView(R.layout.qc_activity_real_name);
        findViews();
        doLayout();
    }

    private void findViews() {
        inputName = findViewById(R.id.input_name);
        inputIdCard = findViewById(R.id.input_id_card);
        btnSubmit = findViewById(R.id.btn_submit);
    }

    private void doLayout() {
        // One watcher serves both fields. The call to updateSubmitButton at the end sets the
        // initial state, which is disabled while either field is empty.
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
        inputName.addTextChangedListener(textWatcher);
        inputIdCard.addTextChangedListener(textWatcher);
        updateSubmitButton();
    }

    private void updateSubmitButton() {
        boolean enable = !TextUtils.isEmpty(inputName.getText()) && !TextUtils.isEmpty(inputIdCard.getText());
        btnSubmit.setEnabled(enable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onClickBackButton(View view) {
        // The screen is blocked only when all three conditions hold: real-name is forced, the
        // account type is normal, and the account is not yet verified.
        boolean isCanFinish = true;
        if (QCConfigManager.getInstance().getServerConfigs().getForceRealName() &&
                QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_NORMAL &&
                !QCAccountDesc.getCurrAcct().isRealName()) {
            isCanFinish = false;
        }

        if (isCanFinish) {
            ActivityUtil.finishAllActivities();
        } else {
            QCAlertDialog alertDialog = QCAlertDialog.create(
                    this,
                    getString(R.string.qc_real_name_warning_title),
                    getString(R.string.qc_real_name_warning));
            // The positive button has no callback, so it only dismisses the dialog and leaves the
            // user on this screen.
            alertDialog.setPositiveBtn(getString(R.string.qc_goto_real_name), null);
            alertDialog.setNegativeBtn(getString(R.string.qc_btn_logout), new Runnable() { //新增返回操作
                @Override
                public void run() {
                    // 通知登出
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultCancelled, "{}");
                    QCPlatformEx.getInstance().logout(RealNameActivity.this);
                    ActivityUtil.finishAllActivities();
                }
            });
            alertDialog.show();
        }
    }

    // actions

    public void onClickSubmitButton(View view) {
        // 收起软件盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // check params
        String name = inputName.getText().toString();
        String idCard = inputIdCard.getText().toString();
        // Re-checks for empty fields before building the task, independent of the button's enabled
        // state.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_real_name_info);
            return;
        }

        TaskRealName.TaskParams params = new TaskRealName.TaskParams();
        params.name = name;
        params.id_number = idCard;

        // call task
        // 需要保存来自外面的参数，并传给业务层处理
        QCTask.Func srcFunc = QCAccountDesc.getCurrAcct().getSrcFunc();
        // A recorded source function other than None is passed through, so the outcome goes back
        // to that flow. Otherwise RealName is its own source.
        if (srcFunc != QCTask.Func.None) {
            MsgDispatcher.getInstance().doTask(this, QCTask.Func.RealName, params, srcFunc);
        } else {
            MsgDispatcher.getInstance().doTask(this, QCTask.Func.RealName, params, QCTask.Func.RealName);
        }
    }
}
