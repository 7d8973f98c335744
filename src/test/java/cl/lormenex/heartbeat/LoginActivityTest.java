/*
 * Drives LoginActivity through its views against the backend. The cases are a first login from the
 * launcher intent, the shortcut taken with a saved session, a wrong PIN, a phone refused for too
 * few digits, and the login button turning on and off as the phone is edited. Each test uses its
 * own phone number, so accounts don't collide on the shared backend.
 */
package cl.lormenex.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTest {

    /**
     * Types the phone, then one character of pin into each box from pin1 to pin4. pin needs at
     * least 4 characters or substring throws.
     */
    private static View fill(LoginActivity a, String phone, String pin) {
        View root = a.getWindow().getDecorView();
        type(root, R.id.etPhone, phone);
        int[] boxes = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4};
        for (int i = 0; i < 4; i++) type(root, boxes[i], pin.substring(i, i + 1));
        return root;
    }

    @Test
    public void signsInFromTheLauncherAndTheSavedSessionSkipsTheScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("cl.lormenex.heartbeat");
        // The launcher intent must resolve to LoginActivity, so this also checks the app's entry
        // point.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        fill(a, "912340001", "5678");   // the last PIN box submits by itself
        // The activity finishes after a successful login, and waiting on isFinishing covers the
        // network round trip.
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("912340001", prefs().getString(LoginActivity.KEY_PHONE, null));
        assertEquals("DISP_912340001", prefs().getString("device_id", null));
        // The backend accepts 5678 afterwards, so the screen's first login with this new phone set
        // that PIN.
        assertTrue(login("912340001", "5678").getBoolean("ok"));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // With the token saved, the second launch finishes during setup itself and starts
        // MainActivity, with no waiting needed.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPinShowsTheErrorAndClearsThePin() throws Exception {
        // Registers the phone with PIN 1234 first, so 9999 is a wrong PIN and not a new account.
        login("912340002", "1234");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = fill(a, "912340002", "9999");
        waitFor(shows(root, R.id.lblError, "PIN incorrecto"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.lblError).getVisibility());
        for (int id : new int[]{R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4}) assertEquals("", text(root, id));
        assertFalse(a.isFinishing());
        assertFalse(prefs().contains(LoginActivity.KEY_AUTH_TOKEN));
    }

    @Test
    public void phoneWithTooFewDigitsIsRefused() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // 12-34-567 holds only 7 digits. The error appears and the activity stays open.
        View root = fill(a, "12-34-567", "1234");
        waitFor(shows(root, R.id.lblError, "Completá teléfono y PIN"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void phoneTypedAfterThePinTurnsTheButtonOnAndOff() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With all PIN boxes full and no phone, the button stays off. It then follows each phone
        // edit: on for 912340003 (9 digits) and off again for 9123.
        View root = fill(a, "", "1234");
        View button = root.findViewById(R.id.btnLogin);
        assertFalse(button.isEnabled());
        type(root, R.id.etPhone, "912340003");
        assertTrue(button.isEnabled());
        type(root, R.id.etPhone, "9123");
        assertFalse(button.isEnabled());
    }
}
