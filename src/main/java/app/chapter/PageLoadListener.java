/*
 * Download callbacks for one page segment of a TextOnImageFragment. Starting or retrying resets
 * progress, installs a ReloadAction as the retry action and runs the fragment's check-and-download
 * step. Completion hands the file path, segment and position to the fragment's export step.
 * Failure resets progress and passes the book code to hasBook.
 */
package app.chapter;

import app.reading.Segment;
import common.Download;
import viewer.DownloadListener;

class PageLoadListener implements DownloadListener {
	final TextOnImageFragment fragment;
	final Segment segment;
	final int position;

	PageLoadListener(TextOnImageFragment textOnImageFragment, Segment segment, int position) {
		this.fragment = textOnImageFragment;
		this.segment = segment;
		this.position = position;
	}

	@Override
	public void onStart(final Download download) {
		fragment.resetProgress();
		download.setRetryAction(new ReloadAction(this, download));
		TextOnImageFragment.accessCheckAndDownload(fragment);
	}

	@Override
	public void onRetry(Download download) {
		onStart(download);
	}

	@Override
	public void onComplete(Download download) {
		String filePath = download.getTarget().getFilePath();
		TextOnImageFragment.accessExportAudio(fragment, segment, filePath, position);
	}

	@Override
	public void onFailure(Download download) {
		fragment.resetProgress();
		fragment.hasBook(download.getTarget().getBookCode());
	}
}
