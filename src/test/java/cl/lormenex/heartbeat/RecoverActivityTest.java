package cl.lormenex.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.BackendStub;

public class RecoverActivityTest extends AppTest {

    @Test
    public void codeByWhatsappThenCodeAndNewPinLeadBackToLogin() throws Exception {
        login("912340003", "1234");
        String[] sent = new String[1];
        BackendStub.LOG.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { sent[0] = r.getMessage(); }
            @Override public void flush() {}
            @Override public void close() {}
        });

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.getWindow().getDecorView(), R.id.etPhone, "912340003");
        login.findViewById(R.id.linkForgot).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();
        RecoverActivity a = Robolectric.buildActivity(RecoverActivity.class, forgot).setup().get();
        View root = a.getWindow().getDecorView();
        assertEquals("912340003", text(root, R.id.etPhone));

        root.findViewById(R.id.rbWhatsapp).performClick();
        root.findViewById(R.id.btnSend).performClick();
        waitFor(() -> root.findViewById(R.id.step2).getVisibility() == View.VISIBLE);
        assertTrue(text(root, R.id.lblInfo).contains("WhatsApp a +56912340003"));
        assertTrue(sent[0], sent[0].contains("+56912340003 por whatsapp"));

        type(root, R.id.etCode, sent[0].substring(sent[0].length() - 6));
        int[] boxes = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4};
        for (int i = 0; i < 4; i++) type(root, boxes[i], "4321".substring(i, i + 1));
        root.findViewById(R.id.btnReset).performClick();
        waitFor(a::isFinishing);

        Intent back = shadowOf(a).getNextStartedActivity();
        LoginActivity info = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals("Contraseña actualizada. Iniciá sesión con tu nuevo PIN.",
            text(info.getWindow().getDecorView(), R.id.lblError));
        assertTrue(login("912340003", "4321").getBoolean("ok"));
    }
}
