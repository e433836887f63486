/*
 * Lets the user choose a square region of an image file and saves it as a 1080x1080 JPEG. The
 * image is decoded on the first layout, shrunk to 1080 px wide if it is wider, and drawn into an
 * overlay bitmap with everything outside the crop frame dimmed. Drag gestures move the frame and
 * pinch gestures resize it, and both redraw the overlay. Frame position and size are kept in
 * displayed-bitmap pixels and are scaled back to the original only in saveCroppedImage. The
 * scaling flag blocks moves while a pinch is in progress.
 */
package app.chapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.GestureDetectorCompat;

import java.io.File;
import java.io.FileOutputStream;

import core.LayoutIds;
import core.ViewIds;
import util.MediaUtils;
import util.FileUtils;

public class CropFragment extends BaseFragment {
	private String filePath;
	private Bitmap originalBitmap;
	private Bitmap scaledBitmap;
	private Bitmap overlayBitmap;
	private ImageView imageView;
	private GestureDetectorCompat gestureDetector;
	private ScaleGestureDetector scaleDetector;
	/**
	 * The crop frame is measured in pixels of the displayed bitmap (scaledBitmap if present, else
	 * originalBitmap). computeCropBounds replaces these defaults on the first decode.
	 */
	private int offsetX = 0, offsetY = 0;
	private int cropWidth = 600, cropHeight = 600;
	/**
	 * True between onScaleBegin and onScaleEnd; scrolls are ignored during that time so a pinch
	 * does not also drag the frame.
	 */
	private boolean scaling = false;

	private void refreshImage() {
		Bitmap cropBitmap = createCropBitmap();
		imageView.setImageBitmap(cropBitmap);
	}

	/**
	 * Decodes only when no bitmap is cached yet. Later calls reuse the cached bitmap and repaint
	 * the same overlay instance, so the ImageView keeps showing one bitmap that is drawn over
	 * again.
	 */
	private Bitmap createCropBitmap() {
		Bitmap bitmap = scaledBitmap != null ? scaledBitmap : originalBitmap;

		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(filePath);
			originalBitmap = bitmap;

			if (bitmap != null) {
				int width = 1080;

				// Example: a 4000x3000 image becomes 1080x810, since 1080*3000/4000 = 810.
				if (bitmap.getWidth() > width) {
					int height = (width * bitmap.getHeight()) / bitmap.getWidth();
					bitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, false);
					scaledBitmap = bitmap;

					if (scaledBitmap == null) {
						bitmap = originalBitmap;
					}
				}
			}

