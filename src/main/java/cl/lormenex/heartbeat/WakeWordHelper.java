package cl.lormenex.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * WakeWordHelper — escucha en background con Vosk y dispara TTS cuando detecta:
 *
 *   variante de activacion ("okey papi", ...) + trigger ("buscame|encuentrame|donde estas|...") + keyword + "si"
 *
 * Las KEYWORDS vienen del mismo SharedPreferences de Settings ("keyword_1..3").
 *
 * Arquitectura:
 *   - AudioRecord captura PCM 16kHz directo desde el mic.
 *   - Modelo Vosk obtenido desde VoskModelHolder.
 *   - Detector con 2 estados simples:
 *       IDLE -> al ver variante de activacion + trigger + keyword -> estado CONFIRM(6s)
 *       CONFIRM -> si "si" -> disparar; "no" -> cancelar; otra cosa -> sigue esperando
 *   - Match contra STT (sustring contains).
 *   - TTS responde "Ok ..., te encuentro <kw>" y notifica al callback.
 *
 * Anti-rebote: ignora nuevos disparos durante 3 s.
 */
public class WakeWordHelper {

    private static final String TAG = "WakeWord";

    // Frase de activacion (solo se muestra en el log).
    private static final String WAKE = "hola lormenex";
    /**
     * Wake and trigger phrases are matched as plain substrings of the normalized text, so they are
     * written lowercase, without accents and with single spaces.
     */
    private static final String[] WAKE_VARIANTS = {
        "okey papi", "okay papi", "ok papi", "okei papi", "oka papi", "okeipapi"
    };
    private static final String[] TRIGGERS_FIND = {
        "buscame", "encuentrame", "donde estas", "donde estoy", "necesito que", "estas",
        "toma atencion", "llamame", "ven", "responde", "donde te metiste"
    };

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private static final long ANTI_REBOTE_MS = 3000;
    private static final long CONFIRM_TIMEOUT_MS = 6000;

    public interface WakeWordCallback {
        void onMatch(String keyword, String triggerText);
        void onError(String msg);
    }

    private final Context ctx;
    private final WakeWordCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Model model;
    private Recognizer recognizer;
    private AudioRecord audioRecord;
    private Thread captureThread;
    /**
     * Written by the lifecycle methods and read by the capture thread, which leaves its loop once
     * this turns false.
     */
    private volatile boolean running = false;
    /** True from start() until the model arrives; stop() clears it, so a late model starts nothing. */
    private boolean loading = false;

    private volatile Set<String> normalizedKeywords = new HashSet<>();
    private long lastTriggerTs = 0;

    private enum State { IDLE, CONFIRM }
    private volatile State state = State.IDLE;
    private long stateUntil = 0;
    private String pendingKeyword = null;

    private final TTSHelper tts;

    public WakeWordHelper(Context ctx, WakeWordCallback cb) {
        this.ctx = ctx;
        this.callback = cb;
        this.tts = new TTSHelper(ctx);
    }

    // ----------------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------------
    public synchronized void start() {
        // A second start() while capturing or loading the model is ignored. reloadKeywords() alone
        // never starts listening.
        if (running || loading) return;
        loadKeywords();
        // An empty set means every stored key was blank after normalizing, so there is nothing to
        // detect.
        if (normalizedKeywords.isEmpty()) {
            Log.i(TAG, "no hay keywords configuradas, no arranco");
            return;
        }
        // The recognizer and capture are created only once the model is ready. Failures are
        // reported through the callback instead of thrown.
        loading = true;
        VoskModelHolder.getModel(ctx, new VoskModelHolder.Callback() {
            @Override public void onReady(Model m) {
                synchronized (WakeWordHelper.this) {
                    if (!loading) return;
                    loading = false;
                    try {
                        model = m;
                        // The recognizer of an earlier start() is kept; release() closes it.
                        if (recognizer == null) recognizer = new Recognizer(model, SAMPLE_RATE);
                        startCapture();
                    } catch (Exception e) {
                        if (callback != null) callback.onError("Error abrir recognizer: " + e.getMessage());
                    }
                }
            }
            @Override public void onError(String msg) {
                synchronized (WakeWordHelper.this) { loading = false; }
                if (callback != null) callback.onError("Error cargar modelo: " + msg);
            }
        });
    }

