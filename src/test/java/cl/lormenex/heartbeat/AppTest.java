/*
 * Base for the Robolectric tests. Before a test class runs, it starts BackendStub on the port
 * given by the https.proxyPort system property. It gives subclasses helpers to edit views, run the
 * main looper until a condition holds, call the backend API directly and create signed-in
 * accounts. Sessions are written to the same preferences file the app reads, so an activity opened
 * after signIn starts out logged in.
 */
package cl.lormenex.heartbeat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStub;

/** Tests run the app under Robolectric against the backend stand-in, reached through the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStub.start(Integer.getInteger("https.proxyPort"));
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of 20 ms, about 20 s in all. Each round advances the looper clock
        // 20 ms and sleeps 20 ms of real time, so worker threads can finish and post back.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Checks once more after the loop, so a condition met in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    static BooleanSupplier shows(View root, int id, String text) {
        // Matches with contains, so a label with extra text around the expected part also counts.
        return () -> ((TextView) root.findViewById(id)).getText().toString().contains(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Calls the backend as another phone would. */
    static JSONObject api(String path, Object body) throws Exception {
        // No method is set, so the request is a GET unless a body is written, and setDoOutput
        // makes that a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.heartbeat.example/api/" + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Responses with status 400 or above are read from the error stream, so their JSON body is
        // still returned for assertions.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    static JSONObject login(String phone, String pin) throws Exception {
        // The device id is built from the phone, so 912340001 gives DISP_912340001, which
        // LoginActivityTest checks.
        return api("login.php", new JSONObject().put("device_id", "DISP_" + phone).put("phone", phone).put("password", pin));
    }

    /** Gives a phone an account with these keywords and keeps its session here, as LoginActivity does. */
    static void signIn(String phone, String... keywords) throws Exception {
        JSONObject r = login(phone, "1234");
        // commit writes synchronously, so an activity opened right after sees the session.
        prefs().edit().putString("phone", phone).putString("auth_token", r.getString("token"))
            .putString("device_id", r.getString("device_id")).commit();
        // The answer of the keywords call is not checked.
        api("keywords.php", new JSONObject().put("device_id", r.getString("device_id"))
            .put("token", r.getString("token")).put("keywords", new JSONArray(keywords)));
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
    }
}
