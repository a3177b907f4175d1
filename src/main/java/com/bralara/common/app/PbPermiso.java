package com.bralara.common.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.bralara.common.R;
import com.bralara.common.collections.PbSortedLinkedList;
import com.bralara.common.logging.PbLog;
import com.bralara.common.permissions.PbPermissionUtils;
import com.bralara.common.util.PbStringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Permiso is a Spanish noun that means permission or license, typically meaning "permission to drive".
 */
@SuppressWarnings("unused")
public class PbPermiso {
	/**
	 * Resulting code from my app in an overridden Activity.onRequestPermissionsResult method.
	 */
	public enum Result {
		/**
		 * fromPackageManagerPermissionResult never yields PERMANENTLY_DENIED; it is set only when
		 * a system result is denied and no rationale is recommended.
		 */
		GRANTED,
		DENIED,
		PERMANENTLY_DENIED;


		public static Result fromPackageManagerPermissionResult(int packageManagerPermissionResult) {
			switch(packageManagerPermissionResult) {
				case PackageManager.PERMISSION_DENIED:
					return DENIED;

				case PackageManager.PERMISSION_GRANTED:
					return GRANTED;

				default:
					// Any value other than granted or denied throws, including from
					// checkPermissions.
					throw new IllegalArgumentException("unhandled packageManagerPermissionResult=" + packageManagerPermissionResult);
			}
		}
	}

	public static final String FRAGMENT_DIALOG_PERMISSIONS_RATIONALE = "FRAGMENT_DIALOG_PERMISSIONS_RATIONALE";

	/**
	 * One process-wide instance holds the current activity and every pending request.
	 */
	private static PbPermiso instance = new PbPermiso();

	/**
	 * The callback to implement to receive the result of permission request.
	 */
	public interface IOnPermissionResult<T> {
		/**
		 * Called with the request result
		 */
		T onPermissionResult(ResultSet resultSet);

		String getPermissionRequiredToText(String permission);
	}

	/**
	 * Resulting set of permission requests, retrieved
	 */
	public static class ResultSet {
		/**
		 * Stays -1 for sets that never went through a system result; set when the deferred result
		 * is applied.
		 */
		private int requestCode = -1;

		private final Map<String, Result> resultsByPermission = new HashMap<String, Result>();

		/**
		 * @return The request code used in the permission request; used to correlate multiple pending requests
		 */
		public int getRequestCode() {
			return requestCode;
		}

		/**
		 * Every permission starts DENIED, so a set that is never checked reports nothing granted.
		 * A null array gives an empty set, and duplicate names collapse into one entry.
		 */
		private ResultSet(@NonNull String... permissions) {
			if (permissions != null) {
				for (String permission : permissions) {
					resultsByPermission.put(permission, Result.DENIED);
				}
			}
		}

		@NonNull
		public ResultSet checkPermissions(Context context) {
			// With a null context every entry stays DENIED.
			if (context != null) {
				final Set<String> permissions = resultsByPermission.keySet();
				for (String permission : permissions) {

					final int pmResult = ContextCompat.checkSelfPermission(context, permission);
					final Result result = Result.fromPackageManagerPermissionResult(pmResult);

					// Only values of existing keys are replaced, so iterating the key set while
					// writing does not fail.
					resultsByPermission.put(permission, result);
				}
			}

			return this;
		}

		/**
		 * @return <code>true</code> if the given permission has been granted
		 */
		public boolean isPermissionGranted(String permission) {
			return resultsByPermission.containsKey(permission) && resultsByPermission.get(permission) == Result.GRANTED;
		}

		/**
		 * @return <code>true</code> if all permissions in this ResultSet have <code>Result.GRANTED</code> status
		 */
		public boolean areAllPermissionsGranted() {
			final Collection<Result> values = resultsByPermission.values();

			// An empty set counts as all granted.
			return (!values.contains(Result.DENIED) && !values.contains(Result.PERMANENTLY_DENIED));
		}

		public boolean isPermissionPermanentlyDenied(String permission) {
			// Unknown permissions give false.
			return resultsByPermission.get(permission) == Result.PERMANENTLY_DENIED;
		}

		@NonNull
		public Map<String, Result> toMap() {
			// Returns a copy; changes to it do not reach this set.
			return new HashMap<String, Result>(resultsByPermission);
		}

