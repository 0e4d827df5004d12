/*
 * A PopupWindow that inflates a bubble-shaped layout, chooses which side of an anchor point on a
 * parent view the bubble should sit on, and places it on screen with its leg pointing at that
 * anchor. show() and configuration changes both lead into showOrUpdatePopup, which measures the
 * content and writes the anchor's distances to the four screen edges into the m*Pos fields. It
 * then picks a leg orientation, shrinking the width and then the height by SHRINK_FACTOR if
 * nothing fits. Next it computes where along the bubble edge the leg goes and hands both results
 * to computePinPointAndShow. The orientation and offset helpers read the m*Pos fields, so they are
 * only meaningful after showOrUpdatePopup has refreshed them.
 */
package com.mitatra.whereami.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.mitatra.whereami.help.BubbleRelativeLayout;
import com.mitatra.whereami.help.BubbleRelativeLayout.BubbleLegOrientation;

public class SmartPopupWindow extends PopupWindow
        implements BubbleRelativeLayout.BubbleLayoutChangeListener {
    /**
     * Delay in milliseconds passed to Handler.postDelayed before re-placing the popup after a
     * configuration change.
     */
    public static final int RELOAD_POPUP_DELAY = 130;
    /**
     * Applied once per shrink attempt, so a 300px dimension is retried at 250px.
     */
    protected static final float SHRINK_FACTOR = 0.8333333f;
    // distances to all the four edges of the screen.
    protected float mTopPos = 0.0f;
    protected float mLeftPos = 0.0f;
    protected float mRightPos = 0.0f;
    protected float mBottomPos = 0.0f;
    /**
     * Anchor position as a percent of the parent's width from its left edge; 50 is the horizontal
     * centre.
     */
    protected float mXoffsetPercentage = 50.0f;
    /**
     * Anchor position as a percent of the parent's height from its top edge, since mTopPos works
     * out to parentY + height * Y / 100.
     */
    protected float mYoffsetPercentage = 50.0f;

    protected View mParent = null;
    /**
     * The inflated root must be a BubbleRelativeLayout, or the cast in the constructor throws
     * ClassCastException.
     */
    protected BubbleRelativeLayout mBubbleRelativeLayout = null;

    public SmartPopupWindow(View parent, float anchorXpercent, float anchorYpercent, int layoutResID) {
        super(parent.getContext());

        mParent = parent;
        mXoffsetPercentage = anchorXpercent;
        mYoffsetPercentage = anchorYpercent;

        LayoutInflater layoutInflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the root's own layout params are dropped;
        // showOrUpdatePopup sets WRAP_CONTENT params before measuring.
        View layout = layoutInflater.inflate(layoutResID, null);

        setContentView(layout);
        setFocusable(true);
        setOutsideTouchable(false);
        // Clipping is off so the window may be positioned partly beyond the screen bounds.
        setClippingEnabled(false);
        // A transparent background leaves only the bubble shape drawn by the layout visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mBubbleRelativeLayout = (BubbleRelativeLayout) layout;
        mBubbleRelativeLayout.setBubbleLayoutChangeListener(this);
    }

    public SmartPopupWindow(View parent, int layoutResID) {
        // Anchors the bubble at the centre of the parent.
        this(parent, 50.0f, 50.0f, layoutResID);
    }

    public void setParent(View parent) {
        // Takes effect on the next show or update, which re-read the parent's size and screen
        // location.
        mParent = parent;
    }

    public View getParent() {
        return mParent;
    }

    public void show() {
        showOrUpdatePopup(false);
    }

    protected void showOrUpdatePopup(boolean update) {
        // compute all relevant measurements
        float popupWidth = 0.0f;
        float popupHeight = 0.0f;

        DisplayMetrics measures = new DisplayMetrics();
        WindowManager wm = (WindowManager)mParent.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(measures);

        // measure the popup size first, given that it is wrap_content
        RelativeLayout contentView = (RelativeLayout)getContentView();
        contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // AT_MOST with the screen size caps wrap_content measurement at the display dimensions.
        contentView.measure(MeasureSpec.makeMeasureSpec(measures.widthPixels, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(measures.heightPixels, MeasureSpec.AT_MOST));
        popupWidth = contentView.getMeasuredWidth();
        popupHeight = contentView.getMeasuredHeight();
        setWindowLayoutMode(1, 1);

        // find the distance from the anchor point of the parent to the four borders of the screen.
        int parentXY[] = { 0, 0 };
        mParent.getLocationOnScreen(parentXY);
        float xoffset = mParent.getWidth() * mXoffsetPercentage * 0.01f;
        float yoffset = mParent.getHeight() * (100.0f - mYoffsetPercentage) * 0.01f;
        // Example: parent at x=100, width 200, X percent 50 gives mLeftPos 200, and on a
        // 1080px-wide screen mRightPos 880.
        mLeftPos = parentXY[0] + xoffset;
        mRightPos = measures.widthPixels - mLeftPos;
        mTopPos = parentXY[1] + mParent.getHeight() - yoffset;
        mBottomPos = measures.heightPixels - mTopPos;

        // To ensure that the bubble leg has enough distance to iterate
        // subtract PADDING to check the popup size.
        BubbleLegOrientation orientation = resolveBubbleLegOrientation(popupWidth - BubbleRelativeLayout.PADDING,
                popupHeight - BubbleRelativeLayout.PADDING, measures);

        // no orientation fits, so try shrinking the popup
        if (orientation == BubbleLegOrientation.NONE) {
            float shrunkWidth = popupWidth * SHRINK_FACTOR;

            orientation = resolveBubbleLegOrientation(shrunkWidth - BubbleRelativeLayout.PADDING,
                    popupHeight - BubbleRelativeLayout.PADDING, measures);
            if (orientation != BubbleLegOrientation.NONE) {
                // shrunk width good, resize the bubble again
                contentView.measure(MeasureSpec.makeMeasureSpec((int)(shrunkWidth + 0.5f), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measures.heightPixels, MeasureSpec.AT_MOST));
                popupWidth = shrunkWidth;
                popupHeight = contentView.getMeasuredHeight();
            } else {
                // shrink height instead of width
                float shrunkHeight = popupHeight * SHRINK_FACTOR;

                orientation = resolveBubbleLegOrientation(popupWidth - BubbleRelativeLayout.PADDING,
                        shrunkHeight - BubbleRelativeLayout.PADDING, measures);
                // If this also fails, orientation stays NONE, the popup keeps its measured size,
                // and the leg offset falls to the vertical branch of computeBubbleLegOffset.
                if (orientation != BubbleLegOrientation.NONE) {
                    // shrunk height good, resize the bubble again
                    contentView.measure(MeasureSpec.makeMeasureSpec(measures.widthPixels, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec((int)(shrunkHeight + 0.5f), MeasureSpec.EXACTLY));
                    popupWidth = contentView.getMeasuredWidth();
                    popupHeight = shrunkHeight;
                }
            }
        }

        // final show
        setWidth((int)(popupWidth + 0.5f));
        setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);

        // recompute the pinpoints based on final orientation and bubble leg offset
        final float offsetFromOrigin = computeBubbleLegOffset(measures, orientation, popupWidth, popupHeight);

        // Finally, show the popup window at the correct pinpoint
        computePinPointAndShow(update, orientation, offsetFromOrigin, popupWidth, popupHeight);
    }

    /**
     * Tries LEFT, RIGHT, BOTTOM, TOP in that order and returns the first that fits. Example: on a
     * 1080px screen with mLeftPos 200 and width 600, 800 < 1080 gives LEFT if both vertical
     * distances exceed MIN_LEG_DISTANCE. Side placements need vertical room for the leg, and
     * top/bottom placements need horizontal room.
     */
    private BubbleLegOrientation resolveBubbleLegOrientation(float popupWidth, float popupHeight, DisplayMetrics measures) {
        // true if enough vertical margin is present
        boolean enoughVerticalMargin = (Math.min(mTopPos, mBottomPos) > BubbleRelativeLayout.MIN_LEG_DISTANCE);
        // true if enough horizontal margin is present
        boolean enoughHorizontalMargin = (Math.min(mLeftPos, mRightPos) > BubbleRelativeLayout.MIN_LEG_DISTANCE);

        // fit in the right screen quad
        if (measures.widthPixels > (mLeftPos + popupWidth) && enoughVerticalMargin) {
            // right screen quad (onscreen)
            return BubbleLegOrientation.LEFT;
        } else if (popupWidth < mLeftPos && enoughVerticalMargin) {
            // left screen quad (onscreen)
            return BubbleLegOrientation.RIGHT;
        } else if (popupHeight < mTopPos && enoughHorizontalMargin) {
            // top screen quad (onscreen)
            return BubbleLegOrientation.BOTTOM;
        } else if ((measures.heightPixels > (mTopPos + popupHeight)) &&
                enoughHorizontalMargin) {
            // bottom screen quad (onscreen)
            return BubbleLegOrientation.TOP;
        }

        return BubbleLegOrientation.NONE;
    }

    /**
     * Returns the leg's distance from the popup's left or top edge. It centres the leg unless the
     * anchor is too near a screen edge. Example with TOP and width 600: mLeftPos 100 gives
     * min(100, 300) = 100, putting the popup flush with the left screen edge. mRightPos 100 gives
     * max(500, 300) = 500, putting it flush with the right edge.
     */
    private float computeBubbleLegOffset(DisplayMetrics measures, BubbleLegOrientation orientation,
                                         float popupWidth, float popupHeight) {
        if (orientation == BubbleLegOrientation.TOP || orientation == BubbleLegOrientation.BOTTOM) {
            if (mLeftPos < mRightPos) {
                // left screen quad (offscreen)
                return (Math.min(mLeftPos, (popupWidth / 2.0f)));
            } else {
                // right screen quad (offscreen)
                return (Math.max((popupWidth - mRightPos), (popupWidth / 2.0f)));
            }
        } else {
            if (mTopPos < mBottomPos) {
                // top screen quad (offscreen)
                return (Math.min(mTopPos, (popupHeight / 2.0f)));
            } else {
                // bottom screen quad (offscreen)
                return (Math.max((popupHeight - mBottomPos), (popupHeight / 2.0f)));
            }
        }
    }

    /**
     * Computes the popup's top-left relative to the parent's bottom-left corner, then converts to
     * screen coordinates. TOP puts the popup below the anchor, BOTTOM above it, LEFT to its right
     * and RIGHT to its left; the leg offset is subtracted along the shared edge.
     */
    private void computePinPointAndShow(boolean update, BubbleLegOrientation orient,
                                        float offset, float popupWidth, float popupHeight) {
        // Set before showing or updating so the layout draws its leg on the chosen side at the
        // computed offset.
        mBubbleRelativeLayout.setBubbleParams(orient, offset);

        float pinpointX = 0.0f;
        float pinpointY = 0.0f;

        float middleWidth = (mParent.getWidth() * mXoffsetPercentage * 0.01f);
        // Negative: the distance from the parent's bottom edge up to the anchor.
        float lowerHeight = -(mParent.getHeight() * (100.0f - mYoffsetPercentage) * 0.01f);

        if (orient == BubbleLegOrientation.TOP) {
            pinpointX = (middleWidth - offset);
            pinpointY = lowerHeight + 0.0f;
        } else if (orient == BubbleLegOrientation.BOTTOM) {
            pinpointX = (middleWidth - offset);
            pinpointY = (lowerHeight - popupHeight);
        } else if (orient == BubbleLegOrientation.LEFT) {
            pinpointX = (0.0f + middleWidth);
            pinpointY = lowerHeight - offset;
        } else if (orient == BubbleLegOrientation.RIGHT) {
            pinpointX = (middleWidth - popupWidth);
            pinpointY = lowerHeight - offset;
        } else {
            pinpointX = middleWidth;
            pinpointY = lowerHeight;
        }

        int parentXY[] = { 0, 0 };
        mParent.getLocationOnScreen(parentXY);
        // The +0.5 rounds to the nearest pixel for non-negative positions before the int casts
        // below.
        float xPos = parentXY[0] + pinpointX + 0.5f;
        float yPos = parentXY[1] + mParent.getHeight() + pinpointY + 0.5f;

        // finally place or update the bubble popup at the pinpoint position
        if (update) {
            // Forces a redraw so a leg moved by setBubbleParams is repainted while the window is
            // already showing.
            getContentView().invalidate();
            update((int)xPos, (int)yPos, (int)(popupWidth + 0.5f), (int)(popupHeight + 0.5f));
        } else
            showAtLocation(mParent, Gravity.TOP | Gravity.LEFT, (int)xPos, (int)yPos);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // delay the recomputation of popup info so the
        // layout is up to date
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passing true makes computePinPointAndShow call update() on the existing window
                // instead of showAtLocation.
                showOrUpdatePopup(true);
            }
        }, RELOAD_POPUP_DELAY);
    }
}
