/*
 * Foreground service that keeps the device "online": every 30 s it posts the saved device_id and
 * auth_token to ping.php on a worker thread and broadcasts MainActivity.ACTION_PING_STATUS to this
 * app with the result. When the ping's answer carries an open search aimed at this phone, it
 * vibrates and opens LocateAlertActivity through a full-screen notification.
 */
package cl.lormenex.heartbeat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONObject;

public class HeartbeatService extends Service {

    /**
     * Static and volatile so that other components and the ping thread can read it. onStartCommand
     * uses it to post pulse only once, however many times the service is started.
     */
    public static volatile boolean isRunning = false;

    private static final String PING_URL = "https://heartbeat.example/api/ping.php";
    private static final long PING_MS = 30000;
    private static final String CHANNEL_ID = "heartbeat";
    private static final int NOTIF_RUNNING = 1;
    private static final int NOTIF_LOCATE = 2;

    /**
     * Runs on the main looper: pulse is scheduled here and alert runs here, while ping runs on its
     * own thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Token of the search already alerted, so later pings of the same search don't alert again. */
    private String alertedToken = null;

    /**
     * Each run starts a new thread for ping and reschedules itself 30 s later. It does not wait
     * for the previous ping, so a slow ping can overlap the next one.
     */
    private final Runnable pulse = new Runnable() {
        @Override
        public void run() {
            new Thread(HeartbeatService.this::ping).start();
            handler.postDelayed(this, PING_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Both the running notification and the full-screen locate alert are posted on this one
        // high-importance channel.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
            getString(R.string.hb_channel_name), NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(getString(R.string.hb_channel_desc));
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
        // startForeground is called in onCreate, so the service is in the foreground before the
        // first ping.
        startForeground(NOTIF_RUNNING, new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_radar)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Monitoreo activo")
            .setOngoing(true)
            .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunning) {
            isRunning = true;
            handler.post(pulse);
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // This stops future pulses only. A ping thread that has already started still finishes and
        // sends its broadcast.
        handler.removeCallbacks(pulse);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void ping() {
        // Missing preferences are sent as empty strings. ok stays false when there is no response,
        // the JSON fails to parse or any other exception occurs, so the status broadcast is still
        // sent and reports failure.
        SharedPreferences sp = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE);
        boolean ok = false;
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", sp.getString(MainActivity.KEY_DEVICE_ID, ""));
            body.put("auth_token", sp.getString(LoginActivity.KEY_AUTH_TOKEN, ""));
            String resp = LocateInProgressActivity.httpPost(PING_URL, body.toString());
            if (resp != null) {
                JSONObject r = new JSONObject(resp);
                ok = r.optBoolean("ok");
                String token = r.optString("session_token", "");
                // Alerts only when the ping succeeded with a non-empty session_token that differs
                // from the last one alerted. For tokens A, A, B this alerts twice: once for A and
                // once for B. alertedToken is set on the worker thread before alert is posted to
                // the main thread.
                if (ok && !token.isEmpty() && !token.equals(alertedToken)) {
                    alertedToken = token;
                    handler.post(() -> alert(token, r.optString("requester_phone", "")));
                }
            }
        } catch (Exception ignored) {}
        // setPackage limits the broadcast to this app. ts records the wall-clock time at which the
        // ping ended.
        Intent status = new Intent(MainActivity.ACTION_PING_STATUS).setPackage(getPackageName());
        status.putExtra("ok", ok);
        status.putExtra("ts", System.currentTimeMillis());
        sendBroadcast(status);
    }

    private void alert(String token, String requester) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The pattern is 0 ms delay, 800 ms on, 400 ms off, repeating from index 0, so the phone
        // vibrates until something cancels it, as StopLocateReceiver does.
        if (v != null) v.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 400}, 0));
        Intent i = new Intent(this, LocateAlertActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(LocateAlertActivity.EXTRA_TOKEN, token)
            .putExtra(LocateAlertActivity.EXTRA_REQUESTER, requester);
        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an earlier pending
        // intent, so the notification opens the newest token.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fixed id NOTIF_LOCATE replaces any earlier locate alert. The requester's digits are
        // shown with +56 in front.
        getSystemService(NotificationManager.class).notify(NOTIF_LOCATE, new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_radar)
            .setContentTitle("Te están buscando")
            .setContentText("+56" + requester)
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setAutoCancel(true)
            .build());
    }
}
