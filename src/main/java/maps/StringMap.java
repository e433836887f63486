package maps;

import java.util.HashMap;

public class StringMap extends HashMap<String, String> {
}
