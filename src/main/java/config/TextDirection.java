package config;

public enum TextDirection {
    LTR("ltr"),
    RTL("rtl");

    private final String code;

    TextDirection(String code) {
        this.code = code;
    }

    /**
     * Left to right unless the code says "rtl".
     */
    public static TextDirection fromCode(String code) {
        // Case is ignored, e.g. "RTL"; a null code gives LTR.
        return RTL.code.equalsIgnoreCase(code) ? RTL : LTR;
    }
}
