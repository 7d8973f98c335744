/*
 * Signs a user in with a phone number and a four-digit PIN, or goes straight to MainActivity when
 * a non-empty token is already stored in the "heartbeat_prefs" preferences. onCreate wires the PIN
 * boxes so that typing moves focus forward and delete moves it back. Filling the last box while
 * the phone is long enough submits automatically after a short delay. attemptLogin checks the
 * input and runs postLogin on a worker thread. It then returns to the main thread to show the
 * server's error, or to save the phone, country code, token and device id and open MainActivity.
 */
package cl.lormenex.heartbeat;

import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * These preference keys are shared with other screens, and KEY_PHONE is also the extra name
     * that carries the phone to RecoverActivity.
     */
    public static final String KEY_AUTH_TOKEN = "auth_token";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_PHONE_CC = "phone_country";

    private static final String LOGIN_URL = "https://api.heartbeat.example/api/login.php";

    private EditText etPhone;
    /**
     * There is one box per PIN digit, and the index order sets both the focus movement and the
     * digit order in pinValue.
     */
    private EditText[] pinBoxes = new EditText[4];
    private ImageButton btnEye;
    private Button btnLogin;
    private TextView lblError, linkForgot;
    /**
     * True while the PIN boxes show plain digits; the eye button flips it.
     */
    private boolean pinVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Si ya hay sesión guardada, vamos directo a MainActivity
        SharedPreferences sp = getSharedPreferences("heartbeat_prefs", MODE_PRIVATE);
        String token = sp.getString(KEY_AUTH_TOKEN, null);
        if (token != null && !token.isEmpty()) {
            goToMain();
            // Returning here matters because the layout was never inflated, so the view lookups
            // below would all yield null.
            return;
        }

        setContentView(R.layout.activity_login);

        etPhone = findViewById(R.id.etPhone);
        pinBoxes[0] = findViewById(R.id.pin1);
        pinBoxes[1] = findViewById(R.id.pin2);
        pinBoxes[2] = findViewById(R.id.pin3);
        pinBoxes[3] = findViewById(R.id.pin4);
        btnEye = findViewById(R.id.btnEye);
        btnLogin = findViewById(R.id.btnLogin);
        lblError = findViewById(R.id.lblError);
        linkForgot = findViewById(R.id.linkForgot);

        // Link "olvidé mi contraseña" → RecoverActivity con phone prefilled
        linkForgot.setOnClickListener(v -> {
            Intent i = new Intent(this, RecoverActivity.class);
            i.putExtra(KEY_PHONE, etPhone.getText().toString().trim());
            startActivity(i);
        });

        // Pre-rellenar el teléfono si ya está guardado
        String savedPhone = sp.getString(KEY_PHONE, "");
        // The phone shown here is the one saved by the last successful login.
        if (!savedPhone.isEmpty()) etPhone.setText(savedPhone);

        // Mostrar mensaje informativo opcional desde intent
        String info = getIntent().getStringExtra("info");
        // RecoverActivity passes "info" after a PIN reset, and lblError is restyled to show it as
        // a success message.
        if (info != null && !info.isEmpty()) {
            lblError.setText(info);
            lblError.setTextColor(0xFF22C55E);  // verde
            lblError.setBackgroundColor(0x33163B22);
            lblError.setVisibility(View.VISIBLE);
        }

        // Auto-focus al siguiente PIN al escribir
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            pinBoxes[i].addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    // Focus moves forward only when the box holds exactly one character, and idx <
                    // 3 keeps the last box from indexing past the array.
                    if (s.length() == 1 && idx < 3) pinBoxes[idx + 1].requestFocus();
                    updateLoginButton();
                }
            });
            // Delete in an empty box clears the previous box and focuses it, so repeated backspace
            // walks left across the PIN; returning true consumes the key.
            pinBoxes[i].setOnKeyListener((v, kc, ev) -> {
                if (ev.getAction() == KeyEvent.ACTION_DOWN && kc == KeyEvent.KEYCODE_DEL) {
                    if (pinBoxes[idx].getText().length() == 0 && idx > 0) {
                        pinBoxes[idx - 1].setText("");
                        pinBoxes[idx - 1].requestFocus();
                        return true;
                    }
                }
                return false;
            });
        }

        // Auto-submit cuando el último PIN se completa con 1 dígito
        pinBoxes[3].addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // This uses the same phone-length rule as updateLoginButton, so auto-submit only
                // fires when the button could be enabled.
                if (s.length() == 1 && pinFull() && etPhone.getText().toString().trim().length() >= 8) {
                    // After 150 ms both conditions are checked again, so a digit deleted in the
                    // meantime or a login already in flight, which disables the button, blocks a
                    // duplicate attempt.
                    new Handler(Looper.getMainLooper())
                        .postDelayed(() -> {
                            if (pinFull() && btnLogin.isEnabled()) attemptLogin();
                        }, 150);
                }
            }
        });

        // The phone may be typed or edited after the PIN, so it updates the button as well.
        etPhone.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { updateLoginButton(); }
        });

        // Toggle ojo
        btnEye.setOnClickListener(v -> {
            pinVisible = !pinVisible;
            int type = pinVisible
                ? InputType.TYPE_CLASS_NUMBER
                : (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            for (EditText b : pinBoxes) {
                // Changing the input type can move the cursor, so the selection is saved and
                // restored; Math.max turns -1 (no selection) into 0.
                int sel = b.getSelectionStart();
                b.setInputType(type);
                b.setSelection(Math.max(sel, 0));
            }
            btnEye.setImageResource(pinVisible ? android.R.drawable.ic_menu_view : android.R.drawable.ic_secure);
        });

        btnLogin.setOnClickListener(v -> attemptLogin());

        // Foco inicial en el teléfono
        etPhone.requestFocus();
        // This sets the initial state from any prefilled phone, and with the PIN still empty the
        // button starts disabled.
        updateLoginButton();
    }

    private void updateLoginButton() {
        // Counts trimmed characters, not digits, so "12-34-56" passes here and then fails in
        // attemptLogin as six digits.
        boolean phoneOk = etPhone.getText().toString().trim().length() >= 8;
        boolean pinOk = pinFull();
        btnLogin.setEnabled(phoneOk && pinOk);
    }

    private boolean pinFull() {
        // Each box must hold exactly one character; an empty box or one with two or more
        // characters makes the PIN incomplete.
        for (EditText b : pinBoxes) if (b.getText().toString().length() != 1) return false;
        return true;
    }

    private String pinValue() {
        StringBuilder sb = new StringBuilder();
        // Digits are joined in box order, so boxes 1, 2, 3 and 4 give "1234".
        for (EditText b : pinBoxes) sb.append(b.getText());
        return sb.toString();
    }

    private void attemptLogin() {
        // Everything but digits is stripped, so "9 8765 4321" becomes "987654321".
        String phone = etPhone.getText().toString().trim().replaceAll("[^0-9]", "");
        String pin = pinValue();
        if (phone.length() < 8 || pin.length() != 4) {
            showError("Completá teléfono y PIN");
            return;
        }
        // Disabling the button blocks repeat clicks and fails the auto-submit check while the
        // request is running.
        btnLogin.setEnabled(false);
        btnLogin.setText("Iniciando sesión...");
        showError(null);

        // The country code is fixed and never read from the form.
        String phoneCC = "+56";  // código fijo Chile

        SharedPreferences sp = getSharedPreferences("heartbeat_prefs", MODE_PRIVATE);
        // The device id comes from the phone, for example "DISP_912345678"; an id returned by the
        // server replaces it when saved.
        String deviceId = "DISP_" + phone;

        // The network call runs off the main thread, and all view changes are posted back to the
        // main looper.
        new Thread(() -> {
            String response = postLogin(deviceId, phone, phoneCC, pin);
            new Handler(Looper.getMainLooper()).post(() -> {
                btnLogin.setEnabled(true);
                btnLogin.setText("INICIAR SESIÓN");
                // A null response means postLogin caught an exception, such as a timeout or
                // connection failure.
                if (response == null) { showError("Error de red. Intenta de nuevo."); return; }
                try {
                    JSONObject j = new JSONObject(response);
                    // A missing or false "ok" counts as failure, so the PIN is cleared and typing
                    // restarts at the first box.
                    if (!j.optBoolean("ok")) {
                        // Limpiar PIN para reintentar
                        for (EditText b : pinBoxes) b.setText("");
                        pinBoxes[0].requestFocus();
                        showError(j.optString("error", "Password incorrecto"));
                        return;
                    }
                    // If "token" is absent, optString stores an empty string, which onCreate does
                    // not accept as a session.
                    String authToken = j.optString("token");
                    String confirmedId = j.optString("device_id", deviceId);
                    // apply writes in the background; the saved token is what onCreate checks on
                    // later launches.
                    sp.edit()
                        .putString(KEY_PHONE, phone)
                        .putString(KEY_PHONE_CC, phoneCC)
                        .putString(KEY_AUTH_TOKEN, authToken)
                        .putString("device_id", confirmedId)
                        .apply();
                    goToMain();
                } catch (Exception ex) {
                    showError("Respuesta inválida: " + ex.getMessage());
                }
            });
        }).start();
    }

    /**
     * Sends device_id, phone, phone_country and password as a JSON body, and returns the raw
     * response text or null on any exception.
     */
    private String postLogin(String deviceId, String phone, String phoneCC, String pin) {
        try {
            URL url = new URL(LOGIN_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // The 15-second connect and read limits bound how long the button stays disabled.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId);
            body.put("phone", phone);
            body.put("phone_country", phoneCC);
            body.put("password", pin);
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8")); os.close();
            int code = conn.getResponseCode();
            // For status 400 and above the error stream is read, so a JSON error body still
            // reaches attemptLogin, which reads its "ok" and "error".
            BufferedReader br = new BufferedReader(new InputStreamReader(
                code >= 400 ? conn.getErrorStream() : conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null or empty message hides the label; attemptLogin relies on this to clear old errors
     * before a request.
     */
    private void showError(String msg) {
        if (msg == null || msg.isEmpty()) { lblError.setVisibility(View.GONE); }
        else { lblError.setText(msg); lblError.setVisibility(View.VISIBLE); }
    }

    private void goToMain() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // finish removes the login screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
}
