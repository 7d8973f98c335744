/*
 * Runs the searching side of a locate session: it polls the session status, shows elapsed time and
 * enforces a local time limit. pollStatus runs on the main handler, fetches on a worker thread and
 * posts the parsed reply back. It reschedules itself only while the status stays "active" or the
 * fetch fails, so only one poll chain exists at a time. The active flag, changed only on the main
 * thread, ends the chain on cancel, timeout, a non-active status or destroy. A finished session
 * can be saved as a favorite through FavoritesStore.
 */
package cl.lormenex.heartbeat;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Pantalla del lado del que busca.
 * Polling cada 2s a locate_status.php. Cuando el status deja de ser 'active',
 * muestra un mensaje y ofrece agregar el contacto a favoritos.
 * Tiene un botón para cancelar la búsqueda.
 */
public class LocateInProgressActivity extends AppCompatActivity {

    public static final String EXTRA_TOKEN = "session_token";
    public static final String EXTRA_TARGET = "target_phone";
    public static final String EXTRA_KEYWORD = "keyword";

    /**
     * This is the delay from one reply being handled to the next poll, so the real period is two
     * seconds plus the request time.
     */
    private static final long POLL_MS = 2000;
    /**
     * Compared with whole elapsed seconds using ">", so the stop fires on the first poll after 120
     * s, e.g. at 121 or 122 s.
     */
    private static final long MAX_S = 120;

