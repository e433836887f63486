package app.config;

import java.util.HashMap;

/**
 * Border images of lists, by position.
 */
public class ListConfig extends HashMap<String, String> {
}
