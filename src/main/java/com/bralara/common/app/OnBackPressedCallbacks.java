package com.bralara.common.app;

/**
 * For Activity classes that want to delegate the 'onBackPressed' behavior
 * so that it can be shared globally amongst parts of the Application.
 */
public interface OnBackPressedCallbacks {

	/**
	 * Callback for Activity inheritor classes to delegate 'onBackPressed()'
	 */
	public interface OnBackPressedListener {
		/**
		 * Called from {@link android.app.Activity#onBackPressed()} to let the user
		 * delegate the 'onBackPressed' behavior.
		 *
		 * @return Return <code>true</code> if you <b>consumed</b> the backPressed event; otherwise, return <code>false</code>.
		 */
		boolean onBackPressed();
	}

	/**
	 * Override onBackPressed in an Activity inheritor class by delegating to anyone who takes interest.
	 */
	void onBackPressed();

	/**
	 * Installs the given OnBackPressedListener to the collection of listeners
	 *
	 * @param listener Listener registered for delegation
	 */
	void addOnBackPressedListener(OnBackPressedListener listener);

	/**
	 * Removes the given OnBackPressedListener from the collection of listeners
	 *
	 * @param listener The listener to remove.
	 */
	void removeOnBackPressedListener(OnBackPressedListener listener);


}
