package com.bralara.common.app;

import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;

import com.bralara.common.logging.PbLog;

/**
 * Observe global layout changes so that keyboard expansion animations can be sync'd with
 * the expansion itself.
 */
public class KeyboardObserver implements ViewTreeObserver.OnGlobalLayoutListener {
	public static interface KeyboardListener {
		/**
		 * Called when the keyboard expansion status changes (False=keyboard collapsed; True=keyboard expanded)
		 */
		public void onKeyboardToggled(boolean expanded);
	}

	static {
		PbLog.TAG(KeyboardObserver.class);
	}

	/* By default, consider the keyboard expanded if the calculate keyboard height exceeds this value. */
	private static final int keyboardThresholdDp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? 48 + 100 : 100;

	/* Root view observed for layout changes. */
	private final View rootView;

	/* last checked state */
	private int lastKeyboardExpanded;

	/* Callback  */
	private final KeyboardListener listener;

	/* Pixel scale for the given root view's display. */
	private final float density;


	/**
	 * Create new KeyboardObserver, which registers a ViewTreeObserver.OnGlobalLayoutListener
	 * on the root view of the given view.
	 * <p/>
	 * The user is responsible for calling {@link #stop()} to unregister the listener.
	 *
	 * @param view     The view from which to traverse upward to find the root view.
	 * @param listener The instance to notify of keyboard changes.
	 */
	public KeyboardObserver(@NonNull View view, @NonNull KeyboardListener listener) {
		super();
		// The listener goes on the root view's observer, and stop() removes it from the same root.
		this.rootView = view.getRootView();
		this.listener = listener;
		// Density is read once here and not refreshed afterwards.
		this.density = view.getResources().getDisplayMetrics().density;
		start();
	}

	/**
	 * Install layout observers, etc.
	 */
	public void start() {
		// Reset state
		lastKeyboardExpanded = -1;

		// Register for layout events
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	/**
	 * Uninstall layout observers, etc.
	 */
	public void stop() {
		// The last state is kept; calling start() again resets it so the next layout reports
		// afresh.
		rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}


	/* (non-Javadoc)
	 * @see android.view.ViewTreeObserver.OnGlobalLayoutListener#onGlobalLayout()
	 */
	@Override
	public void onGlobalLayout() {
		// Stored as an int so the -1 set by start() differs from both states; the first layout
		// after start() always reports the current state.
		int keyboardExpanded = isKeyboardExpanded(rootView, density) ? 1 : 0;
		if (keyboardExpanded != lastKeyboardExpanded) {
			lastKeyboardExpanded = keyboardExpanded;
			listener.onKeyboardToggled(lastKeyboardExpanded == 1);
		}
	}

	/**
	 * Return <code>true</code> if the keyboard is considered 'expanded', based on the current view layout.
	 *
	 * @param view The view to check.
	 * @return <code>true</code> if the keyboard is expanded, else <code>false</code>.
	 */
	public static boolean isKeyboardExpanded(@NonNull View view) {
		return isKeyboardExpanded(view, view.getResources().getDisplayMetrics().density);
	}

	/**
	 * Return <code>true</code> if the keyboard is considered 'expanded', based on the current view layout.
	 * <p/>
	 * This is a convenience method for highly optimized calls where you're able to pre-compute the 'view' and 'density' parameters,
	 * and where it's not feasible to create a new KeyboardObserver instance.
	 *
	 * @param view    The view whose root view will be measured for layout.
	 * @param density The pixel scale, from {@link android.util.DisplayMetrics#density}.
	 * @return <code>true</code> if the keyboard is expanded, else <code>false</code>.
	 */
	public static boolean isKeyboardExpanded(@NonNull View view, float density) {
		final View rootView = view.getRootView();
		final double rootViewHeight = rootView.getHeight();

		//r will be populated with the coordinates of your view that area still visible.
		final Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		// The visible frame shrinks when the keyboard covers part of the window, so the hidden
		// amount grows with it.
		double heightDiff = rootViewHeight - r.height();

		// Determine the keyboard state in dp
		final double dp = heightDiff / density;
		// Height hidden from the root view, in dp, compared with 148 dp on Lollipop and later,
		// else 100 dp. Example: root 1920 px, visible frame 1420 px, density 2.0 gives 250 dp, so
		// expanded.
		return dp > keyboardThresholdDp;
	}

}