			// The frame is computed from the bitmap that will be displayed, so its offsets are in
			// that bitmap's pixels.
			computeCropBounds(bitmap);
		}

		if (bitmap != null) {
			// Allocated once at the displayed size. Each redraw paints the bitmap first, beneath
			// the new dimming and frame.
			if (overlayBitmap == null) {
				overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), getBitmapConfig(bitmap));
			}

			Canvas overlay = new Canvas(overlayBitmap);
			overlay.drawBitmap(bitmap, 0, 0, null);

			// Dim everything outside the crop frame, then outline the frame.
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			// An alpha of 110 out of 255 leaves the image visible under the dimming.
			paint.setAlpha(110);

			// The four rectangles tile everything outside the frame: full-height strip left of it,
			// strip above, strip below, full-height strip right of it.
			Rect leftRect = new Rect(0, 0, offsetX, overlayBitmap.getHeight());
			overlay.drawRect(leftRect, paint);

			Rect topRect = new Rect(offsetX, 0, offsetX + cropWidth, offsetY);
			overlay.drawRect(topRect, paint);

			Rect bottomRect = new Rect(offsetX, (offsetY + cropHeight), (offsetX + cropWidth), overlayBitmap.getHeight());
			overlay.drawRect(bottomRect, paint);

			Rect rightRect = new Rect((offsetX + cropWidth), 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());

			overlay.drawRect(rightRect, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(getStrokeWidth());

			Rect frameRect = new Rect(offsetX, offsetY, offsetX + cropWidth, offsetY + cropHeight);
			overlay.drawRect(frameRect, paint);
		}

		// Null if the file could not be decoded.
		return overlayBitmap;
	}
	
	/**
	 * Bitmap.getConfig can return null for some bitmaps, and ARGB_8888 is used in that case.
	 */
	private Bitmap.Config getBitmapConfig(Bitmap bitmap) {
		Bitmap.Config config = bitmap.getConfig();

		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}

		return config;
	}

	/**
	 * The ImageView shows the overlay scaled by view width / bitmap width, so dividing by that
	 * ratio keeps the line about 4 dp on screen. For example, a 1080 px overlay in a 540 px view
	 * gives a ratio of 0.5, so the stroke becomes twice dpToPx(4).
	 */
	private int getStrokeWidth() {
		float scaleX = (float) imageView.getWidth() / (float) overlayBitmap.getWidth();
		return (int) (dpToPx(4) / scaleX);
	}

	/**
	 * The frame is a square 90% of the shorter side, centred. Example: for 1080x810 the side is
	 * 729 (810*.9), offsetX is (1080-729)/2 = 175 and offsetY is (810-729)/2 = 40.
	 */
	private void computeCropBounds(Bitmap bitmap) {
		if (bitmap != null) {
			if (bitmap.getWidth() > bitmap.getHeight()) {
				cropWidth = cropHeight = (int) (bitmap.getHeight() * .9);
			} else {
				cropWidth = cropHeight = (int) (bitmap.getWidth() * .9);
			}

			offsetX = (bitmap.getWidth() - cropWidth) / 2;
			offsetY = (bitmap.getHeight() - cropHeight) / 2;
		}
	}

	public static CropFragment newInstance(String filePath) {
		CropFragment fragment = new CropFragment();
		Bundle args = new Bundle();
		args.putString("filename", filePath);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getPageType() {
		return 76;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.CROP, container, false);
		Bundle args = this.getArguments();
		if (args != null) {
			this.filePath = args.getString("filename");
		}

		imageView = view.findViewById(ViewIds.CROP_IMAGE);
		imageView.setAdjustViewBounds(true);
		// Both detectors receive every event, and returning true keeps the view receiving the rest
		// of the gesture.
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				gestureDetector.onTouchEvent(e);
				scaleDetector.onTouchEvent(e);
				return true;
			}
		});

		gestureDetector = new GestureDetectorCompat(imageView.getContext(), new ScrollListener());
		scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleListener());
		// The first layout gives the view the size that getStrokeWidth needs and triggers the
		// first decode and draw; every later layout change redraws.
		imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				refreshImage();
			}
		});
		return view;
	}

	/**
	 * Returns the saved file's absolute path, or null when no image was decoded or the write
	 * failed.
	 */
	public String saveCroppedImage() {
		String outFilePath = null;
		if (originalBitmap != null) {
			float scale = 1;
			if (scaledBitmap != null) {
				// Maps the frame back to the original. Example: a 4000 px wide original shown at
				// 1080 px gives a scale of about 3.7037, so a 729 px frame at offset 175 becomes a
				// region of about 2700 px at 648.
				scale = (float) originalBitmap.getWidth() / (float) scaledBitmap.getWidth();
			}

			Bitmap cropBitmap = Bitmap.createBitmap(originalBitmap, (int)(offsetX * scale), (int)(offsetY * scale),
					(int)(cropWidth * scale), (int)(cropHeight * scale));

			int width = 1080;
			// The crop is always square, so it is resized to 1080x1080 whatever its own size,
			// scaling up or down.
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(cropBitmap, width, width, false);
			String outFolder = getOutputDirectory();

			FileUtils.createFolder(outFolder);
			// The file name is fixed, so each save overwrites the previous result in the output
			// folder.
			File file = new File(MediaUtils.joinPath(outFolder, "cropped.jpg"));
			outFilePath = file.getAbsolutePath();

			try (FileOutputStream stream = new FileOutputStream(file)) {
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
				stream.flush();
			} catch (Exception e) {
				e.printStackTrace();
				// A write failure still reaches the recycle calls below; only the returned path is
				// cleared.
				outFilePath = null;
			}

			cropBitmap.recycle();
			resizedBitmap.recycle();
		}

		return outFilePath;
	}
	
	private class ScrollListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			// Returning true from onDown is what lets the detector go on to report scrolls.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!scaling) {
				Log.i("onScroll", String.format("dsX: %s, dsY: %s", distanceX, distanceY));

				if (overlayBitmap != null && imageView != null){
					// Scroll distances arrive in view pixels. Multiplying by overlay width / view
					// width converts them to bitmap pixels, and subtracting them makes the frame
					// follow the finger. The result is clamped to 0..(bitmap size - frame size).
					float scale = (float) overlayBitmap.getWidth() / imageView.getWidth();
					offsetX = (int) Math.min(Math.max(0, offsetX - distanceX * scale), overlayBitmap.getWidth() - cropWidth);
					offsetY = (int) Math.min(Math.max(0, offsetY - distanceY * scale), overlayBitmap.getHeight() - cropHeight);

					refreshImage();
				}
			}

			return true;
		}
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (overlayBitmap != null) {
				// The new size is capped at the bitmap's shorter side; half the growth is taken
				// off each offset to keep the frame centred, clamped so the frame stays inside.
				int newSize = Math.max(0, (int)(cropWidth * detector.getScaleFactor()));
				newSize = Math.min(newSize, Math.min(overlayBitmap.getWidth(), overlayBitmap.getHeight()));

				// Example: a 729 frame with factor 1.1 becomes 801, so delta is 36 and each offset
				// drops by 36 before clamping.
				int delta = (newSize - cropWidth) / 2;
				offsetX = Math.min(Math.max(0, offsetX - delta), overlayBitmap.getWidth() - newSize);
				offsetY = Math.min(Math.max(0, offsetY - delta), overlayBitmap.getHeight() - newSize);

				cropWidth = newSize;
				cropHeight = newSize;
				refreshImage();
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			scaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			scaling = false;
		}
	}
}
