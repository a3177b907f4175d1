/*
 * Static helpers for reading a BottomSheetBehavior's state: one turns a state int into a readable
 * label for logging, and the others compare the current state with expanded, settling, or neither
 * collapsed nor hidden. The private constructor keeps the class from being instantiated.
 */
package com.bralara.common.app;

import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;

import com.bralara.common.logging.PbLog;

/**
 * Static utility methods used in conjunction with a {@link android.support.design.widget.BottomSheetBehavior}
 */
public class PbBottomSheetUtils {

	static {
		PbLog.TAG(PbBottomSheetUtils.class);
	}

	private PbBottomSheetUtils() {

	}

	public static String bottomSheetBehaviorStateToString(int state) {
		String stateString;
		switch (state) {
			case BottomSheetBehavior.STATE_DRAGGING:
				stateString = "STATE_DRAGGING";
				break;
			case BottomSheetBehavior.STATE_EXPANDED:
				stateString = "STATE_EXPANDED";
				break;
			case BottomSheetBehavior.STATE_COLLAPSED:
				stateString = "STATE_COLLAPSED";
				break;
			case BottomSheetBehavior.STATE_HIDDEN:
				stateString = "STATE_HIDDEN";
				break;
			case BottomSheetBehavior.STATE_SETTLING:
				stateString = "STATE_SETTLING";
				break;
			default:
				stateString = "UNKNOWN";
		}
		// The raw value is always appended, so an unlisted state such as 42 yields "UNKNOWN(42)".
		return stateString + "(" + state + ")";

	}

	public static boolean isBottomSheetExpanded(@NonNull BottomSheetBehavior bottomSheetBehavior) {
		return (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED);

	}

	public static boolean isBottomSheetSettling(@NonNull BottomSheetBehavior bottomSheetBehavior) {
		return (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING);

	}

	public static boolean isBottomSheetNotHiddenAndNotCollapsed(@NonNull BottomSheetBehavior bottomSheetBehavior) {
		final int state = bottomSheetBehavior.getState();
		// Only collapsed and hidden count here, so dragging, settling and expanded all return
		// true.
		final boolean isCollapsedOrHidden = ((state == BottomSheetBehavior.STATE_COLLAPSED) | (state == BottomSheetBehavior.STATE_HIDDEN));
		return !isCollapsedOrHidden;
	}
}