    private String sessionToken, targetPhone, keyword;
    private long startedAt;
    private boolean active = true;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView lblTarget, lblElapsed, lblStatus;
    private Button btnStop;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_locate_in_progress);

        sessionToken = getIntent().getStringExtra(EXTRA_TOKEN);
        targetPhone = getIntent().getStringExtra(EXTRA_TARGET);
        keyword = getIntent().getStringExtra(EXTRA_KEYWORD);
        startedAt = System.currentTimeMillis();

        lblTarget = findViewById(R.id.lblTarget);
        lblElapsed = findViewById(R.id.lblElapsed);
        lblStatus = findViewById(R.id.lblStatus);
        btnStop = findViewById(R.id.btnStop);

        lblTarget.setText("+56" + (targetPhone != null ? targetPhone : "?"));
        lblStatus.setText("Vibrando con palabra: " + (keyword != null ? "\"" + keyword + "\"" : ""));
        // The stop button always reports "a" as the side that ended the session.
        btnStop.setOnClickListener(v -> stopAndClose("a"));

        // Without a token nothing can be polled or cancelled, so the screen closes before any poll
        // is scheduled.
        if (sessionToken == null || sessionToken.isEmpty()) {
            finish();
            return;
        }
        scheduleNextPoll();
    }

    private void scheduleNextPoll() {
        handler.postDelayed(this::pollStatus, POLL_MS);
    }

    private void pollStatus() {
        if (!active) return;
        // Whole seconds since onCreate; the label only updates on poll ticks.
        long elapsed = (System.currentTimeMillis() - startedAt) / 1000;
        lblElapsed.setText(elapsed + "s");
        if (elapsed > MAX_S) {
            // Tope local de duración de la sesión
            stopAndClose("a");
            return;
        }
        new Thread(() -> {
            String url = "https://api.heartbeat.example/api/locate_status.php?session_token=" + Uri.encode(sessionToken);
            String body = httpGet(url);
            handler.post(() -> {
                // Checked again because the user may have cancelled, or the activity been
                // destroyed, while the request was running; a late reply must not reschedule or
                // open a dialog.
                if (!active) return;
                try {
                    // A network failure (null body) and an unparsable body both just retry on the
                    // next tick.
                    if (body == null) { scheduleNextPoll(); return; }
                    JSONObject r = new JSONObject(body);
                    String st = r.optString("status", "");
                    // Any status other than "active", including a missing one, ends polling for
                    // good.
                    if (!"active".equals(st)) {
                        active = false;
                        showEndedDialog(st, r.optString("ended_by", ""));
                    } else {
                        scheduleNextPoll();
                    }
                } catch (Exception e) {
                    scheduleNextPoll();
                }
            });
        }).start();
    }

    private void stopAndClose(String by) {
        // Clearing active first makes any in-flight poll reply be ignored. The cancel result is
        // not checked, and finish runs after the POST returns or fails.
        active = false;
        btnStop.setEnabled(false);
        btnStop.setText("Cancelando...");
        new Thread(() -> {
            String url = "https://api.heartbeat.example/api/cancel_locate.php";
            String payload = "{\"session_token\":" + JSONObject.quote(sessionToken) + ",\"ended_by\":" + JSONObject.quote(by) + "}";
            httpPost(url, payload);
            handler.post(() -> finish());
        }).start();
    }

    private void showEndedDialog(String status, String by) {
        String msg;
        // Known statuses get fixed messages; any other value is shown as received.
        if ("cancelled_by_b".equals(status)) msg = "El otro celular detuvo la búsqueda.";
        else if ("timeout".equals(status)) msg = "La sesión expiró por tiempo (120s).";
        else if ("cancelled_by_a".equals(status)) msg = "Cancelaste la búsqueda.";
        else msg = "Sesión terminada: " + status;

        boolean alreadyFav = targetPhone != null && keyword != null
            && FavoritesStore.exists(this, targetPhone, keyword);
        String suffix = alreadyFav ? "" : "\n\n¿Agregar +56" + targetPhone + " (" + keyword
            + ") a tus favoritos para buscarlo más rápido la próxima vez?";

        // With the pair already a favorite, or with phone or keyword missing, only OK is offered.
        if (alreadyFav || targetPhone == null || keyword == null) {
            new AlertDialog.Builder(this)
                .setTitle("Búsqueda finalizada")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", (d,w) -> finish())
                .show();
        } else {
            // Not cancelable, so one of the buttons must be chosen, and each of them ends the
            // activity.
            new AlertDialog.Builder(this)
                .setTitle("Búsqueda finalizada")
                .setMessage(msg + suffix)
                .setCancelable(false)
                .setPositiveButton("Sí, agregar", (d,w) -> askForAliasAndSave())
                .setNegativeButton("No, gracias", (d,w) -> finish())
                .show();
        }
    }

    private void askForAliasAndSave() {
        EditText input = new EditText(this);
        input.setHint("ej: Marcela / Mamá / Pedro");
        input.setSingleLine(true);
        new AlertDialog.Builder(this)
            .setTitle("Nombre del favorito")
            .setMessage("Cómo querés llamar a este contacto?")
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("Guardar", (d,w) -> {
                String nick = input.getText().toString().trim();
                // An empty nickname is accepted; "Saltar" also adds the favorite, only with an
                // empty name.
                FavoritesStore.add(this, new FavoritesStore.Fav(nick, targetPhone, keyword));
                Toast.makeText(this, "✓ Agregado a favoritos", Toast.LENGTH_SHORT).show();
                finish();
            })
            .setNegativeButton("Saltar", (d,w) -> {
                FavoritesStore.add(this, new FavoritesStore.Fav("", targetPhone, keyword));
                Toast.makeText(this, "✓ Agregado", Toast.LENGTH_SHORT).show();
                finish();
            })
            .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        active = false;
        // Drops pending polls and posted replies so nothing runs against the destroyed screen;
        // worker threads already started still finish their requests.
        handler.removeCallbacksAndMessages(null);
    }

    // ─── HTTP helpers ─────────────────────────────────────────────────────────
    private static String httpGet(String url) {
        // Returns null only on an exception; bodies from error statuses are returned as text, so
        // callers tell them apart by parsing.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            int code = c.getResponseCode();
            InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
            BufferedReader r = new BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder(); String ln;
            while ((ln = r.readLine()) != null) sb.append(ln);
            r.close(); c.disconnect();
            return sb.toString();
        } catch (Exception e) { return null; }
    }
    static String httpPost(String url, String body) {
        // Reads the reply the same way as httpGet after writing the UTF-8 body; the only caller
        // here ignores the result.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true); c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.getOutputStream().write(body.getBytes("UTF-8")); c.getOutputStream().close();
            int code = c.getResponseCode();
            InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
            BufferedReader r = new BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder(); String ln;
            while ((ln = r.readLine()) != null) sb.append(ln);
            r.close(); c.disconnect();
            return sb.toString();
        } catch (Exception e) { return null; }
    }
}
