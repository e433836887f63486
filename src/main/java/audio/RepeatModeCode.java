/*
 * Lists the three repeat modes for audio, each tied to a short string value that fromValue maps
 * back to its mode.
 */
package audio;

public enum RepeatModeCode {
    REPEAT_OFF_STOP_AT_END_OF_PAGE("stop"),
    REPEAT_OFF_CONTINUE_TO_NEXT_PAGE("continue"),
    REPEAT_SELECTION("selection");

    private final String value;

    RepeatModeCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null for null or an unknown value.
     */
    public static RepeatModeCode fromValue(String value) {
        // The mode's own value is on the left of equals, so a null argument matches no mode and
        // yields null instead of throwing.
        for (RepeatModeCode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return null;
    }
}
