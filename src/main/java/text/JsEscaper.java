/*
 * Builds a single-quoted JavaScript string literal from any text, character by character.
 */
package text;

public class JsEscaper {

    /**
     * The text as a JavaScript string literal in single quotes.
     */
    public static String quote(String text) {
        StringBuilder sb = new StringBuilder("'");
        for (char c : text.toCharArray()) {
            // Quote and backslash get a leading backslash, and newline and carriage return become
            // \n and \r so the literal stays on one line; e.g. it's becomes 'it\'s'. Every other
            // character is copied as it is.
            switch (c) {
                case '\'':
                case '\\':
                    sb.append('\\').append(c);
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.append('\'').toString();
    }
}
