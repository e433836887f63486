package json;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonObject {
    private final JSONObject object;

    JsonObject(JSONObject object) {
        this.object = object;
    }

    public JsonObject getObject(String key) {
        JSONObject value = object.optJSONObject(key);
        return value != null ? new JsonObject(value) : null;
    }

    public boolean getBoolean(String key) {
        return object.optBoolean(key);
    }

    public JsonArray getArray(String key) {
        JSONArray array = object.optJSONArray(key);
        return array != null ? new JsonArray(array) : null;
    }

    public String getString(String key) {
        return object.isNull(key) ? null : object.optString(key, null);
    }
}
