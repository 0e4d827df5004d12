/*
 * Single shared Handler that counts down a trial period for non-pro builds and then calls
 * onExpired on each registered TrialListener. Each launchTimer call removes any pending run before
 * posting a new one 50 seconds out, so repeated calls restart the countdown instead of stacking.
 */
package com.mitatra.whereami;

import android.content.Context;
import android.os.Handler;

import com.mitatra.whereami.fragments.interfaces.TrialListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TrialReceiver extends Handler implements Runnable
{	
	private static final int TRIAL_DELAY = 50000;
	/**
	 * Synchronized list; run holds its lock while iterating, and a listener added twice is
	 * notified twice.
	 */
	private static final List<TrialListener> mTrialListeners = Collections.synchronizedList(new LinkedList<TrialListener>());

	private static TrialReceiver mTrialReceiver = new TrialReceiver();

	public static void registerTrialListener(TrialListener listener)
	{
		mTrialListeners.add(listener);
	}

	public static void unregisterTrialListener(TrialListener listener)
	{
		mTrialListeners.remove(listener);
	}
	
	public static TrialReceiver instance()
	{
		return mTrialReceiver;
	}
	
	private TrialReceiver()
	{
	}

	public void launchTimer(Context context)
	{
		// In the pro version no countdown is started, so onExpired is never called.
		if (MainActivity.mIsProVersion)	return;

		removeCallbacks(this);
		postDelayed(this, TRIAL_DELAY);
	}

	@Override
	public void run()
	{
		synchronized (mTrialListeners)
		{
			Iterator<TrialListener> trialListeners = mTrialListeners.iterator();
			while(trialListeners.hasNext())
			{
				trialListeners.next().onExpired();
			}
		}
	}
}
