package com.privirix.qcsdk;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.WelcomeActivity;
import com.privirix.qcsdk.example.GameActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.SQLiteHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.BackendStub;
import stubs.server.Envelope;

/**
 * Plays the game and the player for the tests and the example: starts the backend stand-in
 * and the game, runs the main looper while the SDK works, builds each screen the SDK starts
 * (Robolectric only records startActivity), types into fields and presses buttons.
 */
public final class Driver {
    /**
     * Guest mode 1 shows the guest button on the home screen; GuestLoginTest uses mode 2 for a
     * guest logged in at start.
     */
    public static final String EXTRA = "{\"game_version\":\"1.0\",\"guest_mode\":1}";

    /** Intents started that were not screens asked for yet (browser links, other apps). */
    public static final List<Intent> intents = new ArrayList<>();
    /**
     * Index into GameActivity.results of the next callback not taken yet. It is cleared together
     * with the results, or callback() would skip or re-read entries.
     */
    private static int consumed = 0;

    public static BackendStub stub() {
        return BackendStub.start();
    }

    /** A fresh server state and a logged-out SDK, for a test that follows another in its JVM. */
    public static BackendStub reset() {
        // The results, the index, the unclaimed intents, the in-memory account and the open
        // database are all cleared, so nothing from an earlier test in this JVM leaks into the
        // next.
        BackendStub stub = stub();
        stub.reset();
        GameActivity.results.clear();
        consumed = 0;
        intents.clear();
        QCAccountDesc.getCurrAcct().reset();
        SQLiteHelper.closeDb();
        return stub;
    }

    /** From now on the stand-in answers requests under path with status and, if given, json sealed. */
    public static void answer(String path, int status, String json) {
        stub().addHandler(null, path, ex -> {
            byte[] body = json == null ? new byte[0] : Envelope.seal(json).getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, the HttpExchange value for no body. A length
            // of 0 there would announce a chunked body instead.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        });
    }

    public static GameActivity startGame(String extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        intent.putExtra("extra", extra);
        // setup() takes the activity through create, start and resume. The idle() after it runs
        // what those steps posted.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        idle();
        return game;
    }

    /** A later start of the game: what the SDK held in memory is gone, what it stored stays. */
    public static GameActivity restartGame(String extra) {
        // The account in memory is dropped and the database closed, so the next start reads both
        // back from storage as a cold start would.
        QCAccountDesc.getCurrAcct().reset();
        SQLiteHelper.closeDb();
        return startGame(extra);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        // This is wall-clock time, because the SDK's server calls run on other threads. The main
        // looper is drained before each check, so results posted from those threads land first. It
        // gives up after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep lets background threads progress between checks without
                // busy-spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The next callback of the SDK not yet taken, which must be of this stage. */
    public static GameActivity.Result callback(int stage) {
        waitUntil("callback of stage " + stage, () -> GameActivity.results.size() > consumed);
        // consumed advances even on a stage mismatch. fail() then ends the test anyway.
        GameActivity.Result r = GameActivity.results.get(consumed++);
        if (r.stage != stage) {
            fail("expected a callback of stage " + stage + ", got " + r);
        }
        return r;
    }

    /** Callbacks not taken yet. */
    public static List<GameActivity.Result> pending() {
        idle();
        // Peeks without advancing consumed, so a later callback() still returns these in order.
        return GameActivity.results.subList(consumed, GameActivity.results.size());
    }

    /** Waits for the SDK to start this screen, and builds it. */
    public static <T extends Activity> T screen(Class<T> cls) {
        Intent[] found = new Intent[1];
        waitUntil("screen " + cls.getSimpleName(), () -> {
            // Browser and other-app intents may have no component, so it is checked for null
            // before its class name is compared.
            found[0] = take(i -> i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()));
            return found[0] != null;
        });
        // The activity is built from the intent the SDK started, so the extras it put there reach
        // the screen.
        T activity = Robolectric.buildActivity(cls, found[0]).setup().get();
        idle();
        return activity;
    }

    /** Waits for an Intent of this action (a link opened, for one). */
    public static Intent intent(String action) {
        Intent[] found = new Intent[1];
        waitUntil("intent " + action, () -> {
            found[0] = take(i -> action.equals(i.getAction()));
            return found[0] != null;
        });
        return found[0];
    }

    private static Intent take(java.util.function.Predicate<Intent> match) {
        Application app = RuntimeEnvironment.getApplication();
        // Every recorded start is moved into intents first. Intents that do not match stay there
        // for a later screen() or intent() call instead of being lost.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            intents.add(i);
        }
        for (Intent i : intents) {
            if (match.test(i)) {
                // Removing inside the for-each is fine only because the loop returns at once.
                // Continuing would throw ConcurrentModificationException.
                intents.remove(i);
                return i;
            }
        }
        return null;
    }

    public static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        assertNotNull("no field " + id, field);
        // No idle() here: typing posts nothing the tests wait on, and the click that follows
        // idles.
        field.setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }

    /**
     * Fills a phone form as a player does: the number, the SMS code the stand-in sent to it for
     * this purpose, and the password twice.
     */
    public static void fillPhoneForm(Activity screen, String phone, String purpose, String password) {
        type(screen, R.id.input_account, phone);
        click(screen, R.id.btn_request_security_code);
        waitUntil("the SMS code", () -> stub().lastSmsCode(phone, purpose) != null);
        type(screen, R.id.input_security_code, stub().lastSmsCode(phone, purpose));
        type(screen, R.id.input_password, password);
        type(screen, R.id.input_password_verify, password);
    }

    /** Presses the view that shows this text. */
    public static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("nothing shows " + text, view);
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares the characters, so styled (Spanned) text matches too. The search
        // is depth-first and the first view in child order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog shown last, once one shows. */
    public static AlertDialog dialog() {
        // The latest dialog may be an earlier one already dismissed, hence the isShowing() check.
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void clickDialog(int id) {
        AlertDialog dialog = dialog();
        // The id must be in the dialog's own layout, or findViewById returns null and the click
        // throws.
        dialog.getWindow().getDecorView().findViewById(id).performClick();
        idle();
    }

    /** Starts the game on a first run, gives consent and opens the home screen. */
    public static HomeActivity home(String extra) {
        // All three permissions are granted up front so no permission prompt interrupts the flow.
        // GuestLoginTest grants fewer to see the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startGame(extra);
        clickText(screen(WelcomeActivity.class), "同意");
        // Init is reported on consent, before the home screen opens.
        assertEquals(ResultSuccess, callback(FuncInit).code);
        return screen(HomeActivity.class);
    }

    /**
     * Logs a new guest in from the home screen. A guest's login is reported before its screens
     * are closed: this waits for that, so a screen opened next is not closed with them.
     */
    public static GameActivity.Result loginGuest(String extra) {
        HomeActivity home = home(extra);
        click(home, R.id.btn_guest_login);
        GameActivity.Result r = callback(FuncLogin);
        // Without this wait, a screen opened right after login could be finished along with the
        // login screens.
        waitUntil("the login screens to close", home::isFinishing);
        return r;
    }

    /** Logs an account in with its password on the account login screen. */
    public static GameActivity.Result loginPassword(String extra, String account, String password) {
        return loginPassword(home(extra), account, password);
    }

    /** Password login from the home screen shown: its account button, then the login screen. */
    public static GameActivity.Result loginPassword(HomeActivity home, String account, String password) {
        submitPassword(home, account, password);
        return callback(FuncLogin);
    }

    /** Submits an account and its password on the login screen, without waiting for the login. */
    public static void submitPassword(HomeActivity home, String account, String password) {
        clickText(home, "账号登录");
        NormalLoginActivity login = screen(NormalLoginActivity.class);
        type(login, R.id.input_account, account);
        type(login, R.id.input_secure, password);
        click(login, R.id.btn_submit);
    }

    /** The visible texts of a view tree, one a line. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden or gone view is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // An empty field is listed by its hint in brackets, for example "[hint]".
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                sb.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
