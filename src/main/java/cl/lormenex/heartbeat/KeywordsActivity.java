/*
 * Lets the user edit three keywords, save them, and check each one by speaking it. On create, the
 * values are loaded from the "heartbeat_prefs" preferences into three text fields. Saving writes
 * them back locally first, then posts the non-empty ones with the stored device_id and auth_token
 * on a worker thread. Each test button gets a Vosk model through VoskModelHolder and records four
 * seconds of 16 kHz mono audio on a background thread. It then reports on the main thread whether
 * the transcript contains both "hola lormenex" and the typed word. The testRunning flag lets only
 * one test run at a time across all three buttons.
 */
package cl.lormenex.heartbeat;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

public class KeywordsActivity extends AppCompatActivity {

    private static final String KW_URL = "https://api.heartbeat.example/api/keywords.php";
    /**
     * Preference keys for the three keywords in "heartbeat_prefs"; onCreate reads them and
     * saveKeywords writes them.
     */
    public static final String KEY_KW1 = "keyword_1";
    public static final String KEY_KW2 = "keyword_2";
    public static final String KEY_KW3 = "keyword_3";

    private EditText etKw1, etKw2, etKw3;
    private Button btnSave, btnTest1, btnTest2, btnTest3;
    private TextView lblStatus, lblTest1, lblTest2, lblTest3;

