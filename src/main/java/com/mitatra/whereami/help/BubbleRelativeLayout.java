package com.mitatra.whereami.help;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout drawn as a speech bubble: a bordered rounded rectangle with a triangular leg on
 * one side, behind its children. The leg's tip touches the layout's edge, and every side keeps
 * PADDING so the children never overlap the leg, whichever side it is on.
 */
public class BubbleRelativeLayout extends RelativeLayout
{
	/**
	 * Content padding in px on each side; the outer half holds the leg, the inner half is spacing.
	 */
	public static final float PADDING = 30.0f;
	private static final float LEG_LENGTH = PADDING / 2.0f;
	private static final float LEG_HALF_BASE = 12.0f;
	private static final float CORNER_RADIUS = 8.0f;
	private static final float STROKE_WIDTH = 2.0f;
	/**
	 * Least distance in px from the leg's tip to a corner of the layout that keeps the whole leg
	 * on a straight part of the bubble's edge.
	 */
	public static final float MIN_LEG_DISTANCE = LEG_LENGTH + CORNER_RADIUS + LEG_HALF_BASE;

	public enum BubbleLegOrientation
	{
		LEFT, RIGHT, TOP, BOTTOM, NONE
	}

	public interface BubbleLayoutChangeListener
	{
		void onConfigurationChanged(Configuration newConfig);
	}

	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final RectF mCorner = new RectF();
	private BubbleLegOrientation mOrientation = BubbleLegOrientation.NONE;
	private float mLegOffset = 0.0f;
	private BubbleLayoutChangeListener mListener = null;

	public BubbleRelativeLayout(Context context)
	{
		super(context);
		init();
	}

	public BubbleRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		setWillNotDraw(false);
		int padding = (int) PADDING;
		setPadding(padding, padding, padding, padding);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(Color.WHITE);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(STROKE_WIDTH);
		mStrokePaint.setColor(Color.GRAY);
	}

	public void setBubbleLayoutChangeListener(BubbleLayoutChangeListener listener)
	{
		mListener = listener;
	}

	/**
	 * Puts the leg on the given side, its tip legOffset px from the layout's top (LEFT, RIGHT) or
	 * left (TOP, BOTTOM) edge. NONE draws no leg.
	 */
	public void setBubbleParams(BubbleLegOrientation orientation, float legOffset)
	{
		mOrientation = orientation;
		mLegOffset = legOffset;
		invalidate();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mListener != null) mListener.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		buildPath(getWidth(), getHeight());
		canvas.drawPath(mPath, mFillPaint);
		canvas.drawPath(mPath, mStrokePaint);
		super.onDraw(canvas);
	}

	/**
	 * Walks the body's edge clockwise from the top left corner, inserting the leg on its side.
	 */
	private void buildPath(float width, float height)
	{
		float edge = STROKE_WIDTH / 2.0f;
		float left = LEG_LENGTH, top = LEG_LENGTH, right = width - LEG_LENGTH, bottom = height - LEG_LENGTH;
		float d = 2.0f * CORNER_RADIUS;
		boolean horizontal = mOrientation == BubbleLegOrientation.TOP || mOrientation == BubbleLegOrientation.BOTTOM;
		// Keep the leg's base on the straight part of its edge.
		float lowest = (horizontal ? left : top) + CORNER_RADIUS + LEG_HALF_BASE;
		float highest = (horizontal ? right : bottom) - CORNER_RADIUS - LEG_HALF_BASE;
		float leg = Math.max(lowest, Math.min(highest, mLegOffset));

		mPath.reset();
		mPath.moveTo(left + CORNER_RADIUS, top);
		if (mOrientation == BubbleLegOrientation.TOP)
		{
			mPath.lineTo(leg - LEG_HALF_BASE, top);
			mPath.lineTo(leg, edge);
			mPath.lineTo(leg + LEG_HALF_BASE, top);
		}
		mPath.lineTo(right - CORNER_RADIUS, top);
		mCorner.set(right - d, top, right, top + d);
		mPath.arcTo(mCorner, 270.0f, 90.0f);
		if (mOrientation == BubbleLegOrientation.RIGHT)
		{
			mPath.lineTo(right, leg - LEG_HALF_BASE);
			mPath.lineTo(width - edge, leg);
			mPath.lineTo(right, leg + LEG_HALF_BASE);
		}
		mPath.lineTo(right, bottom - CORNER_RADIUS);
		mCorner.set(right - d, bottom - d, right, bottom);
		mPath.arcTo(mCorner, 0.0f, 90.0f);
		if (mOrientation == BubbleLegOrientation.BOTTOM)
		{
			mPath.lineTo(leg + LEG_HALF_BASE, bottom);
			mPath.lineTo(leg, height - edge);
			mPath.lineTo(leg - LEG_HALF_BASE, bottom);
		}
		mPath.lineTo(left + CORNER_RADIUS, bottom);
		mCorner.set(left, bottom - d, left + d, bottom);
		mPath.arcTo(mCorner, 90.0f, 90.0f);
		if (mOrientation == BubbleLegOrientation.LEFT)
		{
			mPath.lineTo(left, leg + LEG_HALF_BASE);
			mPath.lineTo(edge, leg);
			mPath.lineTo(left, leg - LEG_HALF_BASE);
		}
		mPath.lineTo(left, top + CORNER_RADIUS);
		mCorner.set(left, top, left + d, top + d);
		mPath.arcTo(mCorner, 180.0f, 90.0f);
		mPath.close();
	}
}
