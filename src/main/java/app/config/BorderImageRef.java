package app.config;

/**
 * Names the asset that holds a border image.
 */
public interface BorderImageRef {
    /**
     * The asset path of the image, exactly as the implementing class holds it.
     */
    String getPath();
}
