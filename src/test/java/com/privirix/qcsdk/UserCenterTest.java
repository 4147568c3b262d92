/*
 * Tests the user centre that showUserCenter opens after a guest login or a password login, using
 * an extra with guest_mode 1 and qq_switch set. For a guest, the name shows with a guest prefix
 * and each button is clicked in turn: binding opens RegisterBindActivity, customer service opens a
 * Unicorn session, the QQ group and both agreement links start view intents, and logout reports
 * success. For an account, the name is the phone number and the change password button opens
 * ChangePasswordActivity.
 */
package com.privirix.qcsdk;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.privirix.qcsdk.activity.ChangePasswordActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.activity.UserCenterActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.qiyukf.unicorn.api.Unicorn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendStub;

/** The user centre shows the account and each of its buttons reaches its target. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    /**
     * This replaces Driver.EXTRA for both tests and adds guest_mode 1 and qq_switch true.
     */
    private static final String EXTRA = "{\"game_version\":\"1.0\",\"guest_mode\":1,\"qq_switch\":true}";

    private static UserCenterActivity open() {
        QCPlatform.getInstance().showUserCenter();
        return Driver.screen(UserCenterActivity.class);
    }

    @Test
    public void aGuestSeesItsNameAndEveryButtonReachesItsTarget() {
        Driver.reset();
        assertEquals(ResultSuccess, Driver.loginGuest(EXTRA).code);
        UserCenterActivity centre = open();
        TextView name = centre.findViewById(R.id.curr_acct);
        assertEquals("游客" + QCAccountDesc.getCurrAcct().getAcctName(), name.getText().toString());

        Driver.clickText(centre, "绑定手机");
        assertNotNull(Driver.screen(RegisterBindActivity.class));
        // Logging Unicorn out first means that a session found afterwards comes from the customer
        // service click.
        Unicorn.logout();
        Driver.clickText(centre, "联系客服");
        assertNotNull(Unicorn.getSession());
        Driver.clickText(centre, "加入QQ群");
        // The QQ group link is a view intent with the mqqopensdkapi scheme; each agreement link is
        // a view intent whose URL ends in its own path.
        assertTrue(Driver.intent(Intent.ACTION_VIEW).getDataString().startsWith("mqqopensdkapi:"));
        Driver.clickText(centre, "隐私政策");
        assertTrue(Driver.intent(Intent.ACTION_VIEW).getDataString().endsWith("/agreement/privacy"));
        Driver.clickText(centre, "用户协议");
        assertTrue(Driver.intent(Intent.ACTION_VIEW).getDataString().endsWith("/agreement/service"));
        Driver.clickText(centre, "退出登录");
        // The last button logs out, which arrives as a successful logout callback.
        assertEquals(ResultSuccess, Driver.callback(FuncLogout).code);
    }

    @Test
    public void anAccountSeesItsNameAndChangesItsPassword() {
        BackendStub stub = Driver.reset();
        stub.createAccount("13800000004", "secret6");
        assertEquals(ResultSuccess, Driver.loginPassword(EXTRA, "13800000004", "secret6").code);
        UserCenterActivity centre = open();
        TextView name = centre.findViewById(R.id.curr_acct);
        assertEquals("13800000004", name.getText().toString());
        Driver.clickText(centre, "修改密码");
        assertNotNull(Driver.screen(ChangePasswordActivity.class));
    }
}
