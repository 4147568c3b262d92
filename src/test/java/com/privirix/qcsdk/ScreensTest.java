/*
 * Builds each SDK activity directly with Robolectric and asserts that every given view id
 * resolves, naming the missing view's resource entry when one does not. check() makes an explicit
 * intent for the class, adds any extras, runs the activity through setup and looks up each id. The
 * single test resets Driver and starts the game first, then checks the screens one after another
 * and shares the title bar ids and the phone form ids among the screens that hold them.
 * BindAccountActivity and PayActivity get the extras they are opened with: an account for one, and
 * for the other the order parameters as JSON plus three hint texts.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.privirix.qcsdk.activity.BindAccountActivity;
import com.privirix.qcsdk.activity.ChangePasswordActivity;
import com.privirix.qcsdk.activity.ChgPwdBindActivity;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.PayActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameActivity;
import com.privirix.qcsdk.activity.RegisterActivity;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.activity.UserCenterActivity;
import com.privirix.qcsdk.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every SDK screen opens and holds the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * ids is varargs, so an int array such as form can be passed whole; with no ids the call only
     * checks that the screen builds.
     */
    private static void check(Class<? extends Activity> cls, Intent extras, int... ids) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() takes the activity through create, start and resume, so views added in any of
        // those steps are found.
        Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
        for (int id : ids) {
            // getResourceEntryName turns the int id into its name, such as btn_submit, so the
            // failure message names the missing view.
            assertNotNull(cls.getSimpleName() + " lacks " + RuntimeEnvironment.getApplication()
                    .getResources().getResourceEntryName(id), screen.findViewById(id));
        }
    }

    @Test
    public void everyScreenHoldsItsViews() {
        Driver.reset();
        // The screens are built after a game start, in whatever state that start leaves.
        Driver.startGame(Driver.EXTRA);
        int[] titleBar = {R.id.btnBack, R.id.logo_qingcigame};
        check(WelcomeActivity.class, null, R.id.welcome_clause, R.id.welcome_title);
        check(HomeActivity.class, null, R.id.btm_widget, R.id.btn_guest_login, R.id.btn_quick_login);
        check(NormalLoginActivity.class, null, R.id.account_spinner, R.id.acct_layout, R.id.btm_widget,
                R.id.btn_chg_pwd, R.id.btn_request_security_code, R.id.btn_submit, R.id.btn_switch_code_login,
                R.id.btn_switch_pwd_login, R.id.icon_input1, R.id.input_account, R.id.input_secure,
                R.id.under_line_code_login, R.id.under_line_pwd_login, titleBar[0], titleBar[1]);
        int[] form = {R.id.btn_request_security_code, R.id.btn_submit, R.id.input_account, R.id.input_password,
                R.id.input_password_verify, R.id.input_security_code, titleBar[0], titleBar[1]};
        check(ChangePasswordActivity.class, null, form);
        check(ChgPwdBindActivity.class, null, form);
        check(RegisterBindActivity.class, null, form);
        // check_box_protocol is not in the shared form, so it is checked by a second call, which
        // builds a fresh activity.
        check(RegisterBindActivity.class, null, R.id.check_box_protocol);
        check(RegisterActivity.class, null, form);
        check(RegisterActivity.class, null, R.id.check_box_protocol, R.id.title);
        Intent acct = new Intent();
        acct.putExtra("acct", "13800000000");
        check(BindAccountActivity.class, acct, R.id.btn_submit, R.id.input_account, R.id.input_password,
                titleBar[0], titleBar[1]);
        check(RealNameActivity.class, null, R.id.btn_submit, R.id.input_id_card, R.id.input_name, titleBar[0], titleBar[1]);
        check(UserCenterActivity.class, null, R.id.center_field, R.id.curr_acct, R.id.title, titleBar[0], titleBar[1]);
        // The order goes in as a JSON string under params with price 6, and alipayHint, wechatHint
        // and pcreditHint each carry one short text.
        Intent pay = new Intent();
        pay.putExtra("params", "{\"productId\":\"p1\",\"productDesc\":\"gems\",\"gameOrderId\":\"o1\","
                + "\"price\":\"6\",\"roleId\":\"r1\",\"account\":\"a1\"}");
        pay.putExtra("alipayHint", "a");
        pay.putExtra("wechatHint", "w");
        pay.putExtra("pcreditHint", "p");
        check(PayActivity.class, pay, R.id.currency_symbol, R.id.group_methods, R.id.pay_desc_alipay,
                R.id.pay_desc_pcredit, R.id.pay_desc_wechat, R.id.pay_radio_alipay, R.id.pay_radio_pcredit,
                R.id.pay_radio_wechat, R.id.price, R.id.title, titleBar[0], titleBar[1]);
    }
}