    private void startCapture() {
        int buf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, FORMAT);
        // getMinBufferSize returns a negative error code for unsupported parameters, and 4096
        // bytes is used then.
        if (buf <= 0) buf = 4096;
        try {
            // The recorder buffer is twice the read chunk, so audio keeps arriving while a chunk
            // is being recognized.
            audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE, CHANNEL, FORMAT, buf * 2
            );
        } catch (SecurityException e) {
            if (callback != null) callback.onError("Permiso RECORD_AUDIO no concedido");
            return;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            if (callback != null) callback.onError("AudioRecord no inicializo");
            return;
        }
        // Set only after the recorder initialized, so a failed start leaves start() callable
        // again.
        running = true;
        audioRecord.startRecording();
        final int chunkSize = buf;
        captureThread = new Thread(() -> {
            byte[] data = new byte[chunkSize];
            while (running) {
                int n = audioRecord.read(data, 0, chunkSize);
                // The microphone also hears the app's own prompts, which hold "si" and "no", so
                // that audio is dropped and the utterance starts again once the app is quiet.
                if (tts.isSpeaking()) { safeReset(); continue; }
                // Zero or error codes from read() are skipped, and the loop keeps polling until
                // stopped.
                if (n <= 0) continue;
                try {
                    String json;
                    // A completed utterance is read with getResult(). Otherwise the running
                    // partial result is used.
                    if (recognizer.acceptWaveForm(data, n)) {
                        json = recognizer.getResult();
                    } else {
                        json = recognizer.getPartialResult();
                    }
                    handleTranscription(json);
                } catch (Exception ex) {
                    Log.w(TAG, "vosk error: " + ex.getMessage());
                }
            }
            // The capture thread stops the recorder itself, and stop() releases it after the join.
            try { audioRecord.stop(); } catch (Exception ignored) {}
        }, "WakeWordCapture");
        captureThread.start();
        Log.i(TAG, "wake word ON | wake='" + WAKE + "' | keywords=" + normalizedKeywords);
    }

    public synchronized void stop() {
        running = false;
        loading = false;
        if (captureThread != null) {
            // Waits at most 500 ms. The recorder is released even if the thread has not finished.
            try { captureThread.join(500); } catch (InterruptedException ignored) {}
            captureThread = null;
        }
        if (audioRecord != null) {
            try { audioRecord.release(); } catch (Exception ignored) {}
            audioRecord = null;
        }
    }

    public synchronized void release() {
        stop();
        if (recognizer != null) { try { recognizer.close(); } catch (Exception ignored) {} recognizer = null; }
        model = null;
        if (tts != null) tts.release();
    }

    public void reloadKeywords() { loadKeywords(); }

    // ----------------------------------------------------------------------
    // Keywords desde SharedPreferences
    // ----------------------------------------------------------------------
    private void loadKeywords() {
        SharedPreferences p = ctx.getSharedPreferences("heartbeat_prefs", Context.MODE_PRIVATE);
        Set<String> raw = new HashSet<>();
        String[] keys = {"keyword_1", "keyword_2", "keyword_3"};
        for (String k : keys) {
            String v = p.getString(k, "");
            String norm = normalize(v);
            // normalize() siempre agrega espacios en los extremos
            if (!TextUtils.isEmpty(norm.trim())) raw.add(norm);
        }
        // The set is replaced as a whole, so the capture thread never sees it half filled.
        normalizedKeywords = raw;
    }

    // ----------------------------------------------------------------------
    // Deteccion en streaming
    // ----------------------------------------------------------------------
    private void handleTranscription(String json) {
        if (json == null || json.isEmpty()) return;
        String text;
        try {
            JSONObject o = new JSONObject(json);
            // A final result carries "text" and a partial one carries "partial". Whichever is
            // present is used.
            text = o.optString("text", o.optString("partial", ""));
        } catch (Exception ex) { return; }
        if (text == null || text.isEmpty()) return;
        // Example: "¿Dónde Estás?" becomes " donde estas ".
        String n = normalize(text);
        if (n.isEmpty()) return;

        // Expiry is checked only when a transcription arrives. A CONFIRM with no further speech
        // stays until then.
        long now = System.currentTimeMillis();

        // Expirar CONFIRM si paso el timeout
        if (state != State.IDLE && now > stateUntil) transitionTo(State.IDLE);

        switch (state) {
            case IDLE: {
                // Disparador: variantes de la frase de activacion que Vosk suele escuchar
                boolean hi = false;
                for (String v : WAKE_VARIANTS) if (n.contains(v)) { hi = true; break; }
                if (!hi) return;
                // Necesitamos un trigger-find
                boolean tiene = false;
                for (String t : TRIGGERS_FIND) if (n.contains(t)) { tiene = true; break; }
                if (!tiene) return;
                // Anti-rebote
                if (now - lastTriggerTs < ANTI_REBOTE_MS) return;
                // Que keyword esta en el texto?
                String matched = null;
                // Keywords are space padded, so they match only as whole words. " ana " matches in
                // " okey papi buscame ana " but not in " mariana ".
                for (String kw : normalizedKeywords) {
                    if (n.contains(kw)) { matched = kw; break; }
                }
                if (matched == null) return;
                // The debounce runs from the last prompt. A prompt at 10000 ms blocks new ones
                // until 13000 ms.
                lastTriggerTs = now;
                pendingKeyword = matched;
                transitionTo(State.CONFIRM);
                tts.say("Confirmas encontrar " + matched + "? Decime si o no.");
                // Starting a new utterance keeps the words that caused this prompt out of the
                // partials read in CONFIRM.
                safeReset();
                break;
            }
            // normalize() pads the text, so " si " finds the word at any position, including
            // alone. Any other answer leaves the state waiting until it expires.
            case CONFIRM: {
                // Buscamos una palabra completa 'si' o 'no'
                if (n.contains(" si ") || n.endsWith(" si") || n.equals("si") || n.contains(" si.")) {
                    tts.say("Ok Tomas, te encuentro " + (pendingKeyword != null ? pendingKeyword : ""));
                    if (callback != null) {
                        final String kw = pendingKeyword;
                        final String trig = text;
                        // The callback runs on the main thread, while detection itself runs on the
                        // capture thread.
                        mainHandler.post(() -> callback.onMatch(kw != null ? kw : "", trig));
                    }
                    pendingKeyword = null;
                    transitionTo(State.IDLE);
                    safeReset();
                } else if (n.contains(" no ") || n.endsWith(" no") || n.equals("no")) {
                    tts.say("Ok cancelado");
                    pendingKeyword = null;
                    transitionTo(State.IDLE);
                    safeReset();
                }
                break;
            }
        }
    }

    private void transitionTo(State s) {
        state = s;
        switch (s) {
            case IDLE: stateUntil = 0; break;
            // Example: entering CONFIRM at 20000 ms sets stateUntil to 26000 ms. Text arriving at
            // 26001 ms or later returns to IDLE first.
            case CONFIRM: stateUntil = System.currentTimeMillis() + CONFIRM_TIMEOUT_MS; break;
        }
        Log.i(TAG, "state -> " + s);
    }

    private void safeReset() {
        try { recognizer.reset(); } catch (Exception ignored) {}
    }

    // ----------------------------------------------------------------------
    // Normalizacion: minusculas, sin acentos, una sola separacion por palabra
    // ----------------------------------------------------------------------
    private static String normalize(String s) {
        if (s == null) return "";
        String t = s.trim().toLowerCase(Locale.ROOT);
        // NFD splits accented letters into a base letter plus marks. Removing the marks turns "á"
        // into "a" and "ñ" into "n".
        t = Normalizer.normalize(t, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // Punctuation and other symbols become spaces, which the next step collapses.
        t = t.replaceAll("[^a-z0-9 ]", " ");
        t = t.replaceAll("\\s+", " ").trim();
        // anexar espacios en los extremos para simplificar contains de tokens
        return " " + t + " ";
    }
}
