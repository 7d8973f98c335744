/*
 * Runs MainActivity under Robolectric against the backend. It covers the automatic start of
 * HeartbeatService for a saved session and the ONLINE or ERROR state its pings produce, and the
 * change-PIN and close-session entries of the btnCloseSession menu. It also covers the update
 * banner's download and install flow and the first-run terms and permissions dialogs. Each test
 * signs in a distinct phone number, so accounts don't clash on the backend the class shares.
 * Dialog steps rely on press running the main looper after each click.
 */
package cl.lormenex.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the most recently shown AlertDialog, or null before any is shown, so after a click
     * it returns the dialog that click opened.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling after the click lets work posted by the click handler run before the test reads
        // the next dialog or preference.
        shadowOf(d.getContext().getMainLooper()).idle();
    }

    static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    @Test
    public void startMonitoringRunsTheServiceWhosePingShowsOnline() throws Exception {
        signIn("912340010");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = open();
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(500));   // a saved session starts by itself
        // The start is only recorded and the service is not run, so it is built by hand below from
        // the recorded intent.
        Intent svc = shadowOf(a).getNextStartedService();
        assertEquals(HeartbeatService.class.getName(), svc.getComponent().getClassName());
        assertEquals(View.GONE, a.findViewById(R.id.btnStart).getVisibility());

        // create and startCommand run onCreate and onStartCommand, which posts the first pulse.
        // The ping itself runs on a real thread against the backend.
        ServiceController<HeartbeatService> service = Robolectric.buildService(HeartbeatService.class, svc).create().startCommand(0, 1);
        try {
            assertTrue(HeartbeatService.isRunning);
            // Waits for a status broadcast whose ok extra is true. The shadow application records
            // every broadcast, so an earlier failed ping doesn't satisfy the condition.
            waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                MainActivity.ACTION_PING_STATUS.equals(i.getAction()) && i.getBooleanExtra("ok", false)));
            View root = a.getWindow().getDecorView();
            assertEquals("ONLINE", text(root, R.id.lblState));
            // The time is checked only as two digits each for hours, minutes and seconds.
            assertTrue(text(root, R.id.lblLastPing).matches("Último ping: \\d\\d:\\d\\d:\\d\\d"));
        } finally {
            // destroy runs in finally so the pulse stops even when an assertion fails, and the
            // static isRunning is back to false for later tests.
            service.destroy();
        }
        assertFalse(HeartbeatService.isRunning);
    }

    @Test
    public void aPingTheBackendRefusesShowsError() throws Exception {
        // A device id and token the backend doesn't know make the ping report ok false, which
        // MainActivity shows as ERROR.
        prefs().edit().putString("device_id", "DISP_NOBODY").putString("auth_token", "stale").commit();
        MainActivity a = open();
        // Built without an intent. onStartCommand does not read it.
        ServiceController<HeartbeatService> service = Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1);
        try {
            waitFor(shows(a.getWindow().getDecorView(), R.id.lblState, "ERROR"));
        } finally {
            service.destroy();
        }
    }

    /**
     * Opens the session menu and picks item 0 (change PIN). Children 1 and 3 of the dialog's form
     * are returned as the new PIN and its confirmation.
     */
    private static EditText[] changePinDialog(MainActivity a) {
        a.findViewById(R.id.btnCloseSession).performClick();
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(a.getMainLooper()).idle();
        LinearLayout form = (LinearLayout) shadowOf(dialog()).getView();
        return new EditText[]{(EditText) form.getChildAt(1), (EditText) form.getChildAt(3)};
    }

    @Test
    public void changePinSavesTheNewToken() throws Exception {
        signIn("912340011");
        String oldToken = prefs().getString("auth_token", null);
        MainActivity a = open();
        EditText[] pins = changePinDialog(a);
        pins[0].setText("2468");
        pins[1].setText("2468");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The title appears only after the backend answers. The stored token must then differ from
        // the one saved at sign-in, and the new PIN must log in.
        waitFor(() -> title(dialog()).equals("✓ Contraseña cambiada"));
        assertNotEquals(oldToken, prefs().getString("auth_token", null));
        assertTrue(login("912340011", "2468").getBoolean("ok"));
    }

    @Test
    public void newPinMustHaveFourDigitsTypedTwice() throws Exception {
        signIn("912340013");
        MainActivity a = open();
        EditText[] pins = changePinDialog(a);
        // 123 fails the four-digit rule. The second attempt has valid lengths, so it reaches the
        // match check and fails there.
        pins[0].setText("123");
        pins[1].setText("123");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("El PIN debe tener 4 dígitos", String.valueOf(shadowOf(dialog()).getMessage()));

        pins = changePinDialog(a);
        pins[0].setText("1111");
        pins[1].setText("2222");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Los PINs no coinciden", String.valueOf(shadowOf(dialog()).getMessage()));
        // The original PIN still logs in, so neither refused attempt changed the account.
        assertTrue(login("912340013", "1234").getBoolean("ok"));
    }

    @Test
    public void closeSessionStopsTheServiceAndForgetsTheToken() throws Exception {
        signIn("912340012");
        MainActivity a = open();
        a.findViewById(R.id.btnCloseSession).performClick();
        // Item 1 is close session. The confirmation dialog's positive button then stops the
        // service, clears the token and returns to LoginActivity.
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(a.getMainLooper()).idle();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(HeartbeatService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().contains("auth_token"));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /**
     * Creates a file of the given size and points the backend at it through the stub.release
     * system property. The banner announcing v4.1.0 must appear before the update button is
     * pressed.
     */
    private static MainActivity offerRelease(File apk, int size) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) { f.setLength(size); }
        System.setProperty("stub.release", apk.getPath());
        MainActivity a = open();
        View root = a.getWindow().getDecorView();
        waitFor(() -> root.findViewById(R.id.updateBanner).getVisibility() == View.VISIBLE);
        assertEquals("🔔 Nueva versión v4.1.0 disponible", text(root, R.id.updateText));
        root.findViewById(R.id.btnUpdate).performClick();
        return a;
    }

    @Test
    public void updateBannerDownloadsAndOpensTheInstaller() throws Exception {
        File apk = new File("target/heartbeat-4.1.0.apk");
        try {
            MainActivity a = offerRelease(apk, 200_000);
            waitFor(shows(a.getWindow().getDecorView(), R.id.btnUpdate, "INSTALANDO..."));
            // The install intent is an ACTION_VIEW of the APK MIME type through the app's
            // FileProvider authority. The cached file named by the URI must hold all 200000 bytes.
            Intent install = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            Uri uri = install.getData();
            assertEquals("content", uri.getScheme());
            assertEquals("cl.lormenex.heartbeat.fileprovider", uri.getAuthority());
            assertEquals(200_000, new File(a.getCacheDir(), uri.getLastPathSegment()).length());

            // Offers the same version again with a 50000-byte file. The download must fail with an
            // "incompleto" message naming that size, and the button text goes back to ACTUALIZAR.
            a = offerRelease(apk, 50_000);
            MainActivity small = a;
            waitFor(() -> dialog() != null && title(dialog()).equals("Error al descargar"));
            String msg = String.valueOf(shadowOf(dialog()).getMessage());
            assertTrue(msg, msg.contains("incompleto: 50000 bytes"));
            assertEquals("ACTUALIZAR", text(small.getWindow().getDecorView(), R.id.btnUpdate));
        } finally {
            // Clearing the property and deleting the file in finally keeps other tests from being
            // offered a release.
            System.clearProperty("stub.release");
            apk.delete();
        }
    }

    @Test
    public void firstRunAsksTermsOncePermissionsAndOpensTheLinks() throws Exception {
        // Starts with empty preferences: no session and terms not accepted, so the welcome dialog
        // is the latest one.
        MainActivity a = open();
        assertEquals("Bienvenido a Pulso App", title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("terms_accepted", false));

        // Taken from the shown-dialogs list instead of dialog(), which returns the latest one.
        AlertDialog permissions = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Permitir todo · 1 click", title(permissions));
        press(permissions, AlertDialog.BUTTON_POSITIVE);
        // Only checks that both permissions are among those requested, not the exact set.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
            .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)));

        a.findViewById(R.id.linkPrivacy).performClick();
        assertEquals(Uri.parse("https://heartbeat.example/privacy.php"), shadowOf(a).getNextStartedActivity().getData());
        a.findViewById(R.id.linkTerms).performClick();
        Intent terms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Uri.parse("https://heartbeat.example/terms.php"), terms.getData());

        // A new activity with terms_accepted stored skips the welcome and shows the permissions
        // dialog again.
        open();
        assertEquals("Permitir todo · 1 click", title(dialog()));
    }
}
