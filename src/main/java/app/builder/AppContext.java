package app.builder;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Contextual type for App Builder applications.
 *
 */
public enum AppContext {

    /**
     * Scripture App Builder.
     */
    SAB("SAB", "Scripture App Builder"),
    
    /**
     * Reading App Builder.
     */
    RAB("RAB", "Reading App Builder"),

    /**
     * Dictionary App Builder.
     */
    DAB("DAB", "Dictionary App Builder"),
    
    /**
     * Keyboard App Builder.
     */
    KAB("KAB", "Keyboard App Builder");
    
    /**
     * Each context is stored under both its code and its display name, e.g. "SAB" and "Scripture
     * App Builder".
     */
    private static final Map byKey = new HashMap<>();
    
    private final String code;
    private final String name;
    
    AppContext(String code, String name) {
        this.code = code;
        this.name = name;
    }
    
    /**
     * Returns the app context for the specified code or name.
     * 
     * @param code to lookup
     * @return any matching context or null
     */
    public static AppContext fromCode(String code) {
        // Lookup is exact and case-sensitive.
        return code != null ? (AppContext) byKey.get(code) : null;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }
    
    static {
        // Must follow the byKey declaration: static initializers run in textual order, so the map
        // exists by now.
        for (AppContext context  :  EnumSet.allOf(AppContext.class)) {
            byKey.put(context.getCode(), context);
            byKey.put(context.getName(), context);
        }
    }
}
