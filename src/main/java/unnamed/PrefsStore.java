package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * Objects (Bundles, AdRequests) kept as JSON in a preferences file. Putting null removes the key;
 * nothing is written until commit.
 */
public class PrefsStore {
    private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(JsonAdapters.ADAPTER).create();

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    private PrefsStore(SharedPreferences preferences) {
        this.preferences = preferences;
        this.editor = preferences.edit();
    }

    public static PrefsStore open(Context context, String file, int mode) {
        return new PrefsStore(context.getSharedPreferences(file, mode));
    }

    public void put(String key, Object value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, GSON.toJson(value));
        }
    }

    public boolean commit() {
        return editor.commit();
    }

    /**
     * Null when the key is absent or its JSON does not read as the type.
     */
    public <T> T get(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
