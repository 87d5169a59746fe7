package data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's stored settings: the id that the server gave, the push token, and the joined code.
 */
public class SerializePref {

    public static final String PREFS = "questionshot";

    private final SharedPreferences preferences;

    public SerializePref(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public int getId() {
        return preferences.getInt("id", 0);
    }

    public String getGCM() {
        return preferences.getString("gcm", "");
    }

    public void setCode(String code) {
        preferences.edit().putString("code", code).apply();
    }
}
