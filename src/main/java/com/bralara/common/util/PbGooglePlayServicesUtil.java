package com.bralara.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.bralara.common.logging.PbLog;

/**
 * Wraps GoogleApiAvailability so that every availability check logs failures and result codes
 * print with readable names.
 */
public class PbGooglePlayServicesUtil {
	private static final String logTag = PbLog.TAG("PbGooglePlayServicesUtil");

	private PbGooglePlayServicesUtil() {

	}

	/**
	 * This is a convenience method that wraps {@link GoogleApiAvailability#GoogleApiAvailability()}.isGooglePlayServicesAvailable(Context) specifically to
	 * support error logging; and any other GPS connection availability customization relating to PbCommon.
	 *
	 * @param context Context to configure error message used for the returned error code (ignored if the result is
	 *                {@link ConnectionResult#SUCCESS SUCCESS}).
	 * @return the error code, or {@link ConnectionResult#SUCCESS SUCCESS} if Google Play services is available and up-to-date.
	 */
	@SuppressWarnings({"WeakerAccess", "unused"})
	public static int getGooglePlayServicesAvailableConnectionResult(final Context context) {
		// Every non-SUCCESS result is logged as an error before it is returned, so callers see the
		// failure in logs even if they ignore the code.
		final int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

		if (result != ConnectionResult.SUCCESS) {
			PbLog.e(logTag, "getGooglePlayServicesAvailableConnectionResult: GooglePlayServices connectionResult != SUCCESS; connectionResult=" +
					connectionResultToString(result));
		}

		return result;
	}

