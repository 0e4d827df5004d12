/*
 * Span that measures and draws its text with a given typeface and turns on subpixel text
 * positioning; both overrides make the same change, so the measured layout matches what is drawn.
 */
package com.mitatra.whereami;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan
{
	private final Typeface mTypeface;

	public TypefaceSpan(Typeface typeface)
	{
		mTypeface = typeface;
	}

	@Override
	public void updateMeasureState(TextPaint p)
	{
		p.setTypeface(mTypeface);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp)
	{
		tp.setTypeface(mTypeface);
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
