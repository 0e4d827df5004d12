package com.mitatra.whereami.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.PopupWindow;

import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.fragments.interfaces.EnvironmentReadyListener;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.markers.MarkerPopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * First-time help bubbles. Each one is registered with the app version that brought its feature
 * and its place in the sequence. When the environment is ready, the bubbles never shown before
 * are shown one at a time in sequence order, the next once the previous is dismissed, and each
 * shown one is remembered so it never shows again.
 */
public class HelpPopupManager
{
	private static final List<HelpPopup> mHelpPopups = new ArrayList<HelpPopup>();
	/**
	 * The bubbles of the running sequence still to try, and the one on screen.
	 */
	private static final LinkedList<HelpPopup> mPending = new LinkedList<HelpPopup>();
	private static MarkerPopupWindow mShownPopup = null;

	/**
	 * Runs while MainActivity iterates its listeners, so it must not register or unregister any.
	 */
	public static EnvironmentReadyListener mEnvironmentReadyListener = new EnvironmentReadyListener()
	{
		@Override
		public void onEnvironmentReady()
		{
			// A sequence still on screen is not restarted.
			if (mShownPopup != null && mShownPopup.isShowing()) return;
			mPending.clear();
			mPending.addAll(mHelpPopups);
			Collections.sort(mPending, new Comparator<HelpPopup>()
			{
				@Override
				public int compare(HelpPopup a, HelpPopup b)
				{
					return a.mOrder != b.mOrder ? a.mOrder - b.mOrder : a.mVersion - b.mVersion;
				}
			});
			showNext();
		}
	};

	/**
	 * A second registration of the same version and order replaces the anchor and text.
	 */
	public static void addHelpPopupWindow(int version, int order, View anchor, String text)
	{
		Iterator<HelpPopup> helpPopups = mHelpPopups.iterator();
		while (helpPopups.hasNext())
		{
			HelpPopup helpPopup = helpPopups.next();
			if (helpPopup.mVersion == version && helpPopup.mOrder == order) helpPopups.remove();
		}
		mHelpPopups.add(new HelpPopup(version, order, anchor, text));
	}

	/**
	 * Shows the first pending bubble that was never shown and whose anchor is on screen. A bubble
	 * skipped for its anchor is not marked, so it shows another time.
	 */
	private static void showNext()
	{
		while (!mPending.isEmpty())
		{
			HelpPopup helpPopup = mPending.removeFirst();
			View anchor = helpPopup.mAnchor;
			SharedPreferences settings = anchor.getContext().getSharedPreferences(MainActivity.PRIVATE_PREF, Context.MODE_PRIVATE);
			if (settings.getBoolean(helpPopup.getKey(), false)) continue;
			if (!anchor.isShown() || anchor.getWindowToken() == null) continue;

			final MarkerPopupWindow popupWindow = new MarkerPopupWindow(anchor, R.layout.help_popup_window, helpPopup.mText);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					// A popup of an earlier, abandoned sequence does not go on.
					if (mShownPopup != popupWindow) return;
					mShownPopup = null;
					showNext();
				}
			});
			mShownPopup = popupWindow;
			popupWindow.show();
			settings.edit().putBoolean(helpPopup.getKey(), true).commit();
			return;
		}
	}

	private static final class HelpPopup
	{
		private final int mVersion;
		private final int mOrder;
		private final View mAnchor;
		private final String mText;

		private HelpPopup(int version, int order, View anchor, String text)
		{
			mVersion = version;
			mOrder = order;
			mAnchor = anchor;
			mText = text;
		}

		private String getKey()
		{
			return "HELP_" + mVersion + "_" + mOrder;
		}
	}
}
