/*
 * Keeps favourite searches as one JSON array string under the key "favorites" in the
 * MainActivity.PREFS preferences. Every public method rereads the whole array through getAll,
 * changes the list in memory and writes all of it back through save, so nothing is cached between
 * calls. Entries are matched by phone and keyword together, and nick only serves as a display
 * label.
 */
package cl.lormenex.heartbeat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Favoritos de búsqueda (alias + teléfono + palabra clave), guardados como JSON en
 * "heartbeat_prefs" en el orden en que se agregaron.
 */
public final class FavoritesStore {

    private static final String KEY_FAVORITES = "favorites";

    public static final class Fav {
        public final String nick, phone, keyword;

        public Fav(String nick, String phone, String keyword) {
            this.nick = nick;
            this.phone = phone;
            this.keyword = keyword;
        }

        /**
         * Falls back to the phone when nick is null or empty, so Fav("", "912345678", "x") is
         * shown as 912345678.
         */
        public String displayLabel() {
            return nick != null && !nick.isEmpty() ? nick : phone;
        }
    }

    private FavoritesStore() {}

    /**
     * A parse failure is swallowed and keeps the entries read before it, so a corrupt value gives
     * an empty or partial list instead of an exception. optString turns a missing field into an
     * empty string, not null.
     */
    public static List<Fav> getAll(Context ctx) {
        List<Fav> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(ctx.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
                .getString(KEY_FAVORITES, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new Fav(o.optString("nick"), o.optString("phone"), o.optString("keyword")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * The method does not check exists, so the same phone and keyword can be stored twice. remove
     * then drops only the first match.
     */
    public static void add(Context ctx, Fav fav) {
        List<Fav> all = getAll(ctx);
        all.add(fav);
        save(ctx, all);
    }

    /**
     * Removes by phone and keyword, not by position: a dialog that removed one favourite still
     * shows the others at their old positions.
     */
    public static void remove(Context ctx, String phone, String keyword) {
        List<Fav> all = getAll(ctx);
        int index = indexOf(all, phone, keyword);
        if (index < 0) return;
        all.remove(index);
        save(ctx, all);
    }

    public static boolean exists(Context ctx, String phone, String keyword) {
        return indexOf(getAll(ctx), phone, keyword) >= 0;
    }

    /**
     * Returns the first index whose phone and keyword both equal the arguments, or -1 when none
     * does.
     */
    private static int indexOf(List<Fav> all, String phone, String keyword) {
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).phone.equals(phone) && all.get(i).keyword.equals(keyword)) return i;
        }
        return -1;
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences change at once, so the
     * next getAll already sees the new list.
     */
    private static void save(Context ctx, List<Fav> all) {
        JSONArray arr = new JSONArray();
        try {
            for (Fav f : all) {
                arr.put(new JSONObject().put("nick", f.nick).put("phone", f.phone).put("keyword", f.keyword));
            }
        } catch (Exception ignored) {}
        ctx.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_FAVORITES, arr.toString()).apply();
    }
}
