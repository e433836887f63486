/*
 * Retry action installed by PageLoadListener: it shows save progress for the listener's position,
 * then treats the same download as completed without downloading again.
 */
package app.chapter;

import common.Download;
import viewer.Action;

class ReloadAction implements Action {
	final PageLoadListener listener;
	final Download download;

	ReloadAction(PageLoadListener listener, Download download) {
		this.listener = listener;
		this.download = download;
	}

	@Override
	public void run() {
		TextOnImageFragment.accessShowSaveProgress(listener.fragment, listener.position);
		listener.onComplete(download);
	}
}
