/*
 * Base for the app's fragments, each of which supplies a name.
 */
package com.weldenor.aladdinmobile.fragment;

import android.app.Fragment;

public abstract class BaseFragment extends Fragment {
	
	public abstract String getName();
	
	
}
