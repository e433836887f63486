package app.main;

import app.shell.ImageViewerActivity;

/**
 * The image viewer the app starts, with the "image-filename" and "fullscreen" extras.
 */
public class ImageActivity extends ImageViewerActivity {
}
