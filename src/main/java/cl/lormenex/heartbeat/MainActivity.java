/*
 * Main screen: it gives the device a persistent identifier, starts and stops a foreground
 * monitoring service, and shows the ping status it receives by broadcast. It also offers settings,
 * a PIN change, logout, a remote device search that can open a locate screen, and self-update. All
 * state shared with other screens lives in the PREFS preferences file: device_id, auth_token,
 * phone and terms_accepted. Every network call runs on a new thread and reports back through
 * runOnUiThread. The version check must fill latestVersion and latestUrl before the update button
 * can do anything.
 */
package cl.lormenex.heartbeat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Name of the preferences file that every read and write in this class uses; the literal
     * "device_id" keys used later equal KEY_DEVICE_ID.
     */
    public static final String PREFS = "heartbeat_prefs";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_LADO = "lado";
    /**
     * Action of the ping status broadcast handled by pingReceiver; from API 33 the receiver is
     * registered as not exported, so only broadcasts from inside the app reach it there.
     */
    public static final String ACTION_PING_STATUS = "cl.lormenex.heartbeat.PING_STATUS";
    /**
     * Compared with the remote "latest" value by compareVersions, which reads the last segment
     * "1-B" as 1 because safeInt keeps only digits, so this counts as 4.0.1.
     */
    private static final String APP_VERSION = "4.0.1-B";
    /**
     * A millisecond timestamp query parameter is appended on every request so that caches never
     * serve an old copy.
     */
    private static final String VERSION_URL = "https://heartbeat.example/api/version.json";

    private TextView lblState, lblDevice, lblLastPing, badgeVersion, updateText;
    private Button btnStart, btnUpdate, btnSearchDevice, btnKeywords, btnCloseSession, btnVoiceTest, btnTrainVoice, btnSkillTrain;
    private TextView linkPrivacy, linkTerms;
    private View updateBanner;

    /**
     * Written on a background thread by checkRemoteVersion and read on the UI thread after a
     * runOnUiThread post; both stay null until a strictly newer version with an https download URL
     * is found, and downloadAndInstall does nothing while latestUrl is null.
     */
    private String latestVersion = null;
    private String latestUrl = null;

    /**
     * Missing extras default to ok=false and ts=0, so a broadcast without extras shows ERROR
     * rather than a 1970 timestamp.
     */
    private final BroadcastReceiver pingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean ok = intent.getBooleanExtra("ok", false);
            long ts = intent.getLongExtra("ts", 0);
            updateOnline(ok, ts);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        lblState = findViewById(R.id.lblState);
        lblDevice = findViewById(R.id.lblDevice);
        lblLastPing = findViewById(R.id.lblLastPing);
        badgeVersion = findViewById(R.id.badgeVersion);
        updateBanner = findViewById(R.id.updateBanner);
        updateText = findViewById(R.id.updateText);
        btnStart = findViewById(R.id.btnStart);
        btnUpdate = findViewById(R.id.btnUpdate);
        btnSearchDevice = findViewById(R.id.btnSearchDevice);
        btnKeywords = findViewById(R.id.btnKeywords);
        btnCloseSession = findViewById(R.id.btnCloseSession);
        linkPrivacy = findViewById(R.id.linkPrivacy);
        linkTerms = findViewById(R.id.linkTerms);

        // The badge shows the same constant that the remote version check compares against.
        badgeVersion.setText("v" + APP_VERSION);

        // The identifier is generated once as "DISP_" plus a 12-character suffix and then
        // persisted, so a random fallback suffix stays the same across launches until app data is
        // cleared.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = "DISP_" + getStableDeviceSuffix();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        lblDevice.setText("Device: " + deviceId);

        btnStart.setOnClickListener(v -> startMonitoring());
        btnCloseSession.setOnClickListener(v -> openAjustesMenu());
        btnUpdate.setOnClickListener(v -> downloadAndInstall());
        btnSearchDevice.setOnClickListener(v -> openSearchDeviceDialog());
        btnKeywords.setOnClickListener(v ->
            startActivity(new Intent(MainActivity.this, KeywordsActivity.class)));

        btnVoiceTest = findViewById(R.id.btnVoiceTest);
        btnVoiceTest.setOnClickListener(v ->
            startActivity(new Intent(MainActivity.this, VoiceTestActivity.class)));

        btnTrainVoice = findViewById(R.id.btnTrainVoice);
        btnTrainVoice.setOnClickListener(v ->
            startActivity(new Intent(MainActivity.this, TrainVoiceActivity.class)));

        btnSkillTrain = findViewById(R.id.btnSkillTrain);
        btnSkillTrain.setOnClickListener(v ->
            startActivity(new Intent(MainActivity.this, SkillTrainActivity.class)));

        applySessionUI(false);

        linkPrivacy.setOnClickListener(v -> openUrl("https://heartbeat.example/privacy.php"));
        linkTerms.setOnClickListener(v -> openUrl("https://heartbeat.example/terms.php"));

        // When a permission is missing, the user is asked first and the battery exemption is
        // requested only after ACEPTAR; "Después" just closes the dialog. When everything is
        // granted, only the battery exemption request is made.
        if (!hasAllPermissions()) {
            new AlertDialog.Builder(this)
                .setTitle("Permitir todo · 1 click")
                .setMessage("Para que Pulso App funcione necesitamos:\n\n" +
                    "• Notificaciones (alertas de búsqueda)\n" +
                    "• Vibración\n" +
                    "• Micrófono (futuro: \"Pulso App\")\n" +
                    "• Excepción de batería (mantener pulso)\n\n" +
                    "Tocá ACEPTAR y aceptá los próximos diálogos del sistema.")
                .setPositiveButton("ACEPTAR TODOS", (d, w) -> requestAllPermissions())
                .setNegativeButton("Después", null)
                .setCancelable(false)
                .show();
        } else {
            requestBatteryWhitelist();
        }

        // The terms dialog appears on every launch until Acepto is tapped, and it can stack on top
        // of the permission dialog.
        if (!prefs.getBoolean("terms_accepted", false)) {
            showAcceptTermsDialog();
        }

        // HeartbeatService.isRunning is a static flag, so this reflects the service state even
        // when the activity is recreated while the service keeps running.
        applySessionUI(HeartbeatService.isRunning);

        // Network access on the main thread would throw, so the check runs on its own thread;
        // onResume starts another check, so a fresh launch performs two.
        new Thread(this::checkRemoteVersion).start();

        // With a saved session, restart monitoring automatically shortly after launch
        String token = prefs.getString("auth_token", null);
        // A non-empty saved auth_token means a logged-in session. The 500 ms delayed task checks
        // permissions and the running flag again when it fires, so monitoring never starts without
        // permissions and is never started twice.
        if (token != null && !token.isEmpty() && !HeartbeatService.isRunning) {
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                if (hasAllPermissions() && !HeartbeatService.isRunning) {
                    startMonitoring();
                }
            }, 500);
        }
    }

    /**
     * The receiver is registered in onStart and removed in onStop, so ping updates only reach the
     * screen while it is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter(ACTION_PING_STATUS);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(pingReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pingReceiver, f);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws if the receiver is not registered, so the failure is swallowed
        // to keep onStop from crashing.
        try { unregisterReceiver(pingReceiver); } catch (Exception ignored) {}
    }

    /**
     * Asks for the exemption only when the app is not already ignoring battery optimizations; if
     * the settings screen cannot be launched, the request is silently dropped.
     */
    private void requestBatteryWhitelist() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getPackageName()));
            try { startActivity(i); } catch (Exception ignored) {}
        }
    }

    /**
     * Shows ONLINE with the current time at once, before the service sends any status broadcast;
     * later broadcasts overwrite this.
     */
    private void startMonitoring() {
        Intent svc = new Intent(this, HeartbeatService.class);
        startForegroundService(svc);
        applySessionUI(true);
        updateOnline(true, System.currentTimeMillis());
    }

    /**
     * Sets OFFLINE directly, because no further status broadcast is handled once the service
     * stops.
     */
    private void stopMonitoring() {
        Intent svc = new Intent(this, HeartbeatService.class);
        stopService(svc);
        applySessionUI(false);
        lblState.setText("OFFLINE");
        lblState.setTextColor(getColor(R.color.offline));
    }

    /**
     * running=true hides the start button and shows close-session and feature buttons, and false
     * does the reverse. Only the buttons that could still be unset are null-checked; btnStart and
     * btnCloseSession are assumed found.
     */
    private void applySessionUI(boolean running) {
        btnStart.setVisibility(running ? View.GONE : View.VISIBLE);
        btnCloseSession.setVisibility(running ? View.VISIBLE : View.GONE);
        if (btnSearchDevice != null) btnSearchDevice.setVisibility(running ? View.VISIBLE : View.GONE);
        if (btnKeywords != null) btnKeywords.setVisibility(running ? View.VISIBLE : View.GONE);
        if (btnVoiceTest != null) btnVoiceTest.setVisibility(running ? View.VISIBLE : View.GONE);
        if (btnTrainVoice != null) btnTrainVoice.setVisibility(running ? View.VISIBLE : View.GONE);
        if (btnSkillTrain != null) btnSkillTrain.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    /**
     * Logout happens only through this confirmation's positive button.
     */
    private void confirmCloseSession() {
        new AlertDialog.Builder(this)
            .setTitle("Cerrar sesión")
            .setMessage("¿Cerrar sesión?\n\nEl dispositivo dejará de enviar pulsos y vas a tener que ingresar tu teléfono y PIN otra vez.")
            .setPositiveButton("Sí, cerrar sesión", (d, w) -> doFullLogout())
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * Shows the stored phone after the +56 prefix, or "?" when none is saved. Index 0 opens the
     * PIN change and index 1 the logout confirmation, matching the order of items.
     */
    private void openAjustesMenu() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String phone = p.getString("phone", "?");

        String[] items = {
            "🔑 Cambiar contraseña",
            "🚪 Cerrar sesión"
        };
        new AlertDialog.Builder(this)
            .setTitle("Ajustes · +56" + phone)
            .setItems(items, (d, which) -> {
                if (which == 0) openChangePinDialog();
                else if (which == 1) confirmCloseSession();
            })
            .setNegativeButton("Cerrar", null)
            .show();
    }

    /**
     * Builds the form in code; the padding converts 16 dp to pixels, so a density of 2.0 gives 32
     * px. LengthFilter caps input at 4 characters, so validation can fail only on PINs that are
     * too short or on a mismatch.
     */
    private void openChangePinDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, 0);

        TextView lbl1 = new TextView(this);
        lbl1.setText("NUEVO PIN (4 dígitos)");
        lbl1.setTextSize(11);
        layout.addView(lbl1);
        EditText pin1 = new EditText(this);
        pin1.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin1.setHint("Nuevo PIN");
        pin1.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(4) });
        pin1.setSingleLine(true);
        layout.addView(pin1);

        TextView lbl2 = new TextView(this);
        lbl2.setText("CONFIRMAR NUEVO PIN");
        lbl2.setTextSize(11);
        layout.addView(lbl2);
        EditText pin2 = new EditText(this);
        pin2.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin2.setHint("Repetir PIN");
        pin2.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(4) });
        pin2.setSingleLine(true);
        layout.addView(pin2);

        new AlertDialog.Builder(this)
            .setTitle("🔑 Cambiar contraseña")
            .setMessage("Ingresá tu nuevo PIN dos veces. La sesión actual se mantiene activa.")
            .setView(layout)
            .setPositiveButton("CAMBIAR", (d, w) -> {
                String p1 = pin1.getText().toString();
                String p2 = pin2.getText().toString();
                if (p1.length() != 4 || p2.length() != 4) {
                    new AlertDialog.Builder(this).setMessage("El PIN debe tener 4 dígitos").setPositiveButton("OK", null).show();
                    return;
                }
                if (!p1.equals(p2)) {
                    new AlertDialog.Builder(this).setMessage("Los PINs no coinciden").setPositiveButton("OK", null).show();
                    return;
                }
                doChangePin(p1);
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * POSTs device_id, auth_token and new_pin as JSON, with an empty string for any missing
     * preference. On {"ok":true} it stores the returned auth_token; otherwise it shows the
     * server's "error" text, "Respuesta inválida" for unparseable JSON, or the exception message
     * on network failure.
     */
    private void doChangePin(String newPin) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String deviceId = p.getString("device_id", "");
        String token = p.getString("auth_token", "");

        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("https://heartbeat.example/api/change_pin.php").openConnection();
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                c.setDoOutput(true);
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                JSONObject body = new JSONObject();
                body.put("device_id", deviceId);
                body.put("auth_token", token);
                body.put("new_pin", newPin);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                }
                int code = c.getResponseCode();
                StringBuilder resp = new StringBuilder();
                // For status 400 and above the body comes from the error stream, so the server's
                // JSON error text can still be parsed and shown.
                java.io.InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
                if (is != null) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                        String line; while ((line = br.readLine()) != null) resp.append(line);
                    }
                }
                c.disconnect();
                String responseText = resp.toString();
                runOnUiThread(() -> {
                    try {
                        JSONObject obj = new JSONObject(responseText);
                        if (obj.optBoolean("ok")) {
                            // When the server omits auth_token, the old token is written back, so
                            // the session stays valid either way.
                            String newToken = obj.optString("auth_token", token);
                            p.edit().putString("auth_token", newToken).apply();
                            new AlertDialog.Builder(this)
                                .setTitle("✓ Contraseña cambiada")
                                .setMessage("Tu nuevo PIN es " + newPin + ".")
                                .setPositiveButton("OK", null).show();
                        } else {
                            new AlertDialog.Builder(this)
                                .setTitle("Error")
                                .setMessage(obj.optString("error", "no se pudo cambiar"))
                                .setPositiveButton("OK", null).show();
                        }
                    } catch (Exception e) {
                        new AlertDialog.Builder(this).setTitle("Error").setMessage("Respuesta inválida").setPositiveButton("OK", null).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle("Error de red").setMessage(e.getMessage()).setPositiveButton("OK", null).show());
            }
        }).start();
    }

    /**
     * Removes only auth_token; device_id, phone and terms_accepted stay, so a later login keeps
     * the same device identifier. CLEAR_TOP with NEW_TASK plus finish leaves the login screen as
     * the visible task.
     */
    private void doFullLogout() {
        stopMonitoring();
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        p.edit().remove("auth_token").apply();
        Intent i = new Intent(this, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * The dialog cannot be cancelled, so it closes only through Acepto, which persists
     * terms_accepted.
     */
    private void showAcceptTermsDialog() {
        new AlertDialog.Builder(this)
            .setTitle("Bienvenido a Pulso App")
            .setMessage("Al usar esta aplicación aceptás nuestra Política de Privacidad y los Términos y Condiciones.\n\n" +
                "• La app envía un pulso cada 30 segundos al servidor para saber si está online\n" +
                "• El audio nunca sale del teléfono\n" +
                "• La búsqueda remota requiere clave (PIN)\n\n" +
                "Podés leer las políticas completas en los enlaces al final de la pantalla.")
            .setPositiveButton("Acepto", (d, w) ->
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("terms_accepted", true).apply())
            .setCancelable(false)
            .show();
    }

    /**
     * When no app can open the link, the failure is ignored and nothing happens.
     */
    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {}
    }

    /**
     * ts is epoch milliseconds, shown as HH:mm:ss in the default locale and time zone. On failure
     * only the state label changes, so the last successful ping time stays visible.
     */
    private void updateOnline(boolean ok, long ts) {
        if (ok) {
            lblState.setText("ONLINE");
            lblState.setTextColor(getColor(R.color.online));
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            lblLastPing.setText("Último ping: " + sdf.format(new Date(ts)));
        } else {
            lblState.setText("ERROR");
            lblState.setTextColor(getColor(R.color.offline));
        }
    }

    /**
     * Runs on a background thread. It sends a timestamp query parameter and no-cache headers,
     * ignores any status other than 200, and posts the banner only when "latest" is strictly newer
     * than APP_VERSION. Every exception is swallowed, so a failed check simply shows no banner.
     */
    private void checkRemoteVersion() {
        try {
            String urlStr = VERSION_URL + "?_=" + System.currentTimeMillis();
            HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            c.setRequestProperty("Pragma", "no-cache");
            c.setUseCaches(false);
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            int code = c.getResponseCode();
            if (code != 200) { c.disconnect(); return; }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                String line; while ((line = br.readLine()) != null) sb.append(line);
            }
            c.disconnect();
            JSONObject obj = new JSONObject(sb.toString());
            String latest = obj.optString("latest", "");
            String dlUrl = obj.optString("downloadUrl", "");
            if (latest.isEmpty()) return;
            // With APP_VERSION 4.0.1-B, a remote "4.0.1" compares equal and shows nothing, while
            // "4.0.2" or "4.1" show the banner.
            if (compareVersions(latest, APP_VERSION) > 0) {
                String resolvedUrl = dlUrl.startsWith("http") ? dlUrl : "https://heartbeat.example" + dlUrl;
                if (!resolvedUrl.toLowerCase(Locale.ROOT).startsWith("https://")) return;
                latestVersion = latest;
                latestUrl = resolvedUrl;
                runOnUiThread(this::showUpdateBanner);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runs on the UI thread, reading the latestVersion set just before the runOnUiThread post.
     */
    private void showUpdateBanner() {
        updateText.setText("🔔 Nueva versión v" + latestVersion + " disponible");
        updateBanner.setVisibility(View.VISIBLE);
    }

    /**
     * Compares dot-separated segments as numbers, counting missing segments as 0. For example,
     * "4.0.2" vs "4.0.1-B" gives 2 vs 1, so the result is positive; "4.0" vs "4.0.0" returns 0.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int max = Math.max(pa.length, pb.length);
        for (int i = 0; i < max; i++) {
            int va = i < pa.length ? safeInt(pa[i]) : 0;
            int vb = i < pb.length ? safeInt(pb[i]) : 0;
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    /**
     * Strips every non-digit, so "1-B" becomes 1. Empty or overflowing digit strings make parseInt
     * throw, and those become 0.
     */
    private static int safeInt(String s) {
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); }
        catch (Exception e) { return 0; }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so it is checked only there;
     * RECORD_AUDIO is always checked. The battery exemption is not part of this test.
     */
    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        }
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /**
     * Requests only the runtime permissions still missing, with request code 1001. The battery
     * exemption screen is launched right after, without waiting for the permission result.
     */
    private void requestAllPermissions() {
        java.util.List<String> perms = new java.util.ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            perms.add(android.Manifest.permission.POST_NOTIFICATIONS);
        }
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            perms.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (!perms.isEmpty()) {
            androidx.core.app.ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), 1001);
        }
        requestBatteryWhitelist();
    }

    /**
     * Builds the search form in code. Each saved favourite becomes a button: a tap searches at
     * once and closes the dialog, and a long press asks before removing it from FavoritesStore. A
     * removed favourite's button stays in the open dialog until it is rebuilt.
     */
    private void openSearchDeviceDialog() {
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, 0);

        java.util.List<FavoritesStore.Fav> favs = FavoritesStore.getAll(this);
        if (!favs.isEmpty()) {
            android.widget.TextView lblFav = new android.widget.TextView(this);
            lblFav.setText("⭐ MIS FAVORITOS (toca para usar)");
            lblFav.setTextSize(11);
            lblFav.setPadding(0, 0, 0, 6);
            layout.addView(lblFav);
            for (int i = 0; i < favs.size(); i++) {
                FavoritesStore.Fav f = favs.get(i);
                Button b = new Button(this);
                b.setText("⭐ " + f.displayLabel());
                b.setBackgroundColor(0xFF334155);
                b.setTextColor(0xFFFFFFFF);
                b.setAllCaps(false);
                b.setOnLongClickListener(v -> {
                    new AlertDialog.Builder(this)
                        .setTitle("Quitar favorito")
                        .setMessage("Quitar " + f.displayLabel() + " de favoritos?")
                        .setPositiveButton("Sí, quitar", (d, w) -> {
                            FavoritesStore.remove(this, f.phone, f.keyword);
                            Toast.makeText(this, "Quitado", Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton("No", null)
                        .show();
                    return true;
                });
                b.setOnClickListener(v -> {
                    sendRemoteFind(f.phone, f.keyword);
                    // The dialog instance is stored as the tag of its content view after show(),
                    // so a favourite button reaches the dialog through its own root view and
                    // closes it.
                    Dialog tag = (Dialog) v.getRootView().findViewById(android.R.id.content).getTag();
                    if (tag != null) tag.dismiss();
                });
                android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 6);
                b.setLayoutParams(lp);
                layout.addView(b);
            }
            android.widget.TextView gap = new android.widget.TextView(this);
            gap.setText("\nO BUSCAR UNO NUEVO:");
            gap.setTextSize(11);
            gap.setPadding(0, 16, 0, 8);
            layout.addView(gap);
        }

        android.widget.TextView lbl1 = new android.widget.TextView(this);
        lbl1.setText("TELEFONO DEL DISPOSITIVO");
        lbl1.setTextSize(11);
        layout.addView(lbl1);

        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        android.widget.TextView prefix = new android.widget.TextView(this);
        prefix.setText("+56  ");
        prefix.setTextSize(16);
        row.addView(prefix);
        EditText phoneEt = new EditText(this);
        phoneEt.setHint("9XXXXXXXX");
        phoneEt.setSingleLine(true);
        phoneEt.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        phoneEt.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(phoneEt);
        layout.addView(row);

        android.widget.TextView lblGap = new android.widget.TextView(this);
        lblGap.setText(" ");
        layout.addView(lblGap);

        android.widget.TextView lbl2 = new android.widget.TextView(this);
        lbl2.setText("PALABRA CLAVE DEL DUEÑO");
        lbl2.setTextSize(11);
        layout.addView(lbl2);
        EditText keyEt = new EditText(this);
        keyEt.setHint("ej: Lucas");
        keyEt.setSingleLine(true);
        layout.addView(keyEt);

        AlertDialog searchDialog = new AlertDialog.Builder(this)
            .setTitle("🔍 Buscar dispositivo")
            .setMessage("Pedile a tu amigo su numero y una de sus 3 palabras clave configuradas.\n" +
                "El dispositivo va a vibrar en pocos segundos.")
            .setView(layout)
            .setPositiveButton("BUSCAR", (d, w) -> {
                // Keeps only the digits, so "9 8765-4321" becomes "987654321" (9 digits). At least
                // 8 digits and a non-empty keyword are required, otherwise an error dialog is
                // shown and no request is sent.
                String phoneRaw = phoneEt.getText().toString().trim().replaceAll("[^0-9]", "");
                String key = keyEt.getText().toString().trim();
                if (phoneRaw.length() < 8 || key.isEmpty()) {
                    new AlertDialog.Builder(this).setMessage("Telefono y palabra clave son obligatorios")
                        .setPositiveButton("OK", null).show();
                    return;
                }
                sendRemoteFind(phoneRaw, key);
            })
            .setNegativeButton("Cancelar", null)
            .show();
        // A tapped favourite finds the dialog through this tag and closes it.
        searchDialog.findViewById(android.R.id.content).setTag(searchDialog);
    }

    /**
     * POSTs the target phone and keyword, plus requester_phone when this device has a saved phone.
     * A 200 reply with a session_token opens LocateInProgressActivity with that token, the target
     * phone, and the server's "matched" keyword, or the typed one when it is absent. Every other
     * outcome goes to showSearchResult.
     */
    private void sendRemoteFind(String phoneRaw, String keyword) {
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("https://heartbeat.example/api/find.php").openConnection();
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                c.setDoOutput(true);
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                JSONObject body = new JSONObject();
                body.put("phone", phoneRaw);
                body.put("keyword", keyword);
                String myPhone = getSharedPreferences(PREFS, MODE_PRIVATE).getString("phone", "");
                if (!myPhone.isEmpty()) body.put("requester_phone", myPhone);
                try (java.io.OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                }
                int code = c.getResponseCode();
                StringBuilder resp = new StringBuilder();
                // Reading the error stream for status 400 and above keeps the server's error text
                // available for the result dialog.
                InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
                if (is != null) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                        String line; while ((line = br.readLine()) != null) resp.append(line);
                    }
                }
                c.disconnect();
                String responseText = resp.toString();
                runOnUiThread(() -> {
                    if (code == 200) {
                        try {
                            JSONObject obj = new JSONObject(responseText);
                            String token = obj.optString("session_token", "");
                            String matched = obj.optString("matched", keyword);
                            if (!token.isEmpty()) {
                                Intent intent = new Intent(MainActivity.this, LocateInProgressActivity.class);
                                intent.putExtra("session_token", token);
                                intent.putExtra("target_phone", phoneRaw);
                                intent.putExtra("keyword", matched);
                                startActivity(intent);
                                return;
                            }
                        } catch (Exception ignored) {}
                    }
                    // Reached for non-200 codes, and also for a 200 whose body is not JSON or has
                    // no session_token; that case shows the generic "search sent" message.
                    showSearchResult(code, responseText, "+56" + phoneRaw);
                });
            } catch (Exception e) {
                // -1 marks a network or I/O failure, so the dialog title reads "Error -1" and the
                // exception message is the body.
                runOnUiThread(() -> showSearchResult(-1, e.getMessage(), "+56" + phoneRaw));
            }
        }).start();
    }

    /**
     * Only 200 and 401 get fixed texts; any other code shows the raw response body or exception
     * message.
     */
    private void showSearchResult(int code, String body, String targetPhone) {
        String title, msg;
        if (code == 200) {
            title = "✅ Búsqueda enviada";
            msg = "El dispositivo " + targetPhone + " va a empezar a vibrar y notificar. Cuando lo encuentre, va a confirmar.";
        } else if (code == 401) {
            title = "❌ Clave incorrecta";
            msg = "La clave (PIN) no coincide con la del dispositivo solicitado.";
        } else {
            title = "Error " + code;
            msg = body;
        }
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("OK", null).show();
    }

    /**
     * Uses the first 12 characters of ANDROID_ID, upper-cased, when it has at least 12. Otherwise
     * it takes the first 12 characters of a random UUID, which include the hyphen at index 8, for
     * example "1B4E28BA-2FA1".
     */
    private String getStableDeviceSuffix() {
        try {
            String androidId = android.provider.Settings.Secure.getString(
                getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (androidId != null && androidId.length() >= 12) {
                return androidId.substring(0, 12).toUpperCase();
            }
        } catch (Exception ignored) {}
        return UUID.randomUUID().toString().substring(0, 12).toUpperCase();
    }

    /**
     * Needs latestUrl from a prior version check. It disables the button, deletes earlier .apk
     * files in the cache directory, and downloads to a timestamped file. It adds a cache-busting
     * parameter with "&" or "?" depending on whether the URL already has a query. Timeouts are 15
     * s to connect and 120 s between reads.
     */
    private void downloadAndInstall() {
        if (latestUrl == null) return;
        btnUpdate.setEnabled(false);
        btnUpdate.setText("DESCARGANDO 0%...");

        java.io.File cacheDir = getCacheDir();
        java.io.File[] olds = cacheDir.listFiles((dir, name) -> name.endsWith(".apk"));
        for (java.io.File f : olds) { try { f.delete(); } catch (Exception ignored) {} }
        String timestamped = "hb_" + System.currentTimeMillis() + ".apk";
        final java.io.File apk = new java.io.File(cacheDir, timestamped);

        new Thread(() -> {
            try {
                // "…/app.apk" becomes "…/app.apk?_=<ms>", while "…/get?v=4" becomes
                // "…/get?v=4&_=<ms>".
                String url = latestUrl + (latestUrl.contains("?") ? "&" : "?") + "_=" + System.currentTimeMillis();
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestProperty("Cache-Control", "no-cache, no-store");
                c.setUseCaches(false);
                c.setConnectTimeout(15000);
                c.setReadTimeout(120000);
                int code = c.getResponseCode();
                if (code != 200) {
                    c.disconnect();
                    runOnUiThread(() -> downloadFailed("HTTP " + code));
                    return;
                }
                int total = c.getContentLength();
                try (InputStream is = c.getInputStream();
                     java.io.FileOutputStream fos = new java.io.FileOutputStream(apk)) {
                    byte[] buf = new byte[16384];
                    long downloaded = 0;
                    int n, lastPct = -1;
                    while ((n = is.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        downloaded += n;
                        // getContentLength returns -1 when the length is unknown, so progress then
                        // stays at 0% for the whole download.
                        if (total > 0) {
                            // With total 2,000,000 and 1,000,000 bytes downloaded, pct is 50 and
                            // the label updates. Only exact multiples of 5 are posted, and lastPct
                            // stops repeats, so a chunk that jumps past a multiple skips that
                            // step.
                            int pct = (int) (downloaded * 100 / total);
                            if (pct != lastPct && (pct % 5 == 0)) {
                                final int p = pct;
                                runOnUiThread(() -> btnUpdate.setText("DESCARGANDO " + p + "%..."));
                                lastPct = pct;
                            }
                        }
                    }
                    fos.flush();
                    // Flushes and syncs the file to disk before the stream closes, so the
                    // installer reads complete content.
                    fos.getFD().sync();
                }
                c.disconnect();
                // Files under 100,000 bytes are treated as truncated or as an error page: the
                // failure is posted and the file is deleted.
                if (apk.length() < 100000) {
                    long size = apk.length();
                    runOnUiThread(() -> downloadFailed("APK descargado incompleto: " + size + " bytes"));
                    apk.delete();
                    return;
                }
                runOnUiThread(() -> launchInstaller(apk));
            } catch (Exception e) {
                runOnUiThread(() -> downloadFailed(e.getMessage()));
            }
        }).start();
    }

    /**
     * Restores the button so the user can retry.
     */
    private void downloadFailed(String err) {
        btnUpdate.setEnabled(true);
        btnUpdate.setText("ACTUALIZAR");
        new AlertDialog.Builder(this)
            .setTitle("Error al descargar")
            .setMessage("No se pudo descargar la APK: " + err)
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * The authority getPackageName()+".fileprovider" must match a FileProvider declared for the
     * app, or getUriForFile throws and the failure dialog is shown. The read grant lets the
     * package installer open the cached file. The "INSTALANDO..." label serves as the marker that
     * onResume checks.
     */
    private void launchInstaller(java.io.File apk) {
        try {
            Uri uri = androidx.core.content.FileProvider.getUriForFile(
                this, getPackageName() + ".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            btnUpdate.setText("INSTALANDO...");
        } catch (Exception e) {
            downloadFailed(e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the installer with the label still at "INSTALANDO..." means no update
        // replaced the app, so the button is reset for a retry.
        if (btnUpdate != null && "INSTALANDO...".contentEquals(btnUpdate.getText())) {
            btnUpdate.setEnabled(true);
            btnUpdate.setText("ACTUALIZAR");
        }
        // Each resume checks the version again, so a release published while the app was in the
        // background still brings up the banner.
        new Thread(this::checkRemoteVersion).start();
    }
}