	/**
	 * This is a convenience method that wraps {@link GoogleApiAvailability#GoogleApiAvailability()}.isGooglePlayServicesAvailable(Context) specifically to
	 * support error logging; and any other GPS connection availability customization relating to PbCommon.
	 *
	 * @param context Context to configure error message used for the returned error code (ignored if the result is
	 *                {@link ConnectionResult#SUCCESS SUCCESS}).
	 * @return {@code true} if Google Play services is available and up-to-date on this device; {@code false} if not.
	 */
	@SuppressWarnings({"WeakerAccess", "unused"})
	public static boolean isGooglePlayServicesAvailable(final Context context) {
		// Any code other than SUCCESS counts as unavailable, including codes a user could resolve
		// through the error dialog.
		return getGooglePlayServicesAvailableConnectionResult(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * Returns a Dialog to prompt the user to install/update/enable Google Play services.
	 * <p/>
	 * This is a convenience wrapper for {@link GoogleApiAvailability#getErrorDialog(Activity, int, int, android.content.DialogInterface.OnCancelListener)}.
	 *
	 * @param activity    Parent activity.
	 * @param errorCode   The connection error code to return a dialog for, typically obtained from {@link GoogleApiAvailability#isGooglePlayServicesAvailable(Context)}.
	 * @param requestCode If positive, it will start an activity for result. Otherwise, it will not.
	 * @param cancelListener  Optional listener that will be notified, and may handle, when the dialog is cancelled.
	 * @see GoogleApiAvailability#getErrorDialog(Activity, int, int, android.content.DialogInterface.OnCancelListener)
	 */
	@SuppressWarnings("unused")
	public static Dialog getErrorDialog(final Activity activity, final int errorCode, final int requestCode, final DialogInterface.OnCancelListener cancelListener) {
		// Returns the dialog without showing it; the caller must show it. A non-positive
		// requestCode means no activity is started for result.
		return GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode, cancelListener);
	}

	/**
	 * This is a convenience method that wraps {@link GoogleApiAvailability#showErrorDialogFragment(Activity, int, int, DialogInterface.OnCancelListener)}
	 * specifically to support any other GPS connection availability customization relating to PbCommon.
	 *
	 * @param activity    Parent activity.
	 * @param errorCode   The connection error code to return a dialog for, typically obtained from {@link GoogleApiAvailability#isGooglePlayServicesAvailable(Context)}.
	 * @param requestCode The request code to use for the startActivityForResult call. The activity may receive this request code as the requestCode parameter
	 *                    in its onActivityResult method.
	 * @param cancelListener  Optional listener that will be notified, and may handle, when the dialog is cancelled.
	 * @see GoogleApiAvailability#showErrorDialogFragment(Activity, int, int, DialogInterface.OnCancelListener)
	 */
	@SuppressWarnings({"WeakerAccess", "unused"})
	public static void showErrorDialogFragment(final Activity activity, final int errorCode, final int requestCode, final DialogInterface.OnCancelListener cancelListener) {
		// Shows the dialog directly as a fragment attached to the given activity.
		GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, errorCode, requestCode, cancelListener);
	}

	/**
	 * Maps a ConnectionResult code to its constant name followed by the number, for logs. Codes
	 * not listed fall to the default, so an unmatched 999 gives "UNKNOWN(999)". New
	 * ConnectionResult constants need their own case here to print by name.
	 */
	@SuppressWarnings("WeakerAccess")
	public static String connectionResultToString(final int errorCode) {
		final String errorCodeName;
		switch (errorCode) {
			case ConnectionResult.SUCCESS:
				errorCodeName = "SUCCESS";
				break;

			case ConnectionResult.SERVICE_MISSING:
				errorCodeName = "SERVICE_MISSING";
				break;

			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				errorCodeName = "SERVICE_VERSION_UPDATE_REQUIRED";
				break;

			case ConnectionResult.SERVICE_DISABLED:
				errorCodeName = "SERVICE_DISABLED";
				break;

			case ConnectionResult.SIGN_IN_REQUIRED:
				errorCodeName = "SIGN_IN_REQUIRED";
				break;

			case ConnectionResult.INVALID_ACCOUNT:
				errorCodeName = "INVALID_ACCOUNT";
				break;

			case ConnectionResult.RESOLUTION_REQUIRED:
				errorCodeName = "RESOLUTION_REQUIRED";
				break;

			case ConnectionResult.NETWORK_ERROR:
				errorCodeName = "NETWORK_ERROR";
				break;

			case ConnectionResult.INTERNAL_ERROR:
				errorCodeName = "INTERNAL_ERROR";
				break;

			case ConnectionResult.SERVICE_INVALID:
				errorCodeName = "SERVICE_INVALID";
				break;

			case ConnectionResult.DEVELOPER_ERROR:
				errorCodeName = "DEVELOPER_ERROR";
				break;

			case ConnectionResult.LICENSE_CHECK_FAILED:
				errorCodeName = "LICENSE_CHECK_FAILED";
				break;

			case ConnectionResult.CANCELED:
				errorCodeName = "CANCELED";
				break;

			case ConnectionResult.TIMEOUT:
				errorCodeName = "TIMEOUT";
				break;

			case ConnectionResult.INTERRUPTED:
				errorCodeName = "INTERRUPTED";
				break;

			case ConnectionResult.API_UNAVAILABLE:
				errorCodeName = "API_UNAVAILABLE";
				break;

			case ConnectionResult.SIGN_IN_FAILED:
				errorCodeName = "SIGN_IN_FAILED";
				break;

			case ConnectionResult.DRIVE_EXTERNAL_STORAGE_REQUIRED:
				errorCodeName = "DRIVE_EXTERNAL_STORAGE_REQUIRED";
				break;

			default:
				errorCodeName = "UNKNOWN";
				break;
		}

		return errorCodeName + "(" + errorCode + ")";
	}

	/**
	 * Same shape as connectionResultToString for ConnectionCallbacks suspension causes: only
	 * network lost and service disconnected are named, and any other cause, for example 7, prints
	 * as "UNKNOWN(7)".
	 */
	@SuppressWarnings("WeakerAccess")
	public static String connectionCallbacksCauseToString(final int cause) {
		final String causeName;
		switch (cause) {
			case ConnectionCallbacks.CAUSE_NETWORK_LOST:
				causeName = "CAUSE_NETWORK_LOST";
				break;

			case ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED:
				causeName = "CAUSE_SERVICE_DISCONNECTED";
				break;

			default:
				causeName = "UNKNOWN";
				break;
		}

		return causeName + "(" + cause + ")";
	}
}
