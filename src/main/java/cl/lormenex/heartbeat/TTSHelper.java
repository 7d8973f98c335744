/*
 * Speaks Spanish through the platform's TextToSpeech; text asked for before the engine is ready is
 * kept and spoken once it is.
 */
package cl.lormenex.heartbeat;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TTSHelper implements TextToSpeech.OnInitListener {

    private final TextToSpeech tts;
    /**
     * Texts passed to say before a successful onInit. This list and ready are guarded by the
     * object's lock.
     */
    private final List<String> pending = new ArrayList<>();
    private boolean ready = false;

    public TTSHelper(Context ctx) {
        tts = new TextToSpeech(ctx.getApplicationContext(), this);
    }

    @Override
    public synchronized void onInit(int status) {
        // If init fails, ready stays false, so every later say only queues its text and nothing is
        // spoken.
        if (status != TextToSpeech.SUCCESS) return;
        tts.setLanguage(new Locale("es", "CL"));
        ready = true;
        for (String text : pending) speak(text);
        pending.clear();
    }

    public synchronized void say(String text) {
        if (ready) speak(text);
        else pending.add(text);
    }

    private void speak(String text) {
        // QUEUE_ADD plays after whatever is already speaking. The nanoTime suffix gives each
        // utterance its own id.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, "hb-" + System.nanoTime());
    }

    public boolean isSpeaking() {
        return tts.isSpeaking();
    }

    public void release() {
        tts.shutdown();
    }
}