		@NonNull
		public String[] getUngrantedPermissions() {
			final List<String> ungrantedPermissions = new ArrayList<String>(resultsByPermission.size());
			for (Map.Entry entry : resultsByPermission.entrySet()) {
				Result result = (Result) entry.getValue();
				if (result == Result.DENIED || result == Result.PERMANENTLY_DENIED) {
					ungrantedPermissions.add((String) entry.getKey());
				}
			}
			// Order follows the hash map, not the order the permissions were given in.
			return ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]);
		}

		@NonNull
		public String[] getPermissionsThatShouldShowRationale(Activity activity) {
			final String[] ungrantedPermissions = getUngrantedPermissions();
			final List<String> permissionsThatShouldShowRationale = new ArrayList<String>(ungrantedPermissions.length);
			for (String permission : ungrantedPermissions) {
				if (shouldShowRequestPermissionRationale(activity, permission)) {
					permissionsThatShouldShowRationale.add(permission);
				}
			}

			return permissionsThatShouldShowRationale.toArray(new String[permissionsThatShouldShowRationale.size()]);
		}
	}

	/**
	 * Permission request
	 */
	static final class PermissionRequest<T> {
		ResultSet resultSet;
		IOnPermissionResult<T> callback;

		public PermissionRequest(ResultSet resultSet, IOnPermissionResult<T> callback) {
			this.resultSet = resultSet;
			this.callback = callback;
		}
	}

	/**
	 * Get the instance of the current Permiso
	 */
	@NonNull
	public static PbPermiso getInstance() {
		return instance;
	}

	private PbPermiso() {

	}

	private FragmentActivity activity;
	/**
	 * Starts at 1 and only increases, so each request made in this process gets its own code.
	 */
	private int nextRequestCode = 1;

	/**
	 * Pending requests keyed by request code.  When we receive either
	 * {@link Activity#onRequestPermissionsResult(int, String[], int[])} or a
	 * {@link GenericPromptSingleButtonDialogFragment} result (i.e. the user clicking "Ok" on the "rationale" dialog),
	 * we'll need this information to coordinate the callbacks.
	 */
	private final Map<Integer, PermissionRequest<?>> pendingRequests = new HashMap<>();
	/**
	 * Static and keyed by activity: each activity holds at most one queued action, and a newer
	 * result replaces an older one not yet run.
	 */
	private static final Map<FragmentActivity, Runnable> pendingResumeActions = new LinkedHashMap<>();

	public boolean onResume(@NonNull FragmentActivity activity) {
		PbLog.v("PbPermiso", "onResume(activity=" + activity + ")");

		// Process any pending requests that were delayed due to a change of Activity configuration
		this.activity = activity;
		// Removed before running so each action runs once. The activity field is set first, so
		// anything the action requests uses this activity.
		final Runnable resumeAction = pendingResumeActions.remove(activity);
		if (resumeAction != null) {
			resumeAction.run();
			return true;
		} else {
			return false;
		}
	}

	public void onPause(@NonNull FragmentActivity activity) {
		// Go buh bye.
		this.activity = null;
		// An action still queued for this activity is dropped here and never runs.
		pendingResumeActions.remove(activity);

	}

	public FragmentActivity getActivity() {
		return activity;
	}

	/**
	 * Convenience method for a simple permissions check, for those callers that just want to
	 * know what permissions are ungranted, without bothering to process the request via
	 * {@link #requestPermissions(IOnPermissionResult, String, String...)}
	 *
	 * @param context             Context for {@link ContextCompat#checkSelfPermission(Context, String) ContextCompat.checkSelfPermission}
	 * @param singlePermission    Permission to check.
	 * @param morePermissions      Additional permissions to test.
	 */
	@NonNull
	public static ResultSet checkPermissions(Context context, @NonNull String singlePermission, String... morePermissions) {
		final String[] permissions;
		// A null varargs array means only the single permission is checked.
		if (morePermissions == null) {
			permissions = new String[] { singlePermission };
		} else {
			permissions = new String[morePermissions.length + 1];
			permissions[0] = singlePermission;
			// Example: two extra permissions give an array of three with singlePermission first.
			System.arraycopy(morePermissions, 0, permissions, 1, permissions.length-1);
		}

		return checkPermissions(context, permissions);
	}

	/**
	 * Convenience method for a simple permissions check, for those callers that just want to
	 * know what permissions are ungranted, without bothering to process the request via
	 * {@link #requestPermissions(IOnPermissionResult, String[])}
	 *
	 * @param context        Context for {@link ContextCompat#checkSelfPermission(Context, String) ContextCompat.checkSelfPermission}
	 * @param permissions The collection of most permissions to check.  If null, the returned ResultSet should be empty.
	 */
	@NonNull
	public static ResultSet checkPermissions(Context context, String[] permissions) {
		return new ResultSet(permissions).checkPermissions(context);
	}

	/**
	 * Wrapper for
	 * {@link ActivityCompat#shouldShowRequestPermissionRationale(android.app.Activity, String)}
	 *
	 * @param activity   The activity used in the call to ActivityCompat#shouldShowRequestPermissionRationale.
	 * @param permission The permission to check
	 * @return <code>true</code> if the Android system recommends showing info about the permission request before making the request.
	 * Else <code>false</code> if showing this info isn't necessary.
	 */
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	/**
	 * Performs {@link #shouldShowRequestPermissionRationale(android.app.Activity, String)} for each of the given
	 * permissions and returns them as a Map.
	 *
	 * @param activity    Activity context for {@link #shouldShowRequestPermissionRationale(android.app.Activity, String)}
	 * @param permissions The permissions to check using ActivityCompat#shouldShowRequestPermissionRationale()
	 */
	public static Map<String, Boolean> shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
		// Duplicate permissions collapse into one map entry.
		final Map<String, Boolean> map = new HashMap<>(permissions.length);
		for (String p : permissions) {
			// A 'true' return value indicates that you should show UI with rationale for requesting a permission.
			// A 'false' return value indicates one of the following:
			// 1. Permission dialog can be shown (you haven't requested it before)
			// 2. No further permission requests can be displayed (user checked "Never ask again" on your previous request)
			// 3. Device policy prohibits app from having that permission.
			final boolean shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(activity, p);
			map.put(p, shouldShowRequestPermissionRationale);
		}
		return map;
	}

	/**
	 * Convenience method for {@link #requestPermissions(IOnPermissionResult, String[])}
	 */
	@MainThread
	public <T> T requestPermissions(@NonNull IOnPermissionResult<T> callback, @NonNull String firstPermission, String... morePermissions) {
		final String[] permissions;
		if (morePermissions == null) {
			permissions = new String[] { firstPermission };
		} else {
			permissions = new String[morePermissions.length + 1];
			permissions[0] = firstPermission;
			System.arraycopy(morePermissions, 0, permissions, 1, permissions.length-1);
		}

		return requestPermissions(callback, permissions);
	}

	/**
	 * Request the system permissions specified in the permissions set.
	 *
	 * @param permissions The permissions to check.
	 * @return The value returned by the callback for the presently checked permissions.
	 * @param callback Invoked with the presently checked permissions, and again after the permission request is complete.
	 */
	public <T> T requestPermissions(@NonNull IOnPermissionResult<T> callback, @NonNull String[] permissions) {
		// Checked against the current activity; with none, every permission is DENIED and the
		// callback gets that set.
		return requestPermissions(callback, checkPermissions(activity, permissions));
	}

	/**
	 * Request the system permissions specified in the permissions set.
	 *
	 * @param resultSet The permissions to check.
	 * @return The value returned by the callback for the given result set.
	 * @param callback Invoked with the given result set, and again after the permission request is complete.
	 */
	public <T> T requestPermissions(@NonNull IOnPermissionResult<T> callback, @NonNull ResultSet resultSet) {
		// If there's no activity, or if we don't have any ungranted permissions.
		// just call the callback immediately.
		if (activity != null && !resultSet.areAllPermissionsGranted()) {
			// Request permissions.
			// Store the request so that when the result callback comes up we can
			// check this same ResultSet and supply the callback
			final PermissionRequest<T> permissionRequest = new PermissionRequest<T>(resultSet, callback);
			// Reached only with an activity and at least one ungranted permission; otherwise
			// nothing is stored and the callback runs once, synchronously. The code is stored
			// before the dialog is shown so the dialog close and the system result can both find
			// the request.
			final int requestCode = nextRequestCode++;
			pendingRequests.put(requestCode, permissionRequest);

			// Check each permission.
			// If at least one returns "true" from 'shouldShowRequestPermissionRationale',
			// then prompt the user with a "Rationale" dialog, BEFORE calling requestPermissions()
			final String[] permissionRationale = resultSet.getPermissionsThatShouldShowRationale(activity);

			// Organize a sane ordering of messages for user display, ordered by
			//  permissionRequiredToText -> List<Permission.Group> (sorted alphabetically w/out duplicates)
			final Map<String, List<String>> groupedPermissions = new LinkedHashMap<>();

			for (String p : permissionRationale) {
				// Show rationale for this permission
				// First show UI with rationale for requesting a permission.
				// After dialog with rationale is complete, then we will call ActivityCompat.requestPermissions().
				final String permissionRequiredToText = callback.getPermissionRequiredToText(p);
				// Permissions with no reason text are left out of the dialog but are still
				// requested, because requestUngranted asks for every ungranted permission.
				if (!PbStringUtils.isNullOrEmpty(permissionRequiredToText)) {
					List<String> permissionsByGroup = groupedPermissions.get(permissionRequiredToText);
					if (permissionsByGroup == null) {
						permissionsByGroup = new PbSortedLinkedList<>();
						groupedPermissions.put(permissionRequiredToText, permissionsByGroup);
					}

					final String groupLabel = PbPermissionUtils.getPermissionGroupLabel(activity, p);
					// Several permissions can share one group label; each label is listed once per
					// reason.
					if (!permissionsByGroup.contains(groupLabel)) {
						permissionsByGroup.add(groupLabel);
					}
				}
			}

			// If no permission needs a rationale with text, the system request is made at once
			// without a dialog.
			if (groupedPermissions.size() > 0) {
				// The title's plural form follows the number of distinct reason texts, not the
				// number of permissions.
				final String title = activity.getResources().getQuantityString(R.plurals.permissions_request, groupedPermissions.size());
				final String message = getPermissionsMessage(activity, groupedPermissions);
				final GenericPromptSingleButtonDialogFragment rationaleDialog = GenericPromptSingleButtonDialogFragment.newInstance(title, message, activity.getString(android.R.string.ok));
				// onRationaleDialogClosed reads the code back from this argument.
				rationaleDialog.getArguments().putInt("requestCode", requestCode);    // FIXME: factor this out
				rationaleDialog.show(activity.getSupportFragmentManager(), FRAGMENT_DIALOG_PERMISSIONS_RATIONALE);

			} else {
				requestUngranted(requestCode);
			}
		}

		// Send off the callback immediately
		// The callback implementer needs to handle permission changes and redraw any off screen elements given the new permission status
		return callback.onPermissionResult(resultSet);
	}


	/**
	 * @param activity          Activity context
	 * @param requestCode       Request code given for the parameters.
	 * @param permissions       The requested permissions.
	 * @param grantResults The user's permissions results.
	 * @return <code>true</code> if the permissions were handled by an active instance of {@link PermissionRequest}; otherwise <code>false</code>
	 */
	@MainThread
	@SuppressWarnings("unchecked")
	public boolean onRequestPermissionsResult(@NonNull FragmentActivity activity, final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		// Store off the pending request
		final PermissionRequest<?> pendingRequest = pendingRequests.remove(requestCode);
		// Unknown codes, such as other components' requests or a repeated delivery, return false
		// and change nothing.
		if (pendingRequest == null) {
			// This was an instance of a request that wasn't from this process.
			return false;
		} else {
			// Update activity references
			this.activity = activity;

			// Execute this action when onResume() is called
			final Runnable callback = new Runnable() {
				// Runs from onResume, not here; rationale is checked against the activity passed
				// to this call.
				@Override
				public void run() {

					final ResultSet resultSet = pendingRequest.resultSet;

					// Update the permission requestCode
					resultSet.requestCode = requestCode;

					// Assumes grantResults is at least as long as permissions. With empty
					// arrays nothing changes and the callback gets the earlier results.
					for(int i = 0; i < permissions.length; i++) {
						final int pmResult = grantResults[i];
						final Result result;

						final String permission = permissions[i];
						if (pmResult == PackageManager.PERMISSION_GRANTED) {
							result = Result.GRANTED;
						} else {
							// Detect if "Never ask again" was set.
							//Check whether to explain the permission again by using shouldShowRequestPermissionRationale(android.app.Activity, java.lang.String)
							//If that returns false, explain the permission only once.
							final boolean shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(activity, permission);
							// A denial the system no longer wants explained is treated as "never
							// ask again".
							if (!shouldShowRequestPermissionRationale) {
								result = Result.PERMANENTLY_DENIED;
							} else {
								result = Result.DENIED;
							}
						}

						//In all cases, mark the permission as granted or denied in the underlying PermissionRequest
						resultSet.resultsByPermission.put(permission, result);
					}

					// Call the callback with the given permission results
					pendingRequest.callback.onPermissionResult(pendingRequest.resultSet);
				}
			};

			// Replaces any action already queued for this activity.
			pendingResumeActions.put(activity, callback);
		}

		return true;
	}

	@NonNull
	public static String getPermissionsMessage(@NonNull Context context, @NonNull final String[] permissions, @NonNull final String[] permissionRequiredToTextSet) {
		// Organize a sane ordering of messages for user display, ordered by
		//  permissionRequiredToText -> List<Permission.Group> (sorted alphabetically without duplicates)
		final Map<String, List<String>> groupedPermissions = new LinkedHashMap<>();

		// The two arrays are read by the same index; permissionRequiredToTextSet must be at least
		// as long as permissions.
		for(int i = 0; i < permissions.length; i++) {
			final String permission = permissions[i];
			final String permissionRequiredToText = permissionRequiredToTextSet[i];
			if (!PbStringUtils.isNullOrEmpty(permissionRequiredToText)) {
				List<String> permissionsByGroup = groupedPermissions.get(permissionRequiredToText);
				if (permissionsByGroup == null) {
					permissionsByGroup = new PbSortedLinkedList<>();
					groupedPermissions.put(permissionRequiredToText, permissionsByGroup);
				}

				final String groupLabel = PbPermissionUtils.getPermissionGroupLabel(context, permission);
				if (!permissionsByGroup.contains(groupLabel)) {
					permissionsByGroup.add(groupLabel);
				}
			}
		}

		return getPermissionsMessage(context, groupedPermissions);
	}

	@NonNull
	public static String getPermissionsMessage(@NonNull Context context, @NonNull Map<String, List<String>> groupedPermissions) {
		// Build out the permissions message
		final StringBuilder sb = new StringBuilder();
		final Set<Map.Entry<String, List<String>>> entries = groupedPermissions.entrySet();
		final Iterator<Map.Entry<String, List<String>>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			final Map.Entry<String, List<String>> group = iterator.next();
			final String permissionRequiredToText = group.getKey();
			final List<String> permissionsByGroup = group.getValue();
			// Sorts the caller's list in place.
			Collections.sort(permissionsByGroup);

			// If there's more than one permission, list 'em off.
			// Otherwise format it in a single-sentence.
			final String firstPermission = permissionsByGroup.get(0);
			final int groupSize = permissionsByGroup.size();
			if (groupSize == 1) {
				// Produce a single-sentence format
				sb.append(context.getString(R.string.permission_has_been_denied_rationale, firstPermission, permissionRequiredToText));
			} else {
				// Produce a multi-permission format
				sb.append(context.getString(R.string.permissions_have_been_denied_rationale, permissionRequiredToText));

				final String bullet = "\n \u2022 ";
				// Example: labels A and B under one reason give the multi-permission sentence,
				// then "\n\n • A\n • B".
				sb.append("\n\n \u2022 ").append(firstPermission);
				for(int i = 1; i < groupSize; i++) {
					final String permission = permissionsByGroup.get(i);
					sb.append(bullet).append(permission);
				}
			}

			// Groups are separated by a blank line, with none after the last.
			if (iterator.hasNext()) {
				sb.append("\n\n");
			}
		}

		return sb.toString();
	}

	/**
	 * Called when the {@link GenericPromptSingleButtonDialogFragment} has closed due to a user interaction.
	 *
	 * @param source The source fragment instance.
	 * @return <code>true</code> if the dialog fragment result was handled by an active instance of {@link PermissionRequest}; otherwise <code>false</code>
	 */
	public boolean onRationaleDialogClosed(GenericPromptSingleButtonDialogFragment source) {
		// Grab the request code from the Rationale dialog itself (bleh, fix this!)
		// and then request the permissions that are still ungranted.
		return requestUngranted(source.getArguments().getInt("requestCode"));
	}

	/**
	 * Request the ungranted permissions... reuses the ResultSet from the first request
	 *
	 * @return <code>true</code> if the ungranted permissions request was able to begin.
	 */
	private boolean requestUngranted(int requestCode) {
		// While paused there is no activity, so nothing is requested; the entry stays pending.
		if (activity == null) {
			return false;
		}

		final PermissionRequest<?> permissionRequest = pendingRequests.get(requestCode);
		if (permissionRequest == null) {
			return false;
		}

		// Asks again only for permissions still ungranted in the set stored when the request
		// began.
		final String[] permissions = permissionRequest.resultSet.getUngrantedPermissions();
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
		return true;
	}
}
