/*
 * Holds a border image's asset path, fixed at construction, for BorderImageRef callers.
 */
package app.config;

public class BorderImage implements BorderImageRef {
    private final String path;

    public BorderImage(String path) {
        this.path = path;
    }

    @Override
    public String getPath() {
        return path;
    }
}
