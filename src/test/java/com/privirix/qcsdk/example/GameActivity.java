package com.privirix.qcsdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.privirix.qcsdk.QCPlatform;
import com.privirix.qcsdk.misc.QCSDKCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's part: it loads the SDK through QCPlatform as a game does, forwards its lifecycle and
 * prints each callback as it arrives. The init JSON comes in the Intent's "extra".
 */
public class GameActivity extends Activity {

    /** One callback of the SDK. */
    public static final class Result {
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

    public static final List<Result> results = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QCPlatform.initSDK(this, getIntent().getStringExtra("extra"), new QCSDKCallback() {
            @Override
            public void callback(int code, int stage, String msg) {
                System.out.println("[game] callback: stage " + stage + ", code " + code + ", " + msg);
                results.add(new Result(stage, code, msg));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        QCPlatform.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
