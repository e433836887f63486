package json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * The object the text holds; null if the text is not a JSON object.
     */
    public JsonObject parse(String text) {
        try {
            return new JsonObject(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }
}
