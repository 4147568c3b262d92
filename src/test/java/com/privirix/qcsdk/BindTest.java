/*
 * Tests binding a guest to a phone account. Each test resets through Driver.reset, logs in, calls
 * bindAccount, and drives the screens Driver builds from recorded intents. For a new phone, the
 * guest fills the register form with the SMS code, checks the protocol box and submits. For an
 * existing phone, requesting a code brings up a dialog whose confirm leads to BindAccountActivity
 * and a password login, and no register SMS code is sent. An account that is not a guest gets a
 * failed callback and no RegisterBindActivity.
 */
package com.privirix.qcsdk;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.privirix.qcsdk.activity.BindAccountActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.example.GameActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStub;

/** A guest binds a phone account: a new one is registered first, an existing one is logged into. */
@RunWith(RobolectricTestRunner.class)
public class BindTest {
    /**
     * Every test uses the same number; Driver.reset clears the stub, so createAccount does not
     * collide across tests.
     */
    private static final String PHONE = "13800000001";

    @Test
    public void guestRegistersANewPhoneAndIsBoundToIt() throws Exception {
        BackendStub stub = Driver.reset();
        assertEquals(ResultSuccess, Driver.loginGuest(Driver.EXTRA).code);
        // The guest's name is read before binding, because the current account becomes the phone
        // account afterwards.
        String guest = QCAccountDesc.getCurrAcct().getAcctName();
        QCPlatform.getInstance().bindAccount();
        RegisterBindActivity bind = Driver.screen(RegisterBindActivity.class);
        Driver.fillPhoneForm(bind, PHONE, "register", "secret1");
        // The protocol box is checked before submit, as a player would.
        Driver.click(bind, R.id.check_box_protocol);
        Driver.click(bind, R.id.btn_submit);

        // callback takes the next callback not yet consumed and fails if it belongs to another
        // stage.
        GameActivity.Result r = Driver.callback(FuncBindAccount);
        assertEquals(ResultSuccess, r.code);
        assertEquals("account", new JSONObject(r.msg).getString("type"));
        assertEquals(QCAccountManager.ACCT_TYPE_NORMAL, QCAccountDesc.getCurrAcct().getAcctType());
        assertEquals("secret1", stub.account(PHONE).getString("password"));
        // The stub records on the guest account which phone it was bound to.
        assertEquals(PHONE, stub.account(guest).getString("bound_to"));
        // The screen closes after the callback, so the test waits for it instead of checking at
        // once.
        Driver.waitUntil("the screen to close", bind::isFinishing);
    }

    @Test
    public void anExistingPhoneLeadsToLoginAndBind() {
        BackendStub stub = Driver.reset();
        // The phone account exists before the guest logs in, so the bind flow sees a registered
        // number.
        stub.createAccount(PHONE, "secret2");
        assertEquals(ResultSuccess, Driver.loginGuest(Driver.EXTRA).code);
        QCPlatform.getInstance().bindAccount();
        RegisterBindActivity register = Driver.screen(RegisterBindActivity.class);
        Driver.type(register, R.id.input_account, PHONE);
        Driver.click(register, R.id.btn_request_security_code);
        // Requesting a code for an existing number shows a dialog; its confirm button leads to the
        // bind screen.
        Driver.clickDialog(R.id.btn_confirm);
        BindAccountActivity bind = Driver.screen(BindAccountActivity.class);
        Driver.type(bind, R.id.input_password, "secret2");
        Driver.click(bind, R.id.btn_submit);

        assertEquals(ResultSuccess, Driver.callback(FuncBindAccount).code);
        assertEquals(PHONE, QCAccountDesc.getCurrAcct().getAcctName());
        // A null code shows that no register SMS was sent to the existing number.
        assertNull(stub.lastSmsCode(PHONE, "register"));
    }

    @Test
    public void anAccountThatIsNoGuestGetsNoBind() {
        BackendStub stub = Driver.reset();
        stub.createAccount(PHONE, "secret3");
        assertEquals(ResultSuccess, Driver.loginPassword(Driver.EXTRA, PHONE, "secret3").code);
        QCPlatform.getInstance().bindAccount();
        assertEquals(ResultFailed, Driver.callback(FuncBindAccount).code);
        // The looper is idled so any screen the SDK posts is started before the check.
        Driver.idle();
        // The loop reads only starts not already taken by Driver.screen and fails if any of them
        // is RegisterBindActivity.
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            assertNotEquals(RegisterBindActivity.class.getName(), i.getComponent().getClassName());
        }
    }
}
