/*
 * Contents screen: the fragment reads a screen id from its arguments, renders that screen's
 * contents through the host's ContentsIndex into HTML, and shows it in a BookViewer it creates.
 * Links in the page carry a prefix and an item position. "I-" items either switch this fragment to
 * another screen or are handed to the host activity through ContentsMenuListener, which the host
 * has to implement. "A-" items open a dialog with the item's link resolved for the current locale.
 * refreshBackground relies on the layout built in onCreateView.
 */
package app.chapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import access.AccessRules;
import access.Section;
import common.Dialog;
import contents.Contents;
import contents.ContentsIndex;
import contents.ContentsItem;
import core.LayoutIds;
import core.ViewIds;
import util.ColorPrefs;
import util.StringUtils;
import views.BookViewer;
import viewer.ViewerListener;

public class ContentsFragment extends BaseFragment {
	private String screenId;
	private Contents contents;
	private BookViewer menuView;
	private LinearLayout contentsLayout;
	/**
	 * Set in onAttach to the host activity; onCreateView skips its callback when it is null.
	 */
	private ContentsMenuListener listener = null;

	public interface ContentsMenuListener {
		void onContentsAttached();
		void onDismiss();
		void onItemSelected(ContentsItem item);
	}

	/**
	 * Static bridge that ActionCallback uses to close a dialog; the second dialog is not used.
	 */
	public static void dismissDialog(Dialog dialog, Dialog ignored) {
		ContentsFragment.finishDialog(dialog, ignored);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof Activity) {
			Activity activity = (Activity) context;

			try {
				// A host that does not implement the interface fails here, with a message naming
				// the activity, rather than at the first callback.
				listener = (ContentsMenuListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement OnContentsMenuListener");
			}
		}
	}

	/**
	 * Rebuilds the HTML for the current screenId and loads it. Without a viewer (before setupMenu
	 * or after onDestroyView) nothing is shown, although the contents are still looked up.
	 */
	private void updateContents() {
		String content = getContentText();
		BookViewer view = getMenuView();

		if (view != null) {
			view.loadHtml(content);
		}
	}
	
	private String getContentText() {
		// Stays empty when the screen id has no contents, so the viewer is given an empty page.
		String content = "";
		// Kept in the field so that openItem and openExternal resolve link positions against the
		// same list that was rendered.
		contents = getAppContext().getContentSource().getIndex().findContents(screenId);

		if (contents != null) {
			ContentsIndex index = getContentsHost().getContentsIndex();

			getAnalytics().getEvents().flush();
			// Installed before rendering so the index can check each value against the activity's
			// isAllowed.
			index.setFilter(new ContentsIndex.Filter() {
				@Override
				public boolean accept(String value) {
					return getBaseActivity().isAllowed(value);
				}
			});

			content = index.render(contents);
		}

		return content;
	}

	private BookViewer getMenuView() {
		return menuView;
	}

	private void handleLinkUrl(String url) {
		// Links look like "I-<n>" or "A-<n>", with n the item's position; for example "I-3" opens
		// item 3. URLs with any other prefix are ignored.
		url = StringUtils.normalize(url);

		if (url.startsWith("I-")) {
			url = url.substring(2);
			openItem(StringUtils.parseInt(url));
		} else if (url.startsWith("A-")) {
			url = url.substring(2);
			openExternal(StringUtils.parseInt(url));
		}
	}
	
	private void setupMenu(LinearLayout view) {
		// The viewer becomes the first child of the layout, and it is prepared and started before
		// the listener is set and content is loaded.
		menuView = createViewer(getBackgroundColor());
		view.addView(menuView, 0);
		menuView.prepare();
		menuView.startViewer();
		menuView.setListener(new ViewerListener() {
			@Override
			public void onLink(String url) {
				handleLinkUrl(url);
			}

			@Override
			public void onClose() {
				listener.onDismiss();
			}
		});

		String sectionPath = screenId;
		AccessRules rules = getAppContext().getSettings().getAccessRules();
		// The section is set to the screen id only when the access rules make it visible under
		// CONTENTS; otherwise null is passed.
		setSection(Section.CONTENTS, (rules.isVisible(Section.CONTENTS, sectionPath) ? sectionPath : null));
		updateContents();
	}

