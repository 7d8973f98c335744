/*
 * Skills: pairs of a phrase and the answer the phone speaks, kept as JSON in "heartbeat_prefs",
 * listed in skillsList; tapping one speaks its answer.
 */
package cl.lormenex.heartbeat;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkillTrainActivity extends AppCompatActivity {

    private static final String KEY_SKILLS = "skills";

    private EditText inName, inResponse;
    private ArrayAdapter<String> adapter;
    /**
     * In-memory copy of the stored array. Adapter rows and array entries are appended in the same
     * order, so a row's position equals its index here.
     */
    private JSONArray skills;
    private TTSHelper tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skill_train);
        inName = findViewById(R.id.inName);
        inResponse = findViewById(R.id.inResponse);
        Button btnSave = findViewById(R.id.btnSave);
        ListView skillsList = findViewById(R.id.skillsList);
        tts = new TTSHelper(this);

        // A missing key reads as "[]". An unparseable value starts an empty list, which the next
        // save overwrites.
        try {
            skills = new JSONArray(getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).getString(KEY_SKILLS, "[]"));
        } catch (Exception e) {
            skills = new JSONArray();
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (int i = 0; i < skills.length(); i++) adapter.add(label(skills.optJSONObject(i)));
        skillsList.setAdapter(adapter);
        // pos indexes skills directly, which depends on the adapter and the array having the same
        // order and length.
        skillsList.setOnItemClickListener((parent, view, pos, id) ->
            tts.say(skills.optJSONObject(pos).optString("response")));
        btnSave.setOnClickListener(v -> saveSkill());
    }

    /**
     * Both fields are trimmed and must be non-empty. The skill is appended, the whole array is
     * saved, and only then is the row added and the fields cleared. An exception skips the
     * remaining steps.
     */
    private void saveSkill() {
        String name = inName.getText().toString().trim();
        String response = inResponse.getText().toString().trim();
        if (name.isEmpty() || response.isEmpty()) {
            Toast.makeText(this, "Escribí la frase y la respuesta", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject skill = new JSONObject().put("name", name).put("response", response);
            skills.put(skill);
            getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).edit().putString(KEY_SKILLS, skills.toString()).apply();
            adapter.add(label(skill));
            inName.setText("");
            inResponse.setText("");
        } catch (Exception ignored) {}
    }

    private static String label(JSONObject skill) {
        // Builds the phrase in quotes, an arrow, then the answer, for example "hola" → buenos
        // días.
        return "\"" + skill.optString("name") + "\" \u2192 " + skill.optString("response");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shuts down the TTS engine that this activity created.
        tts.release();
    }
}
