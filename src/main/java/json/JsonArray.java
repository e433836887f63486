package json;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonArray {
    private final JSONArray array;

    JsonArray(JSONArray array) {
        this.array = array;
    }

    public boolean isEmpty() {
        return array.length() == 0;
    }

    /**
     * The element at the index as an object; an element that is not an object reads as empty.
     */
    public JsonObject get(int index) {
        JSONObject object = array.optJSONObject(index);
        return new JsonObject(object != null ? object : new JSONObject());
    }
}