	@Override
	protected int getBackgroundColor() {
		return ColorPrefs.parseColor(getAppSettings().getBackgroundColorKey(), Color.WHITE);
	}

	private static void finishDialog(Dialog dialog, Dialog ignored) {
		dialog.dismiss();
	}

	/**
	 * position indexes the list cached by the last render. LINK_TO_SCREEN items are handled here
	 * by switching screen, the other two link types go to the host, and any other type is ignored.
	 */
	private void openItem(int position) {
		ContentsItem item = (ContentsItem) contents.getItems().get(position);

		if (item != null) {
			switch (item.getType()) {
				case LINK_TO_OTHER: {
					navigateOther(item);
					break;
				}
				case LINK_TO_REFERENCE: {
					navigateReference(item);
					break;
				}
				case LINK_TO_SCREEN: {
					setScreen(item.getScreen());
					break;
				}
				default:
					break;
			}
		}
	}

	private void navigateOther(ContentsItem item) {
		listener.onItemSelected(item);
	}

	private void navigateReference(ContentsItem item) {
		listener.onItemSelected(item);
	}

	public Contents getContents() {
		return this.contents;
	}

	@Override
	public int getPageType() {
		// Page type 51, the same code that setScreen passes to the tracker.
		return 51;
	}

	/**
	 * Switches the shown screen inside this fragment, records it, and re-renders. The Bundle
	 * argument is left unchanged, so a recreated view returns to the original screen.
	 */
	private void setScreen(String screenId) {
		this.screenId = screenId;
		getTracker().track(51, screenId);
		updateContents();
	}

	/**
	 * The screen id travels in the arguments under "screen-id", which onCreateView reads back.
	 */
	public static ContentsFragment newInstance(String screenId) {
		ContentsFragment fragment = new ContentsFragment();
		Bundle args = new Bundle();
		args.putString("screen-id", screenId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host is notified before the view is built.
		if (listener != null) {
			listener.onContentsAttached();
		}

		initFragment();

		Bundle args = this.getArguments();

		if (args != null) {
			this.screenId = args.getString("screen-id");
		}

		contentsLayout = (LinearLayout) inflater.inflate(LayoutIds.CONTENTS, container, false);
		LinearLayout menuLayout = contentsLayout.findViewById(ViewIds.CONTENTS_LAYOUT);

		setupMenu(menuLayout);
		return contentsLayout;
	}

	/**
	 * Resolves the item's link with the current locale code and shows it in a dialog whose
	 * ActionCallback dismisses it on confirm.
	 */
	private void openExternal(int position) {
		ContentsItem item = (ContentsItem) this.contents.getItems().get(position);

		if (item != null) {
			String url = item.getLink().resolve(getAppContext().getSettings().getLocale().getCode());
			Dialog dialog = new Dialog(getBaseActivity());

			dialog.setContent(getActivityContext(), url);
			dialog.setListener(new ActionCallback(dialog));
			dialog.show();
		}
	}

	@Override
	public void onDestroyView() {
		// Releasing and clearing the viewer turns updateContents into a no-op until a new view
		// creates another viewer.
		if (menuView != null) {
			menuView.release();
			menuView = null;
		}

		super.onDestroyView();
	}

	@Override
	protected LinearLayout getContentsLayout() {
		return contentsLayout.findViewById(ViewIds.MENU);
	}

	/**
	 * Applies the current background colour to both the layout and the viewer, then re-renders so
	 * the page content matches.
	 */
	public void refreshBackground() {
		int backgroundColor = getBackgroundColor();
		contentsLayout.setBackgroundColor(backgroundColor);
		if (menuView != null) {
			menuView.setBackgroundColor(backgroundColor);
		}
		invalidateLayout();
		updateContents();
	}

	public void refreshContents() {
		updateContents();
	}
}
