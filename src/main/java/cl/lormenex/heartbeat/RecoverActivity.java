/*
 * Resets a forgotten PIN in two steps that share one screen. Step one takes a phone and an SMS or
 * WhatsApp choice and posts them to RECOVER_URL; on success the phone is kept in currentPhone and
 * step two is shown. Step two takes a six-character code and a new four-digit PIN and posts them
 * with currentPhone to RESET_URL. On success it reopens LoginActivity with an "info" message and
 * closes itself. Each request runs on a worker thread through post, and the result is handled on
 * the main thread.
 */
package cl.lormenex.heartbeat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RecoverActivity extends AppCompatActivity {

    private static final String RECOVER_URL = "https://api.heartbeat.example/api/recover.php";
    private static final String RESET_URL  = "https://api.heartbeat.example/api/reset.php";

    /**
     * These are the two step containers; showStep keeps exactly one of them visible.
     */
    private View step1, step2;
    private EditText etPhone, etCode;
    private EditText[] pinBoxes = new EditText[4];
    private RadioGroup rgMethod;
    private Button btnSend, btnReset;
    private ImageButton btnEyePin;
    private boolean pinVisible = false;
    private TextView lblError, lblInfo, linkBack;
    /**
     * Holds the phone the code was requested for, so step two sends that number even if etPhone is
     * edited later.
     */
    private String currentPhone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover);

        step1 = findViewById(R.id.step1);
        step2 = findViewById(R.id.step2);
        etPhone = findViewById(R.id.etPhone);
        etCode = findViewById(R.id.etCode);
        pinBoxes[0] = findViewById(R.id.pin1);
        pinBoxes[1] = findViewById(R.id.pin2);
        pinBoxes[2] = findViewById(R.id.pin3);
        pinBoxes[3] = findViewById(R.id.pin4);
        rgMethod = findViewById(R.id.rgMethod);
        btnSend = findViewById(R.id.btnSend);
        btnReset = findViewById(R.id.btnReset);
        btnEyePin = findViewById(R.id.btnEyePin);
        lblError = findViewById(R.id.lblError);
        lblInfo = findViewById(R.id.lblInfo);
        linkBack = findViewById(R.id.linkBack);

        // Pre-fill phone si vino del login
        String fromLogin = getIntent().getStringExtra("phone");
        // The "phone" extra matches LoginActivity.KEY_PHONE.
        if (fromLogin != null && !fromLogin.isEmpty()) etPhone.setText(fromLogin);

        // Auto-advance PIN
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            pinBoxes[i].addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    if (s.length() == 1 && idx < 3) pinBoxes[idx + 1].requestFocus();
                    // Reset needs a full PIN and exactly six characters of code, and the etCode
                    // watcher repeats this check so that completing either field can enable it.
                    btnReset.setEnabled(pinFull() && etCode.getText().toString().length() == 6);
                }
            });
            // Backspace in an empty box clears and focuses the previous box; returning true
            // consumes the key.
            pinBoxes[i].setOnKeyListener((v, kc, ev) -> {
                if (ev.getAction() == KeyEvent.ACTION_DOWN && kc == KeyEvent.KEYCODE_DEL
                    && pinBoxes[idx].getText().length() == 0 && idx > 0) {
                    pinBoxes[idx - 1].setText("");
                    pinBoxes[idx - 1].requestFocus();
                    return true;
                }
                return false;
            });
        }

        etCode.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Counts raw length, while attemptReset trims first, so " 12345" enables the
                // button but is then rejected as too short.
                btnReset.setEnabled(pinFull() && s.length() == 6);
            }
        });

        btnEyePin.setOnClickListener(v -> {
            pinVisible = !pinVisible;
            int type = pinVisible ? InputType.TYPE_CLASS_NUMBER
                : (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // The selection is restored after the type change, with -1 mapped to 0.
            for (EditText b : pinBoxes) {
                int sel = b.getSelectionStart();
                b.setInputType(type);
                b.setSelection(Math.max(sel, 0));
            }
        });

        btnSend.setOnClickListener(v -> attemptSend());
        btnReset.setOnClickListener(v -> attemptReset());
        linkBack.setOnClickListener(v -> finish());

        // The screen always opens on step one.
        showStep(1);
    }

    private void showStep(int s) {
        step1.setVisibility(s == 1 ? View.VISIBLE : View.GONE);
        step2.setVisibility(s == 2 ? View.VISIBLE : View.GONE);
        // Switching steps also hides any earlier error.
        showError(null);
    }

    private boolean pinFull() {
        for (EditText b : pinBoxes) if (b.getText().toString().length() != 1) return false;
        return true;
    }

    private String pinValue() {
        StringBuilder sb = new StringBuilder();
        for (EditText b : pinBoxes) sb.append(b.getText());
        return sb.toString();
    }

    private void attemptSend() {
        String phone = etPhone.getText().toString().trim().replaceAll("[^0-9]", "");
        if (phone.length() < 8) { showError("Teléfono inválido"); return; }
        // Any other choice, including none, sends "sms".
        String method = rgMethod.getCheckedRadioButtonId() == R.id.rbWhatsapp ? "whatsapp" : "sms";
        // Set before the request, so step two uses the exact number the code was sent to.
        currentPhone = phone;

        btnSend.setEnabled(false);
        btnSend.setText("Enviando...");

        new Thread(() -> {
            // phone holds only digits and method is one of two literals, so plain concatenation
            // still produces valid JSON.
            String resp = post(RECOVER_URL,
                "{\"phone\":\"" + phone + "\",\"method\":\"" + method + "\"}");
            new Handler(Looper.getMainLooper()).post(() -> {
                btnSend.setEnabled(true);
                btnSend.setText("ENVIAR CÓDIGO");
                if (resp == null) { showError("Error de red"); return; }
                try {
                    JSONObject j = new JSONObject(resp);
                    if (j.optBoolean("ok")) {
                        // The message always shows the fixed +56 prefix with the digits that were
                        // sent.
                        lblInfo.setText("Te enviamos un código por " +
                            (method.equals("whatsapp") ? "WhatsApp" : "SMS") +
                            " a +56" + phone + ". Tiene 6 dígitos. Tipea el código y tu nuevo PIN.");
                        showStep(2);
                    } else {
                        showError("Error: " + j.optString("error", "desconocido"));
                    }
                } catch (Exception e) { showError("Respuesta inválida"); }
            });
        }).start();
    }

    private void attemptReset() {
        String code = etCode.getText().toString().trim();
        String pin = pinValue();
        // The code must be six characters after trimming, and the PIN four characters.
        if (code.length() != 6 || pin.length() != 4) {
            showError("Completá código y nuevo PIN"); return;
        }

        btnReset.setEnabled(false);
        btnReset.setText("Cambiando...");

        new Thread(() -> {
            // JSONObject.quote escapes each value and wraps it in quotes, so code 123456 is sent
            // as the string "123456".
            String resp = post(RESET_URL,
                "{\"phone\":" + JSONObject.quote(currentPhone) + ",\"token\":" + JSONObject.quote(code)
                    + ",\"new_pin\":" + JSONObject.quote(pin) + "}");
            new Handler(Looper.getMainLooper()).post(() -> {
                btnReset.setEnabled(true);
                btnReset.setText("CAMBIAR CONTRASEÑA");
                if (resp == null) { showError("Error de red"); return; }
                try {
                    JSONObject j = new JSONObject(resp);
                    if (j.optBoolean("ok")) {
                        // Volver al login con mensaje de éxito
                        startActivity(new Intent(this, LoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("info", "Contraseña actualizada. Iniciá sesión con tu nuevo PIN."));
                        finish();
                    } else {
                        // Shows the server's error text, or a fallback when "error" is absent.
                        showError(j.optString("error", "Token inválido o expirado"));
                    }
                } catch (Exception e) { showError("Respuesta inválida"); }
            });
        }).start();
    }

    /**
     * Shared by both steps; it returns the response body, including error bodies for status 400
     * and above, or null on any exception.
     */
    private String post(String urlStr, String json) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            OutputStream os = conn.getOutputStream();
            os.write(json.getBytes("UTF-8")); os.close();
            int code = conn.getResponseCode();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                code >= 400 ? conn.getErrorStream() : conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            return sb.toString();
        } catch (Exception e) { return null; }
    }

    /**
     * A null or empty message hides the label; showStep uses this to clear errors.
     */
    private void showError(String msg) {
        if (msg == null || msg.isEmpty()) lblError.setVisibility(View.GONE);
        else { lblError.setText(msg); lblError.setVisibility(View.VISIBLE); }
    }
}