    /**
     * Set by the VoskModelHolder callback before each test starts; this activity never closes the
     * model, and onDestroy only drops the reference.
     */
    private Model voskModel;
    /**
     * Set true on the main thread when a test starts, and set back to false only inside runnables
     * posted to the main looper, on both the failure branches and the normal end.
     */
    private boolean testRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keywords);

        etKw1 = findViewById(R.id.etKw1);
        etKw2 = findViewById(R.id.etKw2);
        etKw3 = findViewById(R.id.etKw3);
        btnSave = findViewById(R.id.btnSave);
        lblStatus = findViewById(R.id.lblStatus);
        btnTest1 = findViewById(R.id.btnTest1);
        btnTest2 = findViewById(R.id.btnTest2);
        btnTest3 = findViewById(R.id.btnTest3);
        lblTest1 = findViewById(R.id.lblTest1);
        lblTest2 = findViewById(R.id.lblTest2);
        lblTest3 = findViewById(R.id.lblTest3);

        // Cargar valores guardados
        SharedPreferences sp = getSharedPreferences("heartbeat_prefs", MODE_PRIVATE);
        // Missing keys fall back to "", so a first launch shows empty fields.
        etKw1.setText(sp.getString(KEY_KW1, ""));
        etKw2.setText(sp.getString(KEY_KW2, ""));
        etKw3.setText(sp.getString(KEY_KW3, ""));

        btnSave.setOnClickListener(v -> saveKeywords());

        // The text is read and trimmed at click time, so a test uses whatever is typed now, even
        // if it was never saved.
        btnTest1.setOnClickListener(v -> testWord(1, etKw1.getText().toString().trim(), lblTest1, btnTest1));
        btnTest2.setOnClickListener(v -> testWord(2, etKw2.getText().toString().trim(), lblTest2, btnTest2));
        btnTest3.setOnClickListener(v -> testWord(3, etKw3.getText().toString().trim(), lblTest3, btnTest3));
    }

    /**
     * Graba 4 segundos y muestra qué escuchó. El test pasa SOLO si Vosk escucha
     * "hola lormenex" (frase base) Y la palabra del usuario.
     */
    private void testWord(int num, String expectedKeyword, TextView lblTarget, Button btnTarget) {
        // Taps are ignored while another test runs, so at most one AudioRecord and one Recognizer
        // are in use at a time.
        if (testRunning) return;
        if (TextUtils.isEmpty(expectedKeyword)) {
            lblTarget.setText("Escribi una palabra primero");
            lblTarget.setTextColor(0xFFFCA5A5);
            return;
        }
        // When the permission is missing, this only requests it and stops; the test does not
        // resume after the request, so the user must tap again once it is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO}, 999);
            lblTarget.setText("Permiso de mic denegado");
            lblTarget.setTextColor(0xFFFCA5A5);
            return;
        }

        // The flag and button change before the model loads, so a second tap during model loading
        // is already rejected.
        testRunning = true;
        btnTarget.setEnabled(false);
        btnTarget.setText("...");
        lblTarget.setText("Cargando modelo...");
        lblTarget.setTextColor(0xFF94A3B8);

        // Holds all the recording work; it runs only from onReady, after voskModel has been
        // assigned.
        Runnable startOnce = () -> {
            new Thread(() -> {
                Recognizer rec = null;
                AudioRecord ar = null;
                try {
                    // The recognizer runs at 16000 Hz to match the AudioRecord sample rate below;
                    // both must agree, or Vosk would read the audio at the wrong rate.
                    rec = new Recognizer(voskModel, 16000f);
                    int bufSize = AudioRecord.getMinBufferSize(16000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // getMinBufferSize returns zero or a negative error code for an unsupported
                    // configuration, and 4096 bytes is used instead. The recorder's internal
                    // buffer is twice this size, while each read uses one bufSize chunk.
                    if (bufSize <= 0) bufSize = 4096;
                    try {
                        ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2);
                    } catch (SecurityException se) {
                        // Permiso revocado en runtime: se informa en la UI.
                        rec.close();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            lblTarget.setText("Permiso mic denegado");
                            lblTarget.setTextColor(0xFFFCA5A5);
                            btnTarget.setEnabled(true); btnTarget.setText("\uD83C\uDFA4");
                            testRunning = false;
                        });
                        return;
                    }
                    // startRecording on an uninitialized AudioRecord throws, so the test ends here
                    // and restores the button instead.
                    if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
                        // AudioRecord no pudo inicializarse.
                        ar.release(); rec.close();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            lblTarget.setText("AudioRecord no inicializa");
                            lblTarget.setTextColor(0xFFFCA5A5);
                            btnTarget.setEnabled(true); btnTarget.setText("\uD83C\uDFA4");
                            testRunning = false;
                        });
                        return;
                    }
                    ar.startRecording();

                    new Handler(Looper.getMainLooper()).post(() -> {
                        lblTarget.setText("ESCUCHANDO 4s... dec\u00ed: 'Hola Lormenex " + expectedKeyword + "'");
                        lblTarget.setTextColor(0xFFFBBF24);
                    });

                    // A wall-clock window: reads continue until four seconds after this point,
                    // however much audio has arrived.
                    long endAt = System.currentTimeMillis() + 4000;
                    byte[] buf = new byte[bufSize];
                    StringBuilder all = new StringBuilder();

                    while (System.currentTimeMillis() < endAt) {
                        // A zero or negative count means nothing usable was read, and the loop
                        // tries again without decoding until endAt.
                        int n = ar.read(buf, 0, buf.length);
                        if (n <= 0) continue;
                        try {
                            String r;
                            // acceptWaveForm returns true when Vosk closes an utterance, and only
                            // then is the "text" of getResult appended. Partial results are parsed
                            // but never added to the transcript.
                            boolean isFinal = rec.acceptWaveForm(buf, n);
                            r = isFinal ? rec.getResult() : rec.getPartialResult();
                            JSONObject j = new JSONObject(r);
                            String txt = j.optString("text", j.optString("partial", ""));
                            if (isFinal && !txt.isEmpty()) {
                                all.append(txt).append(" ");
                            }
                        } catch (Exception ignored) {}
                    }

                    try {
                        // Flushes the utterance still open at the four-second cutoff. For example,
                        // "hola lormenex ayuda" spoken right before the timeout may never produce
                        // isFinal in the loop, so its text arrives only here.
                        String fin = rec.getFinalResult();
                        JSONObject fj = new JSONObject(fin);
                        String ft = fj.optString("text", "");
                        if (!ft.isEmpty()) all.append(ft);
                    } catch (Exception ignored) {}

                    // The recorder and recognizer are released before the result is posted; errors
                    // while releasing are swallowed so they cannot replace the transcript with an
                    // error message.
                    try { ar.stop(); ar.release(); } catch (Exception ignored) {}
                    try { rec.close(); } catch (Exception ignored) {}

                    final String heard = all.toString().trim();
                    // Both sides go through normalize, so a transcript with "Hola, Lormenéx" still
                    // contains "hola lormenex".
                    final String heardNorm = normalize(heard);
                    final String expectedKeywordNorm = normalize(expectedKeyword);
                    final boolean heardBase = heardNorm.contains("hola lormenex");
                    // A plain substring test: keyword "uda" also matches a transcript containing
                    // "ayuda". A keyword that normalizes to "", such as one made only of
                    // punctuation, never matches.
                    final boolean hasExactTarget = !expectedKeywordNorm.isEmpty()
                        && heardNorm.contains(expectedKeywordNorm);

                    new Handler(Looper.getMainLooper()).post(() -> {
                        btnTarget.setEnabled(true); btnTarget.setText("\uD83C\uDFA4");
                        testRunning = false;
                        // Branches are checked in order: empty transcript, then both phrases, then
                        // each phrase alone. Example: hearing "hola lormenex" with keyword "ayuda"
                        // gives the warning that the keyword was missing.
                        if (heard.isEmpty()) {
                            lblTarget.setText("Sin audio \u00b7 subi el volumen del mic");
                            lblTarget.setTextColor(0xFFFCA5A5);
                        } else if (heardBase && hasExactTarget) {
                            lblTarget.setText("\u2713 Comando " + num + " VALIDADO \u00b7 o\u00ed: \"" + heard + "\"");
                            lblTarget.setTextColor(0xFF22C55E);
                        } else if (heardBase) {
                            lblTarget.setText("\u26a0 O\u00ed 'hola lormenex' pero no '" + expectedKeyword + "' \u00b7 o\u00ed: \"" + heard + "\"");
                            lblTarget.setTextColor(0xFFFBBF24);
                        } else if (hasExactTarget) {
                            lblTarget.setText("\u26a0 O\u00ed '" + expectedKeyword + "' pero no 'hola lormenex' \u00b7 o\u00ed: \"" + heard + "\"");
                            lblTarget.setTextColor(0xFFFBBF24);
                        } else {
                            lblTarget.setText("\u2717 No reconocido \u00b7 o\u00ed: \"" + heard + "\"");
                            lblTarget.setTextColor(0xFFFCA5A5);
                        }
                    });
                } catch (Exception ex) {
                    // Any other exception in the worker, including from Recognizer creation, ends
                    // up here and restores the button and the flag.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        lblTarget.setText("Error: " + ex.getMessage());
                        lblTarget.setTextColor(0xFFFCA5A5);
                        btnTarget.setEnabled(true); btnTarget.setText("\uD83C\uDFA4");
                        testRunning = false;
                    });
                }
            }).start();
        };

        // Cargar el modelo via holder + callback
        VoskModelHolder.getModel(KeywordsActivity.this, new VoskModelHolder.Callback() {
            @Override
            public void onReady(org.vosk.Model model) {
                // The model is stored before startOnce runs, so the worker thread sees it already
                // set when it builds the Recognizer.
                voskModel = model;
                startOnce.run();
            }
            @Override
            public void onError(String msg) {
                // Posting to the main looper keeps this UI update on the main thread, whatever
                // thread reports the error.
                new Handler(Looper.getMainLooper()).post(() -> {
                    lblTarget.setText("Error cargar modelo: " + msg);
                    lblTarget.setTextColor(0xFFFCA5A5);
                    btnTarget.setEnabled(true); btnTarget.setText("\uD83C\uDFA4");
                    testRunning = false;
                });
            }
        });
    }

    /** Lowercase + sin acentos + solo [a-z0-9 ] para comparacion robusta. */
    private static String normalize(String s) {
        // Null becomes "", so callers can use contains without checking for null.
        if (s == null) return "";
        s = s.trim().toLowerCase(java.util.Locale.ROOT);
        // Trace: " ¡Hóla, Lormenex! " is trimmed and lowercased, then NFD splits "ó" into "o" plus
        // a combining mark, which the next step removes. The remaining "¡hola, lormenex!" has its
        // symbols turned into spaces, and collapsing and trimming give "hola lormenex".
        s = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD);
        s = s.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // Letters outside a-z left after accent stripping, such as non-Latin script, become spaces
        // and drop out of the comparison.
        s = s.replaceAll("[^a-z0-9 ]", " ");
        s = s.replaceAll("\\s+", " ").trim();
        return s;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Solo se suelta la referencia; el modelo no se cierra acá.
        voskModel = null;
    }

    private void saveKeywords() {
        // Values are trimmed; empty fields are still saved locally as "", but they are left out of
        // the posted array.
        String kw1 = etKw1.getText().toString().trim();
        String kw2 = etKw2.getText().toString().trim();
        String kw3 = etKw3.getText().toString().trim();

        SharedPreferences sp = getSharedPreferences("heartbeat_prefs", MODE_PRIVATE);

        // Guardar local primero (por si falla el server, queda al menos localmente)
        sp.edit()
            .putString(KEY_KW1, kw1)
            .putString(KEY_KW2, kw2)
            .putString(KEY_KW3, kw3)
            .apply();

        // Session data comes from the same preferences; if either value is missing, only the local
        // save has happened.
        String deviceId = sp.getString("device_id", null);
        String token = sp.getString("auth_token", null);
        if (deviceId == null || token == null) {
            Toast.makeText(this, "Sesion no encontrada", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until the reply or the error is posted back, which prevents
        // overlapping saves.
        btnSave.setEnabled(false);
        btnSave.setText("Guardando...");
        lblStatus.setText("");

        new Thread(() -> {
            try {
                // Only non-empty keywords are sent, in field order. For example, fields "ayuda",
                // "", "auxilio" send ["ayuda","auxilio"], so positions are not kept.
                JSONArray kws = new JSONArray();
                if (!kw1.isEmpty()) kws.put(kw1);
                if (!kw2.isEmpty()) kws.put(kw2);
                if (!kw3.isEmpty()) kws.put(kw3);

                JSONObject payload = new JSONObject();
                payload.put("device_id", deviceId);
                payload.put("token", token);
                payload.put("keywords", kws);

                URL url = new URL(KW_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                OutputStream os = conn.getOutputStream();
                os.write(payload.toString().getBytes("UTF-8"));
                os.close();

                int code = conn.getResponseCode();
                // Statuses of 400 and above read the error stream, so a JSON body from a failed
                // request can still be parsed below for "error".
                InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
                StringBuilder resp = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) resp.append(line);
                reader.close();

                final String respStr = resp.toString();

                new Handler(Looper.getMainLooper()).post(() -> {
                    btnSave.setEnabled(true);
                    btnSave.setText("GUARDAR PALABRAS");
                    try {
                        JSONObject res = new JSONObject(respStr);
                        // Success needs "ok" to be true; "count" comes from the server and
                        // defaults to 0. The activity then finishes 800 ms later, once the message
                        // has been shown.
                        if (res.optBoolean("ok")) {
                            int count = res.optInt("count", 0);
                            lblStatus.setText("\u2713 " + count + " palabras guardadas \u00b7 volviendo...");
                            lblStatus.setTextColor(0xFF22C55E);
                            // Delay leve para que vea el mensaje, luego cerramos y volvemos atrás
                            new Handler(Looper.getMainLooper()).postDelayed(this::finish, 800);
                        } else {
                            // A reply without an "error" field shows "?".
                            String err = res.optString("error", "?");
                            lblStatus.setText("Error: " + err);
                            lblStatus.setTextColor(0xFFFCA5A5);
                        }
                    } catch (Exception e) {
                        // Bodies that are not JSON, such as an empty or HTML reply, end up here.
                        lblStatus.setText("Respuesta invalida");
                        lblStatus.setTextColor(0xFFFCA5A5);
                    }
                });
            } catch (Exception e) {
                // Connection or stream failures land here; the local save already done is kept.
                new Handler(Looper.getMainLooper()).post(() -> {
                    btnSave.setEnabled(true);
                    btnSave.setText("GUARDAR PALABRAS");
                    lblStatus.setText("Error de red: " + e.getMessage());
                    lblStatus.setTextColor(0xFFFCA5A5);
                });
            }
        }).start();
    }
}
