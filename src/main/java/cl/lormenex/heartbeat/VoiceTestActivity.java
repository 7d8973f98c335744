/*
 * Voice test: btnListen starts and stops a WakeWordHelper; lblListen tells whether it listens and
 * lblHeard shows the keyword and text of a confirmed match, or the error that stopped listening.
 */
package cl.lormenex.heartbeat;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class VoiceTestActivity extends AppCompatActivity implements WakeWordHelper.WakeWordCallback {

    private WakeWordHelper helper;
    /**
     * The state the button toggles. It is set before start or stop is called.
     */
    private boolean listening = false;
    private Button btnListen;
    private TextView lblListen, lblHeard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_test);
        btnListen = findViewById(R.id.btnListen);
        lblListen = findViewById(R.id.lblListen);
        lblHeard = findViewById(R.id.lblHeard);
        helper = new WakeWordHelper(this, this);
        btnListen.setOnClickListener(v -> setListening(!listening));
        // Calling with false at creation shows the idle labels and makes sure the helper is
        // stopped from the start.
        setListening(false);
    }

    private void setListening(boolean on) {
        listening = on;
        if (on) helper.start(); else helper.stop();
        btnListen.setText(on ? "DETENER" : "ESCUCHAR");
        lblListen.setText(on ? "Escuchando... decí \"okey papi, buscame <palabra>\"" : "No escucha");
    }

    @Override
    public void onMatch(String keyword, String triggerText) {
        // Unlike onError, this updates the view directly, without runOnUiThread.
        lblHeard.setText("\u2713 " + keyword.trim() + " \u00b7 o\u00ed: \"" + triggerText + "\"");
    }

    @Override
    public void onError(String msg) {
        // Posted to the UI thread, so onError may arrive on any thread. It also stops the helper
        // and resets the button and labels.
        runOnUiThread(() -> {
            lblHeard.setText(msg);
            setListening(false);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper whether or not it is listening.
        helper.release();
    }
}
