package config;

import java.util.ArrayList;

/**
 * The image files of one image slot.
 */
public class ImageList extends ArrayList<String> {
}
