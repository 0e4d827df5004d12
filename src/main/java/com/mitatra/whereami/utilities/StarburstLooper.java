/*
 * Plays an endless starburst animation that alternates between two image views inside a parent
 * view. Each run shows one image, fades it in, scales it up and back down, and spins it 400
 * degrees and back. When the run ends, the next start hides that image and plays the other one.
 * The restart is posted to the view, so each new run begins after the current end callback
 * returns.
 */
package com.mitatra.whereami.utilities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public final class StarburstLooper implements Animator.AnimatorListener {
	
	private View mView = null;
	private int mDuration = 1000;
	/**
	 * View ids looked up with findViewById under mView.
	 */
	private int mImgResIdTop = -1;
	private int mImgResIdBottom = -1;
	
	/**
	 * Starts true so that the first start flips it to false and shows the bottom view first.
	 */
	private boolean mShowUpStar = true;
	private ImageView mCurrentStarburstImage = null;

	public StarburstLooper(View view, int duration, int imgResIdTop, int imgResIdBottom) {
		mView = view;
		mDuration = duration;
		mImgResIdTop = imgResIdTop;
		mImgResIdBottom = imgResIdBottom;
	}
	
	public void start() {
		// Hides the image from the previous run before switching to the other one.
		if (mCurrentStarburstImage!=null) mCurrentStarburstImage.setVisibility(View.GONE);
		mShowUpStar = !mShowUpStar;
		mCurrentStarburstImage = (ImageView) mView.findViewById(mShowUpStar ? mImgResIdTop : mImgResIdBottom);
		
		AnimatorSet starburstAnimator = new AnimatorSet();
		starburstAnimator.addListener(this);
		showStarBurst(starburstAnimator, mCurrentStarburstImage);
	}
	
	private void showStarBurst(AnimatorSet starburstAnimator, ImageView view) {
		view.setVisibility(View.VISIBLE);
		
		ObjectAnimator opacityUp = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        opacityUp.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator scalingUpX = ObjectAnimator.ofFloat(view, "scaleX", 0, 1);
        // One reverse repeat makes the scale go 0 to 1 and back to 0 within a run; alpha has no
        // repeat, so it stays at 1.
        scalingUpX.setRepeatCount(1); scalingUpX.setRepeatMode(Animation.REVERSE);
        ObjectAnimator scalingUpY = ObjectAnimator.ofFloat(view, "scaleY", 0, 1);
        scalingUpY.setRepeatCount(1); scalingUpY.setRepeatMode(Animation.REVERSE);
        ObjectAnimator rotationUp = ObjectAnimator.ofFloat(view, "rotation", 0f, 400f);
        rotationUp.setRepeatCount(1); rotationUp.setRepeatMode(Animation.REVERSE);
        rotationUp.setInterpolator(new DecelerateInterpolator());

        starburstAnimator.playTogether(opacityUp, scalingUpX, scalingUpY, rotationUp);
        // Sets every child's duration, so the repeating animations last twice as long: with 1000
        // ms, the set ends after 2000 ms.
        starburstAnimator.setDuration(mDuration);
        starburstAnimator.start();
	}

	@Override
	public void onAnimationCancel(Animator animation) {}
	@Override
	public void onAnimationRepeat(Animator animation) {}
	@Override
	public void onAnimationStart(Animator animation) {}
	
	@Override
	public void onAnimationEnd(Animator animation) {
		// Posting defers the restart until the end callback has returned, instead of starting a
		// new set from inside it.
		mView.post(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
	}
	
}
