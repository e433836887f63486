package media;

/**
 * A page image's size and its pan and zoom from the base region to the focus region.
 */
public class ImageLayout {
    private int width;
    private int height;
    private final WrapMode transitionType;
    private final ImageRegion baseRegion;
    private final ImageRegion focusRegion;

    public ImageLayout(WrapMode transitionType, ImageRegion baseRegion, ImageRegion focusRegion) {
        this.transitionType = transitionType;
        this.baseRegion = baseRegion;
        this.focusRegion = focusRegion;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public WrapMode getTransitionType() {
        return transitionType;
    }

    public ImageRegion getBaseRegion() {
        return baseRegion;
    }

    public ImageRegion getFocusRegion() {
        return focusRegion;
    }
}
