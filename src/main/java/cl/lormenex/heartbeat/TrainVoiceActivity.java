/*
 * Voice training: btnRec records 4 s of 16 kHz mono audio from the mic, feeding each chunk to the
 * live waveform, then shows the whole recording still (one amplitude a chunk) and what Vosk heard
 * in it, or the model's error.
 */
package cl.lormenex.heartbeat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

public class TrainVoiceActivity extends AppCompatActivity {

    private static final int SAMPLE_RATE = 16000;
    private static final int SECONDS = 4;

    private Button btnRec;
    private WaveformView wave;
    private TextView lblProgress, lblResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_voice);
        btnRec = findViewById(R.id.btnRec);
        wave = findViewById(R.id.wave);
        lblProgress = findViewById(R.id.lblProgress);
        lblResult = findViewById(R.id.lblResult);
        btnRec.setOnClickListener(v -> record());
    }

    private void record() {
        // Without the permission it only sends the request and returns, so the user taps btnRec
        // again once the permission is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 999);
            lblResult.setText("Permiso de mic denegado");
            return;
        }
        // Every outcome handled below ends in finishWith, which re-enables the button, so only one
        // recording runs at a time.
        btnRec.setEnabled(false);
        lblResult.setText("");
        wave.reset();
        new Thread(() -> {
            List<short[]> chunks = new ArrayList<>();
            try {
                // The size is in bytes. A non-positive result, which is an error code, falls back
                // to 4096, and the recorder gets twice that size as its buffer.
                int bufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (bufSize <= 0) bufSize = 4096;
                AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2);
                if (ar.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("AudioRecord no inicializa");
                ar.startRecording();
                int total = 0, lastLeft = -1;
                // Stops once 16000 × 4 = 64000 samples are read. The last read can push the total
                // past that count.
                while (total < SAMPLE_RATE * SECONDS) {
                    // Half the byte size gives the number of 16-bit samples per read, so 4096
                    // bytes give 2048 samples.
                    short[] chunk = new short[bufSize / 2];
                    int n = ar.read(chunk, 0, chunk.length);
                    if (n < 0) throw new IllegalStateException("AudioRecord.read " + n);
                    // A zero-length read is retried without counting toward the total.
                    if (n == 0) continue;
                    wave.feed(chunk, n);
                    // Trims the chunk to the n samples actually read, so a short read adds no
                    // trailing zeros to the recognizer's input.
                    chunks.add(java.util.Arrays.copyOf(chunk, n));
                    total += n;
                    // Whole seconds still to record, by integer division: after 20000 samples, 4 −
                    // 20000/16000 = 4 − 1 = 3. The label changes only when this value changes.
                    int left = SECONDS - total / SAMPLE_RATE;
                    if (left != lastLeft) {
                        lastLeft = left;
                        runOnUiThread(() -> lblProgress.setText("Grabando... " + left + "s"));
                    }
                }
                ar.stop();
                ar.release();
            } catch (Exception e) {
                runOnUiThread(() -> finishWith("Error: " + e.getMessage()));
                return;
            }
            // One RMS value per chunk, so the still waveform has as many bars as there were reads,
            // not a fixed count.
            float[] amplitudes = new float[chunks.size()];
            for (int i = 0; i < amplitudes.length; i++) amplitudes[i] = WaveformView.rms(chunks.get(i), chunks.get(i).length);
            runOnUiThread(() -> {
                lblProgress.setText("Grabaci\u00f3n lista");
                wave.setStatic(amplitudes);
                lblResult.setText("Reconociendo...");
            });
            // getModel calls back on its own loader thread, so recognition runs there and the
            // results go through runOnUiThread.
            VoskModelHolder.getModel(this, new VoskModelHolder.Callback() {
                @Override public void onReady(Model model) {
                    String heard;
                    // Try-with-resources closes the recognizer. Chunks are fed in recording order,
                    // and only the final result's "text" field is used.
                    try (Recognizer rec = new Recognizer(model, SAMPLE_RATE)) {
                        for (short[] c : chunks) rec.acceptWaveForm(c, c.length);
                        heard = new JSONObject(rec.getFinalResult()).optString("text", "");
                    } catch (Exception e) {
                        // A recognition failure goes through onError, so it shows with the same
                        // model-load error prefix.
                        onError(e.getMessage());
                        return;
                    }
                    runOnUiThread(() -> finishWith(heard.isEmpty() ? "No se oy\u00f3 nada" : "O\u00ed: \"" + heard + "\""));
                }
                @Override public void onError(String msg) {
                    runOnUiThread(() -> finishWith("Error cargar modelo: " + msg));
                }
            });
        }).start();
    }

    private void finishWith(String result) {
        lblResult.setText(result);
        btnRec.setEnabled(true);
    }
}
