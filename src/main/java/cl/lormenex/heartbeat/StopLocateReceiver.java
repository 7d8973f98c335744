/*
 * Receives the explicit STOP_LOCATE broadcast of LocateAlertActivity: stops the alert's vibration
 * and, off the main thread, tells the backend that this side ("b") ended the search.
 */
package cl.lormenex.heartbeat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.json.JSONObject;

public class StopLocateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) v.cancel();
        String token = intent.getStringExtra(LocateAlertActivity.EXTRA_TOKEN);
        PendingResult pending = goAsync();
        new Thread(() -> {
            String payload = "{\"session_token\":" + JSONObject.quote(token) + ",\"ended_by\":\"b\"}";
            LocateInProgressActivity.httpPost("https://api.heartbeat.example/api/cancel_locate.php", payload);
            pending.finish();
        }).start();
    }
}
