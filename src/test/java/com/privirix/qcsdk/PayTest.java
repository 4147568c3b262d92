package com.privirix.qcsdk;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.privirix.qcsdk.activity.PayActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameActivity;
import com.privirix.qcsdk.example.GameActivity;
import com.privirix.qcsdk.plugin.wechat.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private static final String ACCOUNT = "13800000001";
    /**
     * Template with two format slots: the order number after "G" and the price. For example,
     * `String.format(ORDER, 1, "6.00")` gives gameOrderId "G1" and price "6.00".
     */
    private static final String ORDER = "{\"productId\":\"gem60\",\"productDesc\":\"60 gems\",\"gameOrderId\":\"G%s\","
            + "\"price\":\"%s\",\"roleId\":\"r1\",\"account\":\"" + ACCOUNT + "\",\"extra\":\"x1\"}";
    /** WeChat's signing certificate, which the WeChat SDK checks the installed app against. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302"
            + "383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355"
            + "040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564"
            + "313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f"
            + "706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a17"
            + "0d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f"
            + "6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f"
            + "6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e742047"
            + "75616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e06035504"
            + "03130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb13"
            + "23670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859"
            + "e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c37355"
            + "0ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c"
            + "8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad"
            + "341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93e"
            + "ce5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
    /**
     * Replaced in each `setUp`, so orders recorded by one test never reach the next.
     */
    private BackendStub stub;

    @Before
    public void setUp() throws Exception {
        stub = Driver.reset();
        stub.createAccount(ACCOUNT, "secret123");
        assertEquals(ResultSuccess, Driver.loginPassword(Driver.EXTRA, ACCOUNT, "secret123").code);
    }

    private static PayActivity payScreen(String order) {
        QCPlatform.getInstance().pay(order);
        return Driver.screen(PayActivity.class);
    }

    private static String text(PayActivity page, int id) {
        TextView view = page.findViewById(id);
        // Returns null for a hidden view, so asserting null checks that a price line is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static JSONObject payResult(int expectedCode) throws Exception {
        GameActivity.Result r = Driver.callback(FuncPurchase);
        // The result's text is the assertion message, so a wrong code shows the whole callback.
        assertEquals(r.toString(), expectedCode, r.code);
        return new JSONObject(r.msg);
    }

    @Test
    public void alipayShowsTheServerHintsAndReportsEachOutcome() throws Exception {
        // Each row is {Alipay result status, expected status field, expected callback code}: no
        // status gives "2" and -1, "4000" gives "0" and -2, and "9000" gives "1" and 0.
        String[][] rounds = {{null, "2", "-1"}, {"4000", "0", "-2"}, {"9000", "1", "0"}};
        for (int i = 0; i < rounds.length; i++) {
            PayActivity page = payScreen(String.format(ORDER, i, "6.00"));
            assertEquals("6.00", text(page, R.id.price));
            assertEquals("60 gems", text(page, R.id.title));
            assertEquals("¥6.00", text(page, R.id.pay_desc_alipay));
            assertEquals("¥6.00", text(page, R.id.pay_desc_wechat));
            // At 6.00 the installment line stays hidden; at 120.00 another test shows it.
            assertEquals(null, text(page, R.id.pay_desc_pcredit));
            PayTask.setNextResultStatus(rounds[i][0]);
            Driver.clickText(page, "确认支付");
            JSONObject status = payResult(Integer.parseInt(rounds[i][2]));
            assertEquals(rounds[i][1], status.getString("status"));
            assertEquals("alipay", status.getString("channel"));
            assertEquals("G" + i, status.getString("gameOrderId"));
            assertEquals("x1", status.getString("extra"));
        }
        // One order per round reaches the stub, even for the rounds that fail or are cancelled.
        assertEquals(3, stub.orders().size());
        assertEquals("gem60", stub.orders().get(0).getString("sku_id"));
        assertEquals("alipay", stub.orders().get(0).getString("channel"));
    }

    @Test
    public void priceIsAskedForInWholeCents() {
        PayActivity page = payScreen(String.format(ORDER, 1, "19.99"));
        // A price with cents must show as ¥19.99 on the Alipay line.
        assertEquals("¥19.99", text(page, R.id.pay_desc_alipay));
    }

    @Test
    public void anUnknownCurrencyStillShowsTheOrder() {
        // The currency field is spliced in just before "extra", so the rest of the order stays as
        // the template makes it.
        PayActivity page = payScreen(String.format(ORDER, 1, "6.00").replace("\"extra\"", "\"currency\":\"XX1\",\"extra\""));
        assertEquals("60 gems", text(page, R.id.title));
        assertEquals("¥6.00", text(page, R.id.pay_desc_alipay));
    }

    @Test
    public void pcreditGoesThroughAlipayWithItsMethod() throws Exception {
        PayActivity page = payScreen(String.format(ORDER, 1, "120.00"));
        // 120.00 over 3 installments gives ¥40.00 each.
        assertEquals("可分3期，每期¥40.00", text(page, R.id.pay_desc_pcredit));
        Driver.click(page, R.id.pay_radio_pcredit);
        PayTask.setNextResultStatus("9000");
        Driver.clickText(page, "确认支付");
        assertEquals("1", payResult(ResultSuccess).getString("status"));
        assertEquals("pcredit", stub.orders().get(0).getString("alipay_method"));
    }

    @Test
    public void wechatWithoutTheAppTellsSoAndReportsFailure() throws Exception {
        PayActivity page = payScreen(String.format(ORDER, 1, "6.00"));
        Driver.click(page, R.id.pay_radio_wechat);
        Driver.clickText(page, "确认支付");
        assertEquals(page.getString(R.string.qc_wechat_not_install), ShadowToast.getTextOfLatestToast());
        assertEquals("G1", payResult(ResultFailed).getString("gameOrderId"));
        // Without WeChat installed the screen stops before creating an order: a toast and a failed
        // purchase callback.
        assertTrue(stub.orders().isEmpty());
    }

    @Test
    public void wechatPaysThroughTheAppAndItsResultComesBack() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;
        // The package must carry WeChat's signature and open-SDK metadata for the SDK to treat it
        // as an installed WeChat.
        wechat.signatures = new Signature[] {new Signature(WECHAT_CERT)};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        PayActivity page = payScreen(String.format(ORDER, 1, "6.00"));
        Driver.click(page, R.id.pay_radio_wechat);
        Driver.clickText(page, "确认支付");
        Intent[] toWeChat = new Intent[1];
        // `getNextStartedActivity` removes each intent it returns, so the wait keeps taking
        // started activities until one targets the WeChat package. The one-element array lets the
        // lambda hand that intent out.
        Driver.waitUntil("the order handed to WeChat", () -> (toWeChat[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null && toWeChat[0].getComponent() != null
                && wechat.packageName.equals(toWeChat[0].getComponent().getPackageName()));
        PayReq req = new PayReq();
        req.fromBundle(toWeChat[0].getExtras());
        // The request handed to WeChat carries the stub's order number with a "wx" prefix as its
        // prepay id.
        assertEquals("wx" + stub.orders().get(0).getString("order_no"), req.prepayId);

        // Each pair maps a WeChat error code to the expected callback code: OK gives 0, user
        // cancel gives -1, a general error gives -2.
        int[][] outcomes = {{BaseResp.ErrCode.ERR_OK, 0}, {BaseResp.ErrCode.ERR_USER_CANCEL, -1},
                {BaseResp.ErrCode.ERR_COMM, -2}};
        for (int[] outcome : outcomes) {
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(outcome[0])).setup().get();
            JSONObject status = payResult(outcome[1]);
            assertEquals("wxpay", status.getString("channel"));
            assertEquals("G1", status.getString("gameOrderId"));
            // The entry activity finishes itself after reporting each result.
            assertTrue(entry.isFinishing());
        }
    }

    @Test
    public void serverRefusalShowsItsDialogAndReportsFailure() throws Exception {
        QCPlatform.getInstance().realNameAuth();
        RealNameActivity realName = Driver.screen(RealNameActivity.class);
        Driver.type(realName, R.id.input_name, "张三");
        // A real-name check passes with the id of someone who turned 12 yesterday.
        Driver.type(realName, R.id.input_id_card, idCardBornYearsAgo(12));
        Driver.click(realName, R.id.btn_submit);
        assertEquals(ResultSuccess, Driver.callback(FuncRealName).code);

        QCPlatform.getInstance().pay(String.format(ORDER, 1, "60.00"));
        String shown = Driver.texts(Driver.dialog().getWindow().getDecorView());
        // After that check a 60.00 order is met by a dialog instead of the pay screen. All three
        // of its texts must be present.
        assertTrue(shown, shown.contains("充值限制") && shown.contains("超出限额") && shown.contains("知道了"));
        Driver.clickDialog(R.id.btn_confirm);
        JSONObject status = payResult(ResultFailed);
        assertEquals("0", status.getString("status"));
        assertEquals("gem60", status.getString("productId"));
        // Confirming the dialog reports a failure with status "0" and the product id, and no order
        // is created.
        assertTrue(stub.orders().isEmpty());
    }

    @Test
    public void backCancelsAndAnIncompleteOrderIsRefused() throws Exception {
        PayActivity page = payScreen(String.format(ORDER, 1, "6.00"));
        Driver.click(page, R.id.btnBack);
        // Back on the pay screen reports a cancellation with status "2".
        assertEquals("2", payResult(ResultCancelled).getString("status"));

        // Dropping roleId makes the order incomplete. It is still refused after a configuration
        // change, with a parameter-error toast, nothing in `Driver.pending()` and no order on the
        // stub.
        page = payScreen(String.format(ORDER, 2, "6.00").replace("\"roleId\":\"r1\",", ""));
        Driver.click(page, R.id.pay_radio_wechat);
        page.onConfigurationChanged(new Configuration(page.getResources().getConfiguration()));
        Driver.clickText(page, "确认支付");
        assertEquals(page.getString(R.string.qc_pay_param_error), ShadowToast.getTextOfLatestToast());
        assertTrue(Driver.pending().isEmpty());
        assertTrue(stub.orders().isEmpty());
    }

    /** A payment result as WeChat hands it to the game's WXPayEntryActivity. */
    private static Intent fromWeChat(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle extras = new Bundle();
        // The `PayResp` is written into the extras as the WeChat SDK would send it. The token,
        // content, version and sender extras follow in the same form.
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        String sender = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class);
        intent.putExtras(extras);
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        intent.putExtra(ConstantsAPI.CONTENT, content);
        intent.putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT);
        intent.putExtra(ConstantsAPI.APP_PACKAGE, sender);
        intent.putExtra(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, sender));
        return intent;
    }

    /** A valid 18-digit id card of someone born that many years ago today. */
    private static String idCardBornYearsAgo(int years) {
        // Six digits, an 8-digit yyyyMMdd birth date and "001" make the 17 digits the check
        // character is computed from. Taking one day off makes the birthday already past, so the
        // age is exactly `years`.
        String body = "110101" + LocalDate.now().minusYears(years).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "001";
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        // The weighted sum modulo 11 picks the check character: a remainder of 0 gives '1' and a
        // remainder of 2 gives 'X'.
        return body + "10X98765432".charAt(sum % 11);
    }
}
