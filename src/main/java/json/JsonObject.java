package json;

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

    public String getString(String key) {
        return object.isNull(key) ? null : object.optString(key, null);
    }
}
