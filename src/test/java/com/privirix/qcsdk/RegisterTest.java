/*
 * Tests registration on RegisterActivity, reached from the home screen through the account login
 * screen's register link. registerScreen walks that path and tickProtocol ticks the protocol box
 * by clicking its parent view. One test fills the form with Driver.fillPhoneForm for the register
 * code, submits, and expects a login callback of type account with the password stored at the
 * backend. The other test shows the submit button disabled while the box is unticked and the
 * toasts for an unticked box and for mismatched passwords, with no account created and nothing
 * pending.
 */
package com.privirix.qcsdk;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterActivity;
import com.privirix.qcsdk.example.GameActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendStub;

/** Registration on RegisterActivity, opened from the account login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private static final String MOBILE = "13800000002";

    private static RegisterActivity registerScreen() {
        Driver.clickText(Driver.home(Driver.EXTRA), "账号登录");
        Driver.clickText(Driver.screen(NormalLoginActivity.class), "注册账号");
        return Driver.screen(RegisterActivity.class);
    }

    /**
     * The click goes to the check box's parent view, not to the box itself.
     */
    private static void tickProtocol(RegisterActivity reg) {
        ((View) reg.findViewById(R.id.check_box_protocol).getParent()).performClick();
    }

    @Test
    public void registeringLogsInTheNewAccount() throws Exception {
        BackendStub stub = Driver.reset();
        RegisterActivity reg = registerScreen();
        Driver.fillPhoneForm(reg, MOBILE, "register", "secret1");
        tickProtocol(reg);
        // Submit is enabled only once the form is filled and the box is ticked, which this and the
        // disabled check in the next test show.
        assertTrue(reg.findViewById(R.id.btn_submit).isEnabled());
        Driver.click(reg, R.id.btn_submit);

        GameActivity.Result r = Driver.callback(FuncLogin);
        assertEquals(ResultSuccess, r.code);
        assertEquals("account", new JSONObject(r.msg).getString("type"));
        assertEquals("secret1", stub.account(MOBILE).getString("password"));
    }

    @Test
    public void untickedBoxOrMismatchedPasswordsAreRefused() {
        BackendStub stub = Driver.reset();
        RegisterActivity reg = registerScreen();
        Driver.type(reg, R.id.input_account, MOBILE);
        Driver.type(reg, R.id.input_security_code, "123456");
        Driver.type(reg, R.id.input_password, "secret1");
        Driver.type(reg, R.id.input_password_verify, "secret2");
        assertFalse(reg.findViewById(R.id.btn_submit).isEnabled());
        // Though submit is disabled, the click still brings the agreement toast, which the test
        // reads.
        Driver.click(reg, R.id.btn_submit);
        assertEquals("请先阅读并同意《用户协议》和《隐私政策》", ShadowToast.getTextOfLatestToast());

        tickProtocol(reg);
        Driver.click(reg, R.id.btn_submit);
        // With the box ticked, the password mismatch is refused before anything reaches the
        // backend: no account exists and nothing is pending.
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertNull(stub.account(MOBILE));
        assertTrue(Driver.pending().isEmpty());
    }
}
