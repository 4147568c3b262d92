package com.privirix.qcsdk;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.privirix.qcsdk.activity.ServiceActivity;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendStub;

/** Customer-service chat, the customer page and the QQ group, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private static void start() {
        // Clears any chat session and unread count left by an earlier test, so every count here
        // starts from zero.
        Unicorn.logout();
        Driver.home(Driver.EXTRA);
    }

    @Test
    public void chatGoesToTheServersQiyuIdsAndCountsUnreadMessages() throws Exception {
        BackendStub stub = Driver.reset();
        // Distinct ids, so each assertion shows the value reached its own field of the session.
        stub.settings.qiyuRobotId = 11;
        stub.settings.qiyuGroupId = 22;
        stub.settings.qiyuStaffId = 33;
        stub.settings.qiyuRobotFirst = false;
        stub.createAccount("13800000005", "secret7");
        Unicorn.logout();
        assertEquals(ResultSuccess, Driver.loginPassword(Driver.EXTRA, "13800000005", "secret7").code);

        QCPlatform.getInstance().openServiceChat();
        ConsultSource session = Unicorn.getSession();
        assertEquals(11, session.robotId);
        assertEquals(22, session.groupId);
        assertEquals(33, session.staffId);
        assertFalse(session.robotFirst);
        // The chat user id is the phone number of the logged-in account.
        assertEquals("13800000005", Unicorn.getUserInfo().userId);

        Unicorn.receiveMessage("您好");
        assertEquals(1, QCPlatform.getInstance().getServiceMsgUnreadCount());
        assertEquals(1, new JSONObject(Driver.callback(FuncCustomerService).msg).getInt("count"));
        // Opening the chat again reads the message, and the unread count drops to 0.
        QCPlatform.getInstance().openServiceChat();
        assertEquals(0, QCPlatform.getInstance().getServiceMsgUnreadCount());
    }

    @Test
    public void eachUnreadChangeReachesTheGameOnceHoweverOftenTheSdkStarts() throws Exception {
        Driver.reset();
        start();
        // Starting twice must not register the unread listener twice. One message gives exactly
        // one callback, and nothing else is pending.
        for (int i = 0; i < 2; i++) {
            Driver.startGame(Driver.EXTRA);
            assertEquals(ResultSuccess, Driver.callback(FuncInit).code);
        }
        Unicorn.receiveMessage("您好");
        assertEquals(1, new JSONObject(Driver.callback(FuncCustomerService).msg).getInt("count"));
        assertTrue(Driver.pending().isEmpty());
        Unicorn.logout(); // the next test starts with no unread message
    }

    @Test
    public void chatTurnedOffByTheServerOpensNothing() {
        BackendStub stub = Driver.reset();
        stub.settings.customerService = false;
        start();
        QCPlatform.getInstance().openServiceChat();
        assertEquals(ResultFailed, Driver.callback(FuncCustomerService).code);
        assertNull(Unicorn.getSession());
    }

    @Test
    public void manualServiceOpensTheCustomerPage() {
        Driver.reset();
        start();
        QCPlatform.getInstance().manualService();
        ServiceActivity screen = Driver.screen(ServiceActivity.class);
        // The screen hands the customer page to a view intent and then closes itself.
        assertEquals("https://sdk.example/customer", Driver.intent(Intent.ACTION_VIEW).getDataString());
        Driver.waitUntil("the screen to close", screen::isFinishing);
    }

    @Test
    public void joinQQGroupOpensQQsJoinLinkWithTheKey() {
        BackendStub stub = Driver.reset();
        start();
        QCPlatform.getInstance().joinQQGroup();
        String link = Driver.intent(Intent.ACTION_VIEW).getDataString();
        assertTrue(link, link.startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        // %3D is the URL-encoded "=", so the encoded link ends with k= followed by the group key.
        assertTrue(link, link.endsWith("k%3D" + stub.settings.qqGroupKey));
    }
}
