package cl.lormenex.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class SearchTest extends AppTest {

    private static String find(String phone, String keyword, String requester) throws Exception {
        return api("find.php", new JSONObject().put("phone", phone).put("keyword", keyword)
            .put("requester_phone", requester)).getString("session_token");
    }

    private static JSONObject status(String token) {
        try {
            return api("locate_status.php?session_token=" + token, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static LinearLayout searchDialog(MainActivity a) {
        a.findViewById(R.id.btnSearchDevice).performClick();
        return (LinearLayout) shadowOf(MainActivityTest.dialog()).getView();
    }

    private static void search(MainActivity a, String phone, String keyword) {
        LinearLayout form = searchDialog(a);
        ((EditText) ((LinearLayout) form.getChildAt(1)).getChildAt(1)).setText(phone);
        ((EditText) form.getChildAt(4)).setText(keyword);
        MainActivityTest.press(MainActivityTest.dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void searchByPhoneAndKeywordAndByFavourite() throws Exception {
        signIn("912340021", "Lucía");
        signIn("912340020");
        MainActivity a = MainActivityTest.open();
        search(a, "912340021", "otra");
        waitFor(() -> MainActivityTest.title(MainActivityTest.dialog()).equals("❌ Clave incorrecta"));

        search(a, "9 1234 0021", "LUCIA");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent locate = shadowOf(a).getNextStartedActivity();
        assertEquals(LocateInProgressActivity.class.getName(), locate.getComponent().getClassName());
        assertEquals("912340021", locate.getStringExtra(LocateInProgressActivity.EXTRA_TARGET));
        assertEquals("Lucía", locate.getStringExtra(LocateInProgressActivity.EXTRA_KEYWORD));
        assertEquals("active", status(locate.getStringExtra(LocateInProgressActivity.EXTRA_TOKEN)).getString("status"));

        FavoritesStore.add(a, new FavoritesStore.Fav("Lu", "912340021", "Lucía"));
        Button fav = (Button) searchDialog(a).getChildAt(1);
        assertEquals("⭐ Lu", fav.getText().toString());
        fav.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("Lucía", shadowOf(a).getNextStartedActivity().getStringExtra(LocateInProgressActivity.EXTRA_KEYWORD));

        fav.performLongClick();
        MainActivityTest.press(MainActivityTest.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(FavoritesStore.getAll(a).isEmpty());
    }

    private static LocateInProgressActivity follow(String token, String target, String keyword) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LocateInProgressActivity.class)
            .putExtra(LocateInProgressActivity.EXTRA_TOKEN, token)
            .putExtra(LocateInProgressActivity.EXTRA_TARGET, target)
            .putExtra(LocateInProgressActivity.EXTRA_KEYWORD, keyword);
        return Robolectric.buildActivity(LocateInProgressActivity.class, i).setup().get();
    }

    @Test
    public void followedSearchEndsAndSavesTheFavouriteOrIsStopped() throws Exception {
        signIn("912340030", "perro");
        String token = find("912340030", "perro", "912340031");
        LocateInProgressActivity a = follow(token, "912340030", "perro");
        View root = a.getWindow().getDecorView();
        assertEquals("+56912340030", text(root, R.id.lblTarget));
        api("cancel_locate.php", new JSONObject().put("session_token", token).put("ended_by", "b"));
        waitFor(() -> MainActivityTest.dialog() != null);
        assertTrue(text(root, R.id.lblElapsed).matches("\\d+s"));
        assertTrue(String.valueOf(shadowOf(MainActivityTest.dialog()).getMessage()).startsWith("El otro celular detuvo la búsqueda."));
        MainActivityTest.press(MainActivityTest.dialog(), AlertDialog.BUTTON_POSITIVE);
        ((EditText) shadowOf(MainActivityTest.dialog()).getView()).setText("Perro de Ana");
        MainActivityTest.press(MainActivityTest.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        FavoritesStore.Fav fav = FavoritesStore.getAll(a).get(0);
        assertEquals("Perro de Ana", fav.displayLabel());
        assertTrue(FavoritesStore.exists(a, "912340030", "perro"));

        String second = find("912340030", "perro", "912340031");
        LocateInProgressActivity stopped = follow(second, "912340030", "perro");
        stopped.findViewById(R.id.btnStop).performClick();
        waitFor(stopped::isFinishing);
        assertEquals("cancelled_by_a", status(second).getString("status"));
        assertEquals("a", status(second).getString("ended_by"));
    }

    @Test
    public void searchedPhoneAlertsUntilItsOwnerAnswers() throws Exception {
        signIn("912340040", "gato");
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<HeartbeatService> service = Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1);
        try {
            String token = find("912340040", "GATO", "912340041");
            shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(30));
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> n.fullScreenIntent != null));
            Notification alert = shadowOf(nm).getAllNotifications().stream().filter(n -> n.fullScreenIntent != null).findFirst().get();
            Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            assertTrue(shadowOf(vibrator).isVibrating());

            shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);   // the alert shows over the lock screen
            Intent open = shadowOf(alert.fullScreenIntent).getSavedIntent();
            LocateAlertActivity screen = Robolectric.buildActivity(LocateAlertActivity.class, open).setup().get();
            assertEquals("+56912340041", text(screen.getWindow().getDecorView(), R.id.lblFrom));
            screen.findViewById(R.id.btnHere).performClick();
            assertTrue(screen.isFinishing());
            waitFor(() -> "cancelled_by_b".equals(status(token).optString("status")));
            assertFalse(shadowOf(vibrator).isVibrating());
        } finally {
            service.destroy();
        }
    }
}
