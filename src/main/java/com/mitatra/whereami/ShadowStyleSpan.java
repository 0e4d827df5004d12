package com.mitatra.whereami;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * Draws the covered text with a shadow of the given blur radius, offset and colour.
 */
public class ShadowStyleSpan extends CharacterStyle
{
	private final float mRadius;
	private final float mDx;
	private final float mDy;
	private final int mColor;

	public ShadowStyleSpan(float radius, float dx, float dy, int color)
	{
		mRadius = radius;
		mDx = dx;
		mDy = dy;
		mColor = color;
	}

	@Override
	public void updateDrawState(TextPaint tp)
	{
		tp.setShadowLayer(mRadius, mDx, mDy, mColor);
	}
}
