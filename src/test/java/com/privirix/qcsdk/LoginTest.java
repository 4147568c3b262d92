/*
 * Covers account login on `NormalLoginActivity`: password login, input checks on empty and wrong
 * passwords, the SMS-code countdown and the code mode's state across a configuration change.
 * `loginScreen` reaches the activity the way a player does, from the home screen through the
 * "账号登录" entry. The backend stub holds the account, checks the password and supplies the SMS code
 * the test types in.
 */
package com.privirix.qcsdk;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.example.GameActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendStub;

/** Password and SMS-code login on NormalLoginActivity, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String MOBILE = "13800000001";

    private static NormalLoginActivity loginScreen() {
        // Opens the home screen with the default extra and taps the account-login entry by its
        // label, so this fails if that text changes.
        Driver.clickText(Driver.home(Driver.EXTRA), "账号登录");
        return Driver.screen(NormalLoginActivity.class);
    }

    @Test
    public void passwordLoginReportsTheAccount() throws Exception {
        Driver.reset().createAccount(MOBILE, "secret1");
        GameActivity.Result r = Driver.loginPassword(Driver.EXTRA, MOBILE, "secret1");
        assertEquals(ResultSuccess, r.code);
        JSONObject acct = new JSONObject(r.msg);
        assertEquals("account", acct.getString("type"));
        // A successful password login reports an "account" type with a non-empty token and user id
        // in the callback message.
        assertFalse(acct.getString("access_token").isEmpty());
        assertFalse(acct.getString("user_id").isEmpty());
    }

    @Test
    public void emptyOrWrongPasswordGivesNoLogin() {
        Driver.reset().createAccount(MOBILE, "secret1");
        NormalLoginActivity login = loginScreen();
        Driver.type(login, R.id.input_account, MOBILE);
        EditText secure = login.findViewById(R.id.input_secure);
        assertEquals("请输入密码", secure.getHint().toString());
        // With no password the submit button is disabled and the field's hint asks for one.
        assertFalse(login.findViewById(R.id.btn_submit).isEnabled());
        // `Driver.click` still reaches the submit handler. The empty password is caught on the
        // device with a toast and leaves nothing in `Driver.pending()`.
        Driver.click(login, R.id.btn_submit);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertTrue(Driver.pending().isEmpty());

        Driver.type(login, R.id.input_secure, "wrong12");
        Driver.click(login, R.id.btn_submit);
        // A wrong password yields a failed login callback, and a toast saying the account or
        // password is wrong.
        assertEquals(ResultFailed, Driver.callback(FuncLogin).code);
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsCodeLoginCountsDownAndLogsIn() {
        BackendStub stub = Driver.reset();
        NormalLoginActivity login = loginScreen();
        Driver.click(login, R.id.btn_switch_code_login);
        Driver.type(login, R.id.input_account, MOBILE);
        Driver.click(login, R.id.btn_request_security_code);

        Button request = login.findViewById(R.id.btn_request_security_code);
        // The request runs asynchronously, so the test waits for the button to be disabled before
        // reading the countdown text.
        Driver.waitUntil("the countdown", () -> !request.isEnabled());
        assertEquals("60秒后重新获取", request.getText().toString());
        // One second of looper time moves the label from 60 to 59 seconds, so the countdown ticks
        // once per second starting at 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒后重新获取", request.getText().toString());

        // The code typed in is the one the stub last issued for this mobile number and the "login"
        // purpose.
        Driver.type(login, R.id.input_secure, stub.lastSmsCode(MOBILE, "login"));
        Driver.click(login, R.id.btn_submit);
        assertEquals(ResultSuccess, Driver.callback(FuncLogin).code);
    }

    @Test
    public void codeModeLeavesTheCachedPasswordOutAndKeepsItsModeOnRotation() {
        Driver.reset().createAccount(MOBILE, "secret1");
        // A password login first, so the login screen has a cached account to prefill.
        assertEquals(ResultSuccess, Driver.loginPassword(Driver.EXTRA, MOBILE, "secret1").code);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NormalLoginActivity.class)
                .putExtra("mode", NormalLoginActivity.ModeCode);
        // Started directly in code mode through the "mode" extra, bypassing the home screen.
        NormalLoginActivity login = Robolectric.buildActivity(NormalLoginActivity.class, intent).setup().get();
        EditText secure = login.findViewById(R.id.input_secure);
        assertEquals(MOBILE, ((EditText) login.findViewById(R.id.input_account)).getText().toString());
        // The cached account name is filled in, but the cached password is kept out of the code
        // field.
        assertEquals("", secure.getText().toString());

        Driver.type(login, R.id.input_secure, "123456");
        // Passing a copy of the current configuration triggers the activity's configuration
        // handling without a real rotation.
        login.onConfigurationChanged(new Configuration(login.getResources().getConfiguration()));
        // The field is looked up again because the configuration change may replace the views; the
        // typed code, numeric input and visible request button must all survive it.
        secure = login.findViewById(R.id.input_secure);
        assertEquals("123456", secure.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, secure.getInputType());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_request_security_code).getVisibility());
    }
}
