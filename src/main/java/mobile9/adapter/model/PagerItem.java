/*
 * Pairs a pager title or a fixed argument bundle with a callback that builds the page's fragment
 * on demand.
 */
package mobile9.adapter.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class PagerItem {
	
	private String mTitle;
	private Bundle mArgs;
	private PagerItem$Callback mCallback;
	
	public PagerItem(String title, PagerItem$Callback callback) {
		mTitle = title;
		mCallback = callback;
	}

	public PagerItem(Bundle args, PagerItem$Callback callback) {
		mArgs = args;
		mCallback = callback;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public Fragment getFragment(Bundle args) {
		return mCallback.onGetFragment(args);
	}

	/**
	 * Without stored args, the callback still gets a new empty Bundle rather than null.
	 */
	public Fragment getFragment() {
		return mArgs == null ? getFragment(new Bundle()) : mCallback.onGetFragment(mArgs);
	}
}
