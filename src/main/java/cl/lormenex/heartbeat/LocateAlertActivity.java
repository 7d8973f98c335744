/*
 * Shows a full-screen alert, even over the lock screen, telling the user that someone is looking
 * for them, with a button that ends the search. The caller passes a session token and a requester
 * phone as intent extras. The button sends an explicit STOP_LOCATE broadcast to StopLocateReceiver
 * carrying the token, then closes the screen.
 */
package cl.lormenex.heartbeat;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity full-screen que avisa que alguien te busca y permite detener la búsqueda.
 * Funciona sobre el lockscreen gracias a setShowWhenLocked/setTurnScreenOn.
 */
public class LocateAlertActivity extends AppCompatActivity {

    public static final String EXTRA_TOKEN = "session_token";
    public static final String EXTRA_REQUESTER = "requester_phone";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Despertar pantalla y mostrar sobre lockscreen
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }
        // Keep-screen-on is added on every version, so the API 27 branch also keeps the display
        // on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_locate_alert);

        final String token = getIntent().getStringExtra(EXTRA_TOKEN);
        final String requester = getIntent().getStringExtra(EXTRA_REQUESTER);

        TextView lblFrom = findViewById(R.id.lblFrom);
        // A null or empty requester shows a generic message instead of a number.
        if (requester != null && !requester.isEmpty()) {
            lblFrom.setText("+56" + requester);
        } else {
            lblFrom.setText("Alguien te busca");
        }

        Button btnHere = findViewById(R.id.btnHere);
        btnHere.setOnClickListener(v -> {
            // Detener la búsqueda vía StopLocateReceiver
            Intent i = new Intent(this, StopLocateReceiver.class);
            i.setAction("cl.lormenex.heartbeat.STOP_LOCATE");
            // A missing token is sent as "", so the receiver never gets a null extra.
            i.putExtra(EXTRA_TOKEN, token != null ? token : "");
            sendBroadcast(i);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
