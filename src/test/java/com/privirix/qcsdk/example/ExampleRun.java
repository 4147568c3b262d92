package com.privirix.qcsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.privirix.qcsdk.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: starts the backend stand-in and the game, then builds each screen the SDK opens in
 * turn and prints its name and visible texts, until the SDK waits for a person. Left out of the
 * default test run; README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Driver.reset();
        System.out.println("[example] game starts the SDK with " + Driver.EXTRA);
        Driver.startGame(Driver.EXTRA);
        while (true) {
            Intent next = null;
            // Polls for up to 5 s, idling the main looper every 20 ms, because the SDK may start
            // its next screen only after queued work has run.
            for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; ) {
                Driver.idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Thread.sleep(20);
            }
            // Nothing started within 5 s, or an implicit intent with no component, ends the run;
            // only explicit intents are built as screens.
            if (next == null || next.getComponent() == null) {
                System.out.println("[example] the SDK now waits for a person");
                return;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // setup() creates, starts and resumes the screen so its views exist; the idle after it
            // lets posted work fill them before printing.
            Activity screen = Robolectric.buildActivity(cls, next).setup().get();
            Driver.idle();
            System.out.println("[example] screen " + cls.getSimpleName() + ":\n"
                    + Driver.texts(screen.getWindow().getDecorView()));
        }
    }
}
