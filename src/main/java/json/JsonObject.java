package json;

import org.json.JSONObject;

/**
 * A JSON object; a missing value reads as null or false.
 */
public class JsonObject {
    private final JSONObject object;

    public JsonObject(JSONObject object) {
        this.object = object;
    }

    public JsonObject getObject(String name) {
        JSONObject value = object.optJSONObject(name);
        return value != null ? new JsonObject(value) : null;
    }

    public boolean getBoolean(String name) {
        return object.optBoolean(name);
    }

    public String getString(String name) {
        return object.has(name) ? object.optString(name) : null;
    }
}
