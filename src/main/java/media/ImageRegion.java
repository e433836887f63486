package media;

/**
 * A part of an image: its left and top, and its width as "scale". Values between 0 and 2 are
 * fractions of the image size, others pixels.
 */
public class ImageRegion {
    public float x;
    public float y;
    public float scale;

    public ImageRegion(float x, float y, float scale) {
        this.x = x;
        this.y = y;
        this.scale = scale;
    }
}
