package cl.lormenex.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** No Vosk model is shipped, so every recognition here ends in the model error. */
public class VoiceTest extends AppTest {

    @Before
    public void grantMic() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void keywordsAreSavedHereAndAtTheBackendAndTestedByVoice() throws Exception {
        signIn("912340050");
        KeywordsActivity a = Robolectric.buildActivity(KeywordsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        type(root, R.id.etKw1, " Ayuda ");
        type(root, R.id.etKw2, "Auxilio");
        type(root, R.id.etKw3, "Socorro");
        root.findViewById(R.id.btnSave).performClick();
        waitFor(shows(root, R.id.lblStatus, "3 palabras guardadas"));
        assertEquals("Ayuda", prefs().getString(KeywordsActivity.KEY_KW1, null));
        assertEquals("Socorro", prefs().getString(KeywordsActivity.KEY_KW3, null));
        assertTrue(api("find.php", new JSONObject().put("phone", "912340050").put("keyword", "auxilio")).has("session_token"));

        type(root, R.id.etKw2, "");
        root.findViewById(R.id.btnTest2).performClick();
        assertEquals("Escribi una palabra primero", text(root, R.id.lblTest2));

        root.findViewById(R.id.btnTest1).performClick();
        assertFalse(root.findViewById(R.id.btnTest1).isEnabled());
        waitFor(shows(root, R.id.lblTest1, "Error cargar modelo: "));
        assertTrue(root.findViewById(R.id.btnTest1).isEnabled());
        assertEquals("\uD83C\uDFA4", text(root, R.id.btnTest1));
        waitFor(a::isFinishing);
    }

    @Test
    public void voiceTestListensAndStopsAndShowsTheModelError() throws Exception {
        prefs().edit().putString(KeywordsActivity.KEY_KW1, "ayuda").commit();
        VoiceTestActivity a = Robolectric.buildActivity(VoiceTestActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        root.findViewById(R.id.btnListen).performClick();
        assertTrue(text(root, R.id.lblListen).startsWith("Escuchando"));
        root.findViewById(R.id.btnListen).performClick();
        assertEquals("No escucha", text(root, R.id.lblListen));

        root.findViewById(R.id.btnListen).performClick();
        waitFor(shows(root, R.id.lblHeard, "Error cargar modelo: "));
        assertEquals("No escucha", text(root, R.id.lblListen));
    }

    @Test
    public void trainVoiceRecordsIntoTheWaveformAndEndsWithAResult() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 16384);
                return size;
            }
        });
        TrainVoiceActivity a = Robolectric.buildActivity(TrainVoiceActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        root.findViewById(R.id.btnRec).performClick();
        waitFor(shows(root, R.id.lblResult, "Error cargar modelo: "));
        assertEquals("Grabación lista", text(root, R.id.lblProgress));
        assertTrue(root.findViewById(R.id.btnRec).isEnabled());

        WaveformView wave = root.findViewById(R.id.wave);
        Field isStatic = WaveformView.class.getDeclaredField("isStatic");
        Field bars = WaveformView.class.getDeclaredField("bars");
        isStatic.setAccessible(true);
        bars.setAccessible(true);
        assertTrue(isStatic.getBoolean(wave));
        assertEquals(0.5f, ((float[]) bars.get(wave))[0], 0.001f);
    }

    @Test
    public void skillsAreSavedListedAndSpoken() throws Exception {
        SkillTrainActivity a = Robolectric.buildActivity(SkillTrainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        ListView list = root.findViewById(R.id.skillsList);
        root.findViewById(R.id.btnSave).performClick();
        assertEquals("Escribí la frase y la respuesta", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        type(root, R.id.inName, "hola");
        type(root, R.id.inResponse, "Hola Tomás");
        root.findViewById(R.id.btnSave).performClick();
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(tts.getLastSpokenText());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the engine gets ready
        assertEquals("Hola Tomás", tts.getLastSpokenText());

        SkillTrainActivity again = Robolectric.buildActivity(SkillTrainActivity.class).setup().get();
        assertEquals(1, ((ListView) again.findViewById(R.id.skillsList)).getAdapter().getCount());
    }
}
