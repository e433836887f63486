package app.chapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.reader.R;
import app.reading.Book;
import app.reading.Bookmark;
import app.reading.Chapter;
import app.reading.Segment;
import common.Download;
import config.AppState;
import media.AudioExporter;
import model.TextAnchor;
import model.TextStyle;
import model.ValueUnit;
import styles.Localization;
import util.FileUtils;

/**
 * The text-on-image screen: the selected text drawn in the app's text style on the app's
 * illustration. Saving writes the picture to the output folder and, when the text comes from a
 * page with audio, fetches the page's audio and exports the clip of the selected verses beside it.
 */
public class TextOnImageFragment extends SearchBaseFragment {
	private static final String TEXT_STYLE = "text-on-image";
	private static final int IMAGE_WIDTH = 1080;

	private String text;
	private Bookmark reference;
	private Bitmap picture;
	private ImageView imageView;
	private ProgressBar progressBar;
	private TextView statusView;
	private Button retryButton;
	private Download download;

	/**
	 * reference (may be null) names the page and verses the text was selected from.
	 */
	public static TextOnImageFragment newInstance(String text, Bookmark reference) {
		TextOnImageFragment fragment = new TextOnImageFragment();
		Bundle arguments = new Bundle();
		arguments.putString("text", text);
		// A bundle cannot hold a Bookmark, so its key is stored and rebuilt in onCreateView.
		arguments.putString("reference", reference != null ? reference.getKey() : "");
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * These let other classes in the package run the fragment's private steps.
	 */
	static void accessCheckAndDownload(TextOnImageFragment fragment) {
		fragment.checkAndDownload();
	}

	static void accessExportAudio(TextOnImageFragment fragment, Segment segment, String filePath, int position) {
		fragment.exportAudio(segment, filePath, position);
	}

	static void accessShowSaveProgress(TextOnImageFragment fragment, int position) {
		fragment.showSaveProgress(position);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.text_on_image, container, false);
		text = requireArguments().getString("text");
		reference = new Bookmark(requireArguments().getString("reference"));
		imageView = view.findViewById(R.id.textImage);
		progressBar = view.findViewById(R.id.textImageProgress);
		statusView = view.findViewById(R.id.textImageStatus);
		Button saveButton = view.findViewById(R.id.textImageSave);
		saveButton.setText(localize("Text_On_Image_Save"));
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePicture();
			}
		});
		retryButton = view.findViewById(R.id.textImageRetry);
		retryButton.setText(localize("Text_On_Image_Retry"));
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download.getRetryAction().run();
			}
		});
		drawPicture();
		return view;
	}

	/**
	 * The illustration is scaled to the picture's width; the text is centred and shrunk until it
	 * fits.
	 */
	private void drawPicture() {
		AppState state = getReader().getAppState();
		Bitmap background = null;
		if (state.hasIllustration()) {
			try {
				background = ((BitmapDrawable) getFontManager().loadImage(state.getIllustration().get(0))).getBitmap();
			} catch (IOException e) {
				Log.e("Images", "Failed to load illustration: " + e.getMessage());
			}
		}
		// The illustration's aspect is kept: 1600×1200 scales to 1080×810 (1080 × 1200 / 1600,
		// integer division). Without an illustration the picture is 1080×1080.
		int height = background != null ? IMAGE_WIDTH * background.getHeight() / background.getWidth() : IMAGE_WIDTH;
		picture = Bitmap.createBitmap(IMAGE_WIDTH, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		// The black fill shows wherever there is no illustration.
		canvas.drawColor(Color.BLACK);
		if (background != null) {
			// A null source rect draws the whole bitmap, and the filter flag smooths the scaling.
			canvas.drawBitmap(background, null, new Rect(0, 0, IMAGE_WIDTH, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		}

		Localization style = state.createFontStyle(TEXT_STYLE);
		TextStyle layout = new TextStyle(IMAGE_WIDTH, height);
		layout.setTextColor(state.getThemedValue(style, "color"));
		// The style's font size is a percent of the picture's width.
		if (style.getInt("font-size") > 0) {
			layout.setSize(ValueUnit.PERCENT, style.getInt("font-size"));
		}
		layout.setFontStyle(style.getString("font-weight").equalsIgnoreCase("bold"),
				style.getString("font-style").equalsIgnoreCase("italic"));
		layout.setAutoSize(true);
		layout.setAnchor(TextAnchor.CENTER);
		getFontManager().measureAndDraw(canvas, layout,
				getFontProvider().loadFontFamily(requireContext(), getReader(), style.getString("font-family")), text, null);
		imageView.setImageBitmap(picture);
	}

	private void savePicture() {
		String path = buildUniqueFileName(reference, "png");
		// The folder is made first, because FileOutputStream fails when the folder does not exist.
		FileUtils.createFolder(FileUtils.getFolder(path));
		try (OutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// When the picture cannot be written, the error is shown and no audio is fetched.
			statusView.setText(e.getMessage());
			return;
		}
		statusView.setText(localize("Text_On_Image_Saved").replace("%filename%", path));
		Chapter chapter = getReaderSource();
		Segment segment = chapter != null ? chapter.getSegment(reference.getChapter()) : null;
		// Audio is fetched only when the reference's chapter has a segment.
		if (segment != null) {
			downloadAudio(segment, reference.getChapter());
		}
	}

	/**
	 * The chapter of the page the text was selected from; downloads are made for it.
	 */
	@Override
	protected Chapter getReaderSource() {
		Book book = getReader().findBookByCode(reference.getBookCollection());
		// The book is found by the reference's collection, then the chapter by its book id. The
		// result is null when either is missing.
		return book != null ? book.getChapter(reference.getBookId()) : null;
	}

	private void downloadAudio(Segment segment, int position) {
		handleDownload(segment, new PageLoadListener(this, segment, position) {
			@Override
			public void onStart(Download started) {
				// Kept so that the retry button can run the retry action the listener installs.
				download = started;
				super.onStart(started);
			}
		});
	}

	void resetProgress() {
		progressBar.setVisibility(View.GONE);
		statusView.setText("");
		retryButton.setVisibility(View.GONE);
	}

	/**
	 * Whether the page's chapter, of that code, is still in the library; only then can the failed
	 * download be retried.
	 */
	boolean hasBook(String bookCode) {
		Chapter chapter = getReaderSource();
		// When the chapter is found, the connection message and the retry button are shown as
		// well.
		boolean found = chapter != null && chapter.getId().equals(bookCode);
		if (found) {
			statusView.setText(localize("Audio_Check_Connection"));
			retryButton.setVisibility(View.VISIBLE);
		}
		return found;
	}

	private void checkAndDownload() {
		showProgress(localize("Audio_Downloading").replace("%book", getReaderSource().getName())
				.replace("%chapter", String.valueOf(reference.getChapter())));
	}

	private void showSaveProgress(int position) {
		showProgress(localize("Text_On_Image_Saving_Audio").replace("%page%", String.valueOf(position)));
	}

	private void showProgress(String message) {
		// The retry button is hidden while work is in progress.
		retryButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		statusView.setText(message);
	}

	/**
	 * Without the downloaded file (a retry after a failed download) the audio is fetched again.
	 */
	private void exportAudio(Segment segment, String filePath, int position) {
		if (!FileUtils.fileExists(filePath)) {
			downloadAudio(segment, position);
			return;
		}
		showSaveProgress(position);
		final String clipPath = buildUniqueFileName(reference, "mp3");
		getAudioDownloadManager().runFfmpegEncode(reference, segment, filePath, clipPath, new AudioExporter.ExportListener() {
			@Override
			public void onExportFinished(int returnCode) {
				progressBar.setVisibility(View.GONE);
				// A return code of 0 means the clip was written.
				if (returnCode == 0) {
					statusView.setText(localize("Text_On_Image_Saved").replace("%filename%", clipPath));
				} else {
					statusView.setText(localize("Text_On_Image_Audio_Failed"));
					// Retry is shown only after a download has been started, since it runs that
					// download's retry action.
					retryButton.setVisibility(download != null ? View.VISIBLE : View.GONE);
				}
			}
		}, false);
	}
}
