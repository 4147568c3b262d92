package com.privirix.qcsdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.privirix.android.data.qcsdk.QCDataAPI;
import com.privirix.android.data.qcsdk.QCDataAPIConst;
import com.privirix.qcsdk.QCPlatform;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.QCSDKCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's part: it loads the SDK through QCPlatform as a game does, forwards its lifecycle and
 * prints each callback as it arrives. The init JSON comes in the Intent's "extra". It also reports
 * its own events through the data API: a channel login after each successful login.
 */
public class GameActivity extends Activity {

    /** One callback of the SDK. */
    public static final class Result {
        /**
         * Field order is stage, code, msg, but the SDK's callback passes code before stage; keep
         * the swap in the constructor call below.
         */
        public final int stage;
        public final int code;
        public final String msg;

        Result(int stage, int code, String msg) {
            this.stage = stage;
            this.code = code;
            this.msg = msg;
        }

        @Override
        public String toString() {
            return "stage " + stage + " code " + code + " " + msg;
        }
    }

    /**
     * Static and copy-on-write, so a test can read it while callbacks append; nothing here ever
     * clears it, so entries pile up across runs in one process.
     */
    public static final List<Result> results = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The data API is set up before the SDK so that it is ready when a login callback logs
            // an event.
            QCDataAPI.init(this, new JSONObject().put(QCDataAPIConst.kGameID, 1001)
                    .put(QCDataAPIConst.kGameVersion, "1.0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The init JSON comes from the Intent's "extra"; an Intent without it passes null to the
        // SDK.
        QCPlatform.initSDK(this, getIntent().getStringExtra("extra"), new QCSDKCallback() {
            @Override
            public void callback(int code, int stage, String msg) {
                System.out.println("[game] callback: stage " + stage + ", code " + code + ", " + msg);
                results.add(new Result(stage, code, msg));
                // Only a successful login carries a JSON msg with the user id; a msg that does not
                // parse is printed and no event is logged.
                if (stage == SDKPubConst.FuncLogin && code == SDKPubConst.ResultSuccess) {
                    try {
                        String userId = new JSONObject(msg).getString(SDKPubConst.kUserId);
                        QCDataAPI.logEvent(QCDataAPIConst.EVT_CHANNEL_LOGIN, new JSONObject()
                                .put(QCDataAPIConst.kChanAccount, userId).put(QCDataAPIConst.kChannel, "qc"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle step is forwarded after super, so the SDK follows the game's own activity
        // state.
        QCPlatform.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        QCPlatform.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        QCPlatform.getInstance().onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The SDK learns the answers to permission requests made through this activity only
        // through this forwarding.
        QCPlatform.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
