/*
 * Popup that shows a single title text and a close control drawn with the app's icon font. Both
 * constructors pass positioning to SmartPopupWindow, one of them with a pivot given as percentages
 * of the parent, and then fill the content through init. Clicking the close control dismisses the
 * popup.
 */
package com.mitatra.whereami.markers;

import android.view.View;
import android.widget.TextView;

import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.views.SmartPopupWindow;

public class MarkerPopupWindow extends SmartPopupWindow implements View.OnClickListener
{

	public MarkerPopupWindow(View parent, float pivotXPercent, float pivotYPercent, int layoutId, String title)
	{
		super(parent, pivotXPercent, pivotYPercent, layoutId);
		init(parent, title);
	}

	private void init(View parent, String title)
	{
		View rootView = getContentView();

		TextView close = (TextView)rootView.findViewById(R.id.txtClose);
		close.setTypeface(MainActivity.mIconFontTypeFace );
		close.setOnClickListener(this);

		((TextView)rootView.findViewById(R.id.txtContent)).setText(title);
	}

	public MarkerPopupWindow(View parent, int layoutId, String title)
	{
		super(parent, layoutId);
		init(parent, title);
	}

	@Override
	public void onClick(View v)
	{
		if( v.getId() == R.id.txtClose )
			dismiss();
	}

}
