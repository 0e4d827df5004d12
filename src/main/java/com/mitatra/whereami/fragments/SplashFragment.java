/*
 * Shows a timed splash screen with the app icon, title and version, then removes itself.
 * onCreateView fills in the texts and posts a runnable that calls terminate after
 * SPLASH_SCREEN_DELAY milliseconds, and onDestroyView cancels that post if the view is destroyed
 * first. When the enter animation of a transaction finishes, the three texts start a slow
 * rotate-and-grow effect lasting the same delay, and the exit animation cancels it. A single
 * static listener, shared by every instance, is told whenever a splash detaches.
 */
package com.mitatra.whereami.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.fragments.interfaces.SplashFragmentListener;
import com.mitatra.whereami.lib.R;

public class SplashFragment extends Fragment {
    /**
     * Milliseconds, used both as the time before the splash removes itself and as the length of
     * the text effect, so the effect runs until removal.
     */
    public static final int SPLASH_SCREEN_DELAY = 3000;
    /**
     * Static, so one registration serves every instance, and a new registration replaces the
     * previous listener.
     */
    private static SplashFragmentListener mSplashListener;
    private TextView tvIcon;
    private TextView tvTitle;
    private TextView tvVersion;

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            terminate(true);
        }
    };

    /**
     * Removes this fragment through its own fragment manager, with fade animations when animated
     * is true; allowing state loss lets the delayed runnable succeed even after the activity has
     * saved its state.
     */
    public void terminate(boolean animated) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (animated)
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        ft.remove(this)
                .commitAllowingStateLoss();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int resId) {
        // A zero resource id means the transaction set no custom animation for this direction, so
        // the default handling is used and no text effect runs.
        if (resId == 0) {
            return super.onCreateAnimation(transit, enter, resId);
        }

        Animation anim;
        if (enter) {
            anim = AnimationUtils.loadAnimation(getActivity(), resId);
        } else {
            anim = AnimationUtils.loadAnimation(getActivity(), resId);
        }

        anim.setAnimationListener(new Animation.AnimationListener() {
            // ViewPropertyAnimator exists only from API 14, so older devices get neither the
            // effect nor the cancel. The by-methods are relative: with scaleVal 0.14, a text at
            // scale 1.0 ends at 1.14, and the icon turns a further 5 degrees.
            private void animateText(float rotationVal, float scaleVal, boolean disableAnimation, TextView tv) {
                if (disableAnimation) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        tv.animate().cancel();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        tv.animate()
                            .rotationBy(rotationVal)
                            .scaleXBy(scaleVal)
                            .scaleYBy(scaleVal)
                            .setDuration(SPLASH_SCREEN_DELAY)
                            .start();
                    }
                }
            }

            private void splashTextAnimation(boolean disableAnimation) {
                float scaleVal = 0.14f;
                animateText(5.f, scaleVal, disableAnimation, tvIcon);
                animateText(4.f, scaleVal, disableAnimation, tvTitle);
                animateText(-3.f, scaleVal, disableAnimation, tvVersion);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Cancelling the text effect as the exit fade starts stops it from running on
                // while the fragment is removed.
                if (!enter) {
                    splashTextAnimation(true);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Starting the effect only after the fade-in ends keeps the two animations from
                // overlapping.
                if (enter) {
                    splashTextAnimation(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //nothing
            }
        });
        return anim;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash_screen, container, false);
        initSplashScreen(view, inflater.getContext());
        return view;
    }

    private void initSplashScreen(View view, Context context) {
        tvIcon = (TextView) view.findViewById(R.id.tvIcon);
        tvIcon.setTypeface(MainActivity.mIconFontTypeFace);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(MainActivity.mSpecialFontTypeFace);
        tvVersion = (TextView) view.findViewById(R.id.tvVersion);
        tvVersion.setTypeface(MainActivity.mSpecialFontTypeFace);
        // Appends the trimmed version name, plus a trailing space, to the text the layout already
        // provides.
        String verText = tvVersion.getText() + " ";
        verText += parseVersion(context) + " ";
        tvVersion.setText(verText);
        TextView tvThanksTo = (TextView)view.findViewById(R.id.tvThanksTo);
        tvThanksTo.setText(R.string.font_created_by);
        // Posted on the view so that onDestroyView can remove it; without that, the delayed
        // terminate could run after the view is destroyed.
        view.postDelayed(mRunnable, SPLASH_SCREEN_DELAY);
    }

    /**
     * Returns the empty string when the package lookup fails. For example, version name "2.4.1"
     * gives "2.4", and "3" with no dot stays "3".
     */
    private String parseVersion(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String ver = pInfo.versionName;
            // Everything before the last dot.
            int lastDot = ver.lastIndexOf('.');
            version = (lastDot != -1) ? ver.substring(0, lastDot) : ver;
        } catch (PackageManager.NameNotFoundException e) {
            return version;
        }
        return version;
    }

    public static void registerSplashListener(SplashFragmentListener listener) {
        mSplashListener = listener;
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null)
            view.removeCallbacks(mRunnable);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is optional; when none is registered, detaching notifies nobody.
        if (mSplashListener != null)
            mSplashListener.onSplashFragmentDetach();
    }
}
