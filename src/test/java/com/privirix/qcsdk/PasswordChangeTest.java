/*
 * Changes a password with an SMS code, once from inside the game and once from the
 * forgotten-password path of account binding. `fill` fills the phone form with the "password"
 * purpose and submits it. It works on both change screens. The first test shows a failed change
 * keeps the player logged in, while a successful one ends in logout and the new password logging
 * in. The second shows that the change made while binding also completes the bind.
 */
package com.privirix.qcsdk;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privirix.qcsdk.activity.BindAccountActivity;
import com.privirix.qcsdk.activity.ChangePasswordActivity;
import com.privirix.qcsdk.activity.ChgPwdBindActivity;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendStub;

/** A password changed with an SMS code: from the game it logs out; while binding, the bind follows. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {
    private static final String PHONE = "13800000002";

    private static void fill(Activity screen, String password) {
        Driver.fillPhoneForm(screen, PHONE, "password", password);
        Driver.click(screen, R.id.btn_submit);
    }

    @Test
    public void changedPasswordLogsOutAndTheNewOneLogsIn() {
        BackendStub stub = Driver.reset();
        stub.createAccount(PHONE, "oldpass1");
        assertEquals(ResultSuccess, Driver.loginPassword(Driver.EXTRA, PHONE, "oldpass1").code);
        QCPlatform.getInstance().changePassword();
        ChangePasswordActivity change = Driver.screen(ChangePasswordActivity.class);
        // A 200 reply whose body holds only a message is still treated as a failed change: a
        // failure toast and nothing in `Driver.pending()`.
        Driver.answer("/v3/account", 200, "{\"message\":\"ok\"}");
        fill(change, "newpass1");
        Driver.waitUntil("the failure", () -> "修改密码失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Driver.pending().isEmpty());

        // After this handler change on the stub, the same form is resubmitted and the change goes
        // through.
        stub.addHandler(null, "/v3/account", null);
        Driver.click(change, R.id.btn_submit);
        // Confirming the success dialog logs the player out, leaving no login type on the current
        // account.
        Driver.clickDialog(R.id.btn_confirm);
        assertEquals(ResultSuccess, Driver.callback(FuncLogout).code);
        assertEquals(QCAccountManager.LOGIN_TYPE_NONE, QCAccountDesc.getCurrAcct().getLoginType());

        QCPlatform.getInstance().login(null);
        // Logging in again from the home screen with the new password makes the phone number the
        // current account name.
        assertEquals(ResultSuccess, Driver.loginPassword(Driver.screen(HomeActivity.class), PHONE, "newpass1").code);
        assertEquals(PHONE, QCAccountDesc.getCurrAcct().getAcctName());
    }

    @Test
    public void forgottenPasswordWhileBindingIsChangedAndTheBindFollows() {
        BackendStub stub = Driver.reset();
        stub.createAccount(PHONE, "oldpass2");
        // Starts as a guest so that `bindAccount` opens the register-or-bind screen.
        assertEquals(ResultSuccess, Driver.loginGuest(Driver.EXTRA).code);
        QCPlatform.getInstance().bindAccount();
        // Goes from registering to the existing-account bind screen, then to its
        // forgotten-password screen, by tapping their labels.
        Driver.clickText(Driver.screen(RegisterBindActivity.class), "已有账号");
        Driver.clickText(Driver.screen(BindAccountActivity.class), "忘记密码");
        fill(Driver.screen(ChgPwdBindActivity.class), "newpass2");

        assertEquals(ResultSuccess, Driver.callback(FuncBindAccount).code);
        // The stub now holds the new password, and the guest has become a normal account through
        // the bind callback.
        assertEquals("newpass2", stub.account(PHONE).optString("password"));
        assertEquals(QCAccountManager.ACCT_TYPE_NORMAL, QCAccountDesc.getCurrAcct().getAcctType());
    }
}
