/*
 * Builds, once per instance, the permission, download-state and text-rendering helpers that the
 * activity's screens share, along with a bounded image cache. The audio download manager is not
 * held here: each request fetches it from the application object.
 */
package app.main;

import android.content.Context;

import androidx.collection.LruCache;

import app.media.DownloadState;
import app.shell.PermissionUtils;
import app.shell.TextRenderer;
import audio.download.AudioDownloadManager;

/**
 * The helpers the host activity shares with its screens.
 */
public class AppSettingsProvider {
    private static final int IMAGE_CACHE_SIZE = 64;

    /**
     * Uses the default entry size of one, so the cache holds at most 64 images and drops the least
     * recently used one when full.
     */
    private final LruCache<String, Object> imageCache = new LruCache<>(IMAGE_CACHE_SIZE);
    private final PermissionUtils permissionUtils;
    private final DownloadState downloadState;
    private final TextRenderer textRenderer;
    private final Context context;

    public AppSettingsProvider(Context context) {
        this.context = context;
        permissionUtils = new PermissionUtils(context);
        // This must come after the context is assigned, because getAudioDownloadManager reads the
        // context.
        downloadState = new DownloadState(getAudioDownloadManager());
        textRenderer = new TextRenderer(context);
    }

    /**
     * Decoded images by key, e.g. the tinted border pieces.
     */
    public LruCache<String, Object> getImageCache() {
        return imageCache;
    }

    public AudioDownloadManager getAudioDownloadManager() {
        // Each call casts the application object to app.AppContext, so an application of any other
        // type throws ClassCastException here.
        return ((app.AppContext) context.getApplicationContext()).getAudioDownloadManager();
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public PermissionUtils getPermissionUtils() {
        return permissionUtils;
    }

    public TextRenderer getTextRenderer() {
        return textRenderer;
    }
}
