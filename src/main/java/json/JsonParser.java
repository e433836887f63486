package json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public JsonObject parse(String text) {
        try {
            return new JsonObject(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a JSON object: " + text, e);
        }
    }
}
