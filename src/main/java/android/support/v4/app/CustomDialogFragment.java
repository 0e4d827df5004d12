package android.support.v4.app;

/**
 * A DialogFragment whose show() commits allowing state loss, so it can be shown from a delayed
 * post after the activity state was saved. It sits in the support package to reach DialogFragment's
 * package-private state fields.
 */
public class CustomDialogFragment extends DialogFragment {

	@Override
	public void show(FragmentManager manager, String tag) {
		// The same bookkeeping as DialogFragment.show, which commits with commit() instead.
		mDismissed = false;
		mShownByMe = true;
		manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
	}
}
