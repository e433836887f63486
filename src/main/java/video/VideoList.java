package video;

import java.util.ArrayList;

/**
 * The videos of a page, in page order: a video's index is its number in the page ("VIDEO<n>").
 */
public class VideoList extends ArrayList<VideoItem> {
}
