/*
 * Checks RealNameActivity against BackendStub. After a password login, realNameAuth opens the
 * screen; a 500 on the account request ends the check with failure, and a retry with the same card
 * succeeds and stores the age on the current account and at the backend. With forceRealName set, a
 * password login stops at the screen with nothing pending until a card with a valid check digit is
 * given, and only then does the login callback report success.
 */
package com.privirix.qcsdk;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;

import java.time.LocalDate;
import java.time.Period;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendStub;

/** The real-name check: name and id card; the age comes from the card's birth date. */
@RunWith(RobolectricTestRunner.class)
public class RealNameTest {
    private static final String PHONE = "13800000003";
    /** Born 7 March 1990, with its check digit. */
    private static final String CARD = "110101199003071233";

    private static void submit(RealNameActivity screen, String card) {
        Driver.type(screen, R.id.input_name, "张三");
        Driver.type(screen, R.id.input_id_card, card);
        Driver.click(screen, R.id.btn_submit);
    }

    @Test
    public void realNameAuthTakesTheAgeFromTheCard() {
        BackendStub stub = Driver.reset();
        stub.createAccount(PHONE, "secret4");
        assertEquals(ResultSuccess, Driver.loginPassword(Driver.EXTRA, PHONE, "secret4").code);
        QCPlatform.getInstance().realNameAuth();
        RealNameActivity screen = Driver.screen(RealNameActivity.class);
        // The first submit gets status 500 with no body from /v3/account, so the check fails even
        // though the card is valid.
        Driver.answer("/v3/account", 500, null);
        submit(screen, CARD);
        assertEquals(ResultFailed, Driver.callback(FuncRealName).code);

        // After this call the same card passes, which shows the earlier failure came from the 500
        // answer and not from the card.
        stub.addHandler(null, "/v3/account", null);
        submit(screen, CARD);
        assertEquals(ResultSuccess, Driver.callback(FuncRealName).code);
        // Period.getYears counts a year only after the birthday has passed in the current year,
        // which is the age the SDK must also compute.
        int age = Period.between(LocalDate.of(1990, 3, 7), LocalDate.now()).getYears();
        assertEquals(age, QCAccountDesc.getCurrAcct().getAge());
        assertTrue(QCAccountDesc.getCurrAcct().isRealName());
        assertEquals(age, stub.account(PHONE).optInt("age"));
    }

    @Test
    public void forcedCheckHoldsTheLoginUntilAValidCardIsGiven() {
        BackendStub stub = Driver.reset();
        stub.settings.forceRealName = true;
        stub.createAccount(PHONE, "secret5");
        Driver.submitPassword(Driver.home(Driver.EXTRA), PHONE, "secret5");

        RealNameActivity check = Driver.screen(RealNameActivity.class);
        assertTrue(Driver.pending().isEmpty());
        // This card differs from CARD only in its last character, so its check digit is wrong; a
        // dialog appears, and after its confirm button the check reports failure.
        submit(check, "110101199003071234");
        Driver.clickDialog(R.id.btn_confirm);
        assertEquals(ResultFailed, Driver.callback(FuncRealName).code);

        // The valid card on the same screen releases the held login, so success arrives as a login
        // callback and not a real-name one.
        submit(check, CARD);
        assertEquals(ResultSuccess, Driver.callback(FuncLogin).code);
        assertTrue(QCAccountDesc.getCurrAcct().isRealName());
    }
}
