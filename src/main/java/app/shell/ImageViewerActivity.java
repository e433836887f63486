/*
 * Shows one bitmap from the app's assets full-screen in a TouchImageView, with an overlay holding
 * close and hide buttons. onCreate reads a file name and a fullscreen flag from the launching
 * intent's extras, loads the image, then wires the overlay through initViews before choosing the
 * starting state. A single tap on the image flips the overlay and the system UI together through
 * toggleControls, while the hide button only hides them and the close button finishes the
 * activity.
 */
package app.shell;

import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.io.InputStream;

import util.ColorPrefs;
import org.sil.app.android.common.components.TouchImageView;
import util.StringUtils;
import core.LayoutIds;
import core.ViewIds;

public abstract class ImageViewerActivity extends BaseActivity {
    private RelativeLayout controlsLayout;

    /**
     * Returns null when the asset cannot be opened (the IOException is printed) or when
     * BitmapFactory cannot decode the stream; try-with-resources closes the stream either way.
     */
    private Bitmap loadBitmap(String path) {
        AssetManager assetManager = getAssets();
        try (InputStream is = assetManager.open(path)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void hideControls() {
        enterFullscreen();
        hideSystemUi();
        controlsLayout.setVisibility(View.INVISIBLE);
    }

    private void setupPlaceholder() {
    }

    private void initViews() {
        controlsLayout = findViewById(ViewIds.controlsLayout);
        // Alpha 128 of 255 gives a roughly half-transparent black band behind the buttons.
        controlsLayout.setBackground(new ColorDrawable(Color.argb(128, 0, 0, 0)));
        setupButton(ViewIds.closeButton, IconIds.drawableIdClose);
        setupButton(ViewIds.hideControlsButton, IconIds.drawableIdHide);
    }

    private void showControls() {
        exitFullscreen();
        showSystemUi();
        controlsLayout.setVisibility(View.VISIBLE);
    }

    private void toggleControls() {
        if (controlsLayout.getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            showControls();
        }
    }

    private void setupButton(int buttonId, int resId) {
        Drawable drawable = ColorPrefs.tint(
                ResourcesCompat.getDrawable(getResources(), resId, null), Color.WHITE);
        ImageButton imageButton = findViewById(buttonId);
        imageButton.setImageDrawable(drawable);
        // Pulls the theme's selectableItemBackground resource id for standard touch feedback; 0 is
        // used if the theme lacks it, and the TypedArray must be recycled once read.
        TypedArray attributes = obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        int backgroundResource = attributes.getResourceId(0, 0);
        imageButton.setBackgroundResource(backgroundResource);
        attributes.recycle();
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons: the close button finishes the activity and any
                // other button, here the hide button, hides the overlay.
                if (v.getId() == ViewIds.closeButton) {
                    finish();
                } else {
                    hideControls();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(LayoutIds.imageViewer, null);
        setContentView(view);
        // Stays true when there are no extras or no fullscreen key, so the overlay starts hidden
        // by default.
        boolean fullscreen = true;

        view.setBackgroundColor(Color.BLACK);

        final TouchImageView imageView = view.findViewById(ViewIds.imageView);
        imageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleControls();
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String fn = extras.getString("image-filename");
            fullscreen = extras.getBoolean("fullscreen", true);
            // An empty or missing name leaves the view without an image; a failed load passes null
            // to setImageBitmap.
            if (StringUtils.isNotEmpty(fn)) {
                Bitmap bm = loadBitmap(fn);
                imageView.setImageBitmap(bm);
            }
        }

        // Must come before hideControls or showControls below, since those read controlsLayout,
        // which initViews assigns.
        initViews();

        setupPlaceholder();
        if (fullscreen) {
            hideControls();
        } else {
            showControls();
        }
    }
}
