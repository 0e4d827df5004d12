package com.mitatra.whereami.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** This is utility class to make possible to use an view's spannables
 * (particularly for the iconic fonts) for Compound Drawables.
 * 
 */
public class IconicFontDrawable extends Drawable{
	
	/**
	 * An off-screen TextView used only to render the spannable. It is never attached to a window.
	 */
	private final TextView textViewCanvas;
	private int mIntrinsicWidth;
	private int mIntrinsicHeight;
	
	public IconicFontDrawable(Context context, Spannable spannable)
	{
		textViewCanvas = new TextView(context);
		textViewCanvas.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textViewCanvas.setText(spannable);
		
		// UNSPECIFIED specs give the text's natural size, which becomes the intrinsic size that
		// ImageView and compound-drawable layout use.
		textViewCanvas.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
		textViewCanvas.layout(0, 0, textViewCanvas.getMeasuredWidth(), textViewCanvas.getMeasuredHeight());
		
		setIntrinsicWidth(textViewCanvas.getMeasuredWidth());
		setIntrinsicHeight(textViewCanvas.getMeasuredHeight());
	}
	
	/**
	 * Sets an icon color
	 * @param color RGB of the icon color
	 */
	public void setIconColor(int color)
	{
		// Sets the paint's base color and redraws. Spans that carry their own color keep it.
		textViewCanvas.getPaint().setColor(color);
		invalidateSelf();
	}
	
	/**
	 * The smallest size the drawable needs to be so that it doesn't lose detail.
	 * Depends on font size.
	 * @param width a width of the drawable
	 */
	public void setIntrinsicWidth(int width)
	{
		mIntrinsicWidth = width;
	}
	
	/**
	 * The smallest size the drawable needs to be so that it doesn't lose detail.
	 * Depends on font size.
	 * @param height a height of the drawable
	 */
	public void setIntrinsicHeight(int height)
	{
		mIntrinsicHeight = height;
	}

	@Override
	public void draw(Canvas canvas) {

			if(textViewCanvas!=null)
			{
				// Each draw re-measures to the bounds' size with EXACTLY and draws at their corner,
				// so the text fills getBounds().
				Rect bounds = getBounds();
				textViewCanvas.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
				textViewCanvas.layout(0, 0, textViewCanvas.getMeasuredWidth(), textViewCanvas.getMeasuredHeight());
				int saveCount = canvas.save();
				canvas.translate(bounds.left, bounds.top);
				textViewCanvas.draw(canvas);
				canvas.restoreToCount(saveCount);
			}
		
	}

	@Override
	public int getIntrinsicWidth() {
		return mIntrinsicWidth;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return mIntrinsicHeight;
	}

	
	@Override
	public int getOpacity() {
		return  PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		textViewCanvas.getPaint().setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		textViewCanvas.getPaint().setColorFilter(cf);
	}

}
