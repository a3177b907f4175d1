/*
 * Runs runtime requests for dangerous permissions for a FragmentActivity, grouping permissions
 * into infos that each carry a rationale phrase. requestPermissions reports at once if nothing is
 * missing. Otherwise it records the request under the activity's class and either shows a
 * rationale dialog, whose close must be passed to onRationaleDialogClosed, or asks the system
 * directly. The activity must forward the system answer to onRequestPermissionsResult, which turns
 * it into a deferred callback keyed by the activity instance, and must call onResume and onPause,
 * which run or discard that callback. All state lives in static maps shared by every activity, and
 * at most one request per activity class is pending.
 */
package com.bralara.common.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.bralara.common.R;
import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.app.GenericPromptSingleButtonDialogFragment;
import com.bralara.common.collections.PbSortedLinkedList;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PbDangerousPermissionsManager {

	private static final String logTag = PbLog.TAG(PbDangerousPermissionsManager.class);

	public interface PbDangerousPermissionsRequired {
		PbDangerousPermissionsInfo[] getRequiredPermissions();
	}
	
	/**
	 * Receives the outcome of one request. The grant method does nothing by default. The denial
	 * method gets permanentlyDenied true when any denied permission no longer shows a rationale,
	 * and false when the rationale dialog was not accepted.
	 */
	@SuppressWarnings("unused")
	public static abstract class PbDangerousPermissionsRequestResultCallback {
		public void onAllRequiredPermissionsGranted(PbDangerousPermissionsInfo[] infos) {};
		public abstract void onAnyRequiredPermissionDenied(boolean permanentlyDenied, PbDangerousPermissionsInfo[] deniedInfos);
	};
	
	/**
	 * Pairs a rationale phrase with an insertion-ordered set of permission names that the phrase
	 * explains, with duplicates dropped.
	 */
	public static class PbDangerousPermissionsInfo {
		private final String rationaleText;
		private final Set<String> permissions;
		
		@NonNullNonEmpty
		public static String[] getPermissions(@NonNullNonEmpty PbDangerousPermissionsInfo[] infos) {
			// Builds the union of all infos' permissions, dropping duplicates and keeping
			// first-seen order: {CAMERA} and {CAMERA, RECORD_AUDIO} give [CAMERA, RECORD_AUDIO].
			Set<String> permissions = new LinkedHashSet<>();
			for (PbDangerousPermissionsInfo info : infos)
				Collections.addAll(permissions, info.getPermissions());
			return permissions.toArray(new String[permissions.size()]);
		}
		
		public PbDangerousPermissionsInfo(@NonNull Context context, @StringRes int resourceIdVerbRequired, @NonNullNonEmpty String ... permissions) {
			// The string resource is resolved once here, so the info keeps the text of the locale
			// that is current at construction.
			this(context.getString(resourceIdVerbRequired), permissions);
		}

		public PbDangerousPermissionsInfo(@NonNullNonEmpty String textPermissionsRequiredToX, @NonNullNonEmpty String ... permissions) {
			this.rationaleText = textPermissionsRequiredToX;
			this.permissions = new LinkedHashSet<>();
			Collections.addAll(this.permissions, permissions);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{ mTextPermissionsRequiredToX=");
			sb.append(PbStringUtils.quote(rationaleText));
			sb.append(", mPermissions=");
			sb.append(permissions);
			sb.append(" }");
			return sb.toString();
		}

		@NonNullNonEmpty
		public String getTextPermissionsRequiredToX() {
			return rationaleText;
		}

		@NonNullNonEmpty
		public String[] getPermissions() {
			// Returns a new array on each call, so callers cannot change the info's set through
			// it.
			return permissions.toArray(new String[permissions.size()]);
		}
		
		/**
		 * True when at least one name in the collection belongs to this info; a null collection
		 * gives false.
		 */
		public boolean containsAny(Collection<String> newPermissions) {
			if (newPermissions == null)
				return false;
			for (String newPermission : newPermissions)
				if (contains(newPermission) == true)
					return true;
			return false;
		}
		
		public boolean contains(String permission) {
			return permissions.contains(permission);
		}

		@NonNull
		public Set<String> getPermissionsThatShouldShowRationale(Activity activity) {
			// Check a copy so that this info's own permission set is left intact
			Set<String> missingPermissions = checkPermissions(activity, new LinkedHashSet<>(this.permissions));
			// checkPermissions returns null rather than an empty set when every permission is
			// granted.
			if (missingPermissions == null)
				return new LinkedHashSet<>();
			Set<String> permissionsThatShouldShowRationale = new LinkedHashSet<>(missingPermissions.size());
			for (String missingPermission : missingPermissions) {
				// Only permissions that are still missing are checked for a rationale.
				boolean shouldShowRationale = PbDangerousPermissionsManager.shouldShowRequestPermissionRationale(activity, missingPermission);
				if (shouldShowRationale) {
					permissionsThatShouldShowRationale.add(missingPermission);
				}
			}
			return permissionsThatShouldShowRationale;
		}
	}
	
	/**
	 * Both fields are set once in the constructor and are read directly by the manager's static
	 * methods.
	 */
	public static class PbDangerousPermissionsRequest {
		private final PbDangerousPermissionsInfo[] infos;
		private final PbDangerousPermissionsRequestResultCallback callback;

		public PbDangerousPermissionsRequest(@NonNullNonEmpty PbDangerousPermissionsInfo[] infos, @NonNull PbDangerousPermissionsRequestResultCallback callback) {
			this.infos = infos;
			this.callback = callback;
		}
	}
	
	/**
	 * Set by onResume, cleared by onPause, and read only by hasActivity.
	 */
	private static FragmentActivity currentActivity;
	
	/**
	 * An entry is added by requestPermissions() and removed by onRequestPermissionsResult() or when
	 * the rationale dialog is not accepted. It is keyed by the activity's class, so an activity
	 * recreated while the rationale or the system prompt shows finds its request.
	 */
	private static final Map<Class<? extends Activity>, PbDangerousPermissionsRequest> pendingRequests = new LinkedHashMap<>();
	
	/**
	 * Holds deferred result callbacks keyed by the activity instance, not its class. Each one is
	 * run once by onResume or dropped by onPause.
	 */
	private static final Map<FragmentActivity, Runnable> pendingResults = new LinkedHashMap<>();

	private PbDangerousPermissionsManager() {
	}

	public static boolean shouldShowRequestPermissionRationale(@NonNull Activity activity, @NonNullNonEmpty String permission) {
		boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		
		return shouldShowRationale;
	}
	
	public static Set<String> checkPermissions(@NonNull Context context, String ... permissions) {
		// A null array gives null, the same value returned when nothing is missing.
		if (permissions == null)
			return null;
		Set<String> permissionSet = new LinkedHashSet<>();
		Collections.addAll(permissionSet, permissions);
		permissionSet = checkPermissions(context, permissionSet);
		return permissionSet;
	}

	public static Set<String> checkPermissions(@NonNull Context context, Set<String> permissions) {
		if (permissions == null)
			return null;
		// Granted permissions are removed from the given set in place, so callers pass a copy when
		// they need the set unchanged.
		for (Iterator<String> iter = permissions.iterator(); iter.hasNext() == true;) {
			String permission = iter.next();
			int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
			boolean permissionHasBeenGranted = (permissionCheck == PackageManager.PERMISSION_GRANTED);
			if (permissionHasBeenGranted == true) {
				iter.remove();
			}
		}
		// Null, not an empty set, means every permission is granted, and callers test for null.
		return (permissions.size() == 0) ? null : permissions;
	}

	public static PbDangerousPermissionsInfo[] checkPermissions(@NonNull Context context, PbDangerousPermissionsInfo[] infos) {
		if ((infos == null) || (infos.length == 0))
			return null;
		String[] permissions = PbDangerousPermissionsInfo.getPermissions(infos);
		Set<String> missingPermissions = checkPermissions(context, permissions);
		if (missingPermissions == null) {
			return null; //Special case: all permissions have been granted; we're finished!
		}
		// Keeps each info that has at least one missing permission. With A{CAMERA} and
		// B{FINE_LOCATION, COARSE_LOCATION}, and only COARSE_LOCATION missing, the result is [B].
		List<PbDangerousPermissionsInfo> missingInfos = new LinkedList<>();
		for (PbDangerousPermissionsInfo info : infos) {
			if (info.containsAny(missingPermissions)) {
				missingInfos.add(info);
			}
		}

		PbDangerousPermissionsInfo[] missingInfoArray = missingInfos.toArray(new PbDangerousPermissionsInfo[missingInfos.size()]);

		return missingInfoArray;
	}

	/**
	 * Returns true only when every permission is already granted, after calling
	 * onAllRequiredPermissionsGranted synchronously. False means the request is pending, or that
	 * it was ignored because another request for the same activity class is pending; in that case
	 * its callback is never called.
	 */
	public static boolean requestPermissions(
			@NonNull FragmentActivity activity,
			String tag,
			@IntRange(from = 0, to = 65535) int requestCode,
			@NonNull PbDangerousPermissionsRequest request) {
		
		final PbDangerousPermissionsInfo[] infos = request.infos;

		PbDangerousPermissionsInfo[] missingInfos = checkPermissions(activity, infos);
		if (missingInfos == null) {
			request.callback.onAllRequiredPermissionsGranted(infos);
			return true;
		}

		if (pendingRequests.containsKey(activity.getClass()) == true) {
			PbLog.w(logTag, "requestPermissions: permission for activity " + activity + " is already pending; ignoring");
			return false;
		}
		
		// The request is recorded before either prompt is shown, so onRationaleDialogClosed and
		// onRequestPermissionsResult can find it when they look it up by class.
		pendingRequests.put(activity.getClass(), request);

		Map<String, List<String>> rationaleMap = null;
		
		// A null tag skips the rationale dialog. A non-null tag becomes the dialog fragment's tag.
		if (tag != null) {
			rationaleMap = buildRationaleMap(activity, missingInfos);
		}
		
		// An empty map means no missing permission needs a rationale, so the system prompt is
		// shown at once.
		if ((rationaleMap != null) && (rationaleMap.size() > 0)) {
			
			String rationaleMessage = buildRationaleMessage(activity, rationaleMap);
			// The plural form of the title follows the number of distinct permission group labels
			// in the message.
			final String titleText = activity.getResources().getQuantityString(R.plurals.permissions_request, rationaleMap.size());
			final String positiveButtonText = activity.getString(android.R.string.ok);
			
			DialogFragment dialogFragment = GenericPromptSingleButtonDialogFragment.newInstance(titleText, rationaleMessage, positiveButtonText);
        	// The request code is stored in the fragment arguments, so it is available again when
        	// the closed dialog is handed to onRationaleDialogClosed.
        	dialogFragment.getArguments().putInt(ARGUMENT_NAME_REQUEST_CODE, requestCode);
        	dialogFragment.show(activity.getSupportFragmentManager(), tag);
		} else {
			requestPermissionsFromSystem(activity, missingInfos, requestCode);
		}
		
		return false; //request is still pending
	}
	

	private static final String ARGUMENT_NAME_REQUEST_CODE = "requestCode";

	public static boolean onRationaleDialogClosed(
			@NonNull FragmentActivity activity,
			@NonNull GenericPromptSingleButtonDialogFragment dialogFragment) {
		
		PbDangerousPermissionsRequest request = pendingRequests.get(activity.getClass());
		if (request == null) {
			PbLog.w(logTag, "onRationaleDialogClosed: No pending request for activity=" + activity + "; ignoring");
			return false; //indicate consumed = false; ignoring
		}
		
		// -1 lies outside the valid range of 0 to 65535, so it marks a dialog that lacks the
		// argument.
		int requestCode = dialogFragment.getArguments().getInt(ARGUMENT_NAME_REQUEST_CODE, -1);
		if (requestCode == -1) {
			PbLog.w(logTag, "onRationaleDialogClosed: requestCode == -1; ignoring");
			return false; //indicate consumed = false; ignoring
		}
		
		GenericPromptSingleButtonDialogFragment.Result result = dialogFragment.getResult();

		// If the dialog is not accepted, the request is removed and reported as denied.
		if (result != GenericPromptSingleButtonDialogFragment.Result.Accepted) {
			PbLog.w(logTag, "onRationaleDialogClosed: dialogFragmentResult(" + result + ") != Result.Accepted; ignoring");
			pendingRequests.remove(activity.getClass());
			request.callback.onAnyRequiredPermissionDenied(false, request.infos);
			return false; //indicate consumed = false; ignoring
		}
		
		final PbDangerousPermissionsInfo[] infos = request.infos;
	
		// Once the rationale is accepted, every permission of the request is asked for, not only
		// the missing ones.
		requestPermissionsFromSystem(activity, infos, requestCode);
		
		return true;
	}
	
	
	/**
	 * Flattens the infos into one de-duplicated permission array and asks the system for all of
	 * them in a single prompt.
	 */
	private static void requestPermissionsFromSystem(
			@NonNull FragmentActivity activity,
			@NonNullNonEmpty final PbDangerousPermissionsInfo[] infos,
			@IntRange(from = 0, to = 65535) int requestCode) {
		final String[] permissions = PbDangerousPermissionsInfo.getPermissions(infos);
    	ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	public static boolean onRequestPermissionsResult(
			@NonNull final FragmentActivity activity,
			@IntRange(from = 0, to = 65535) final int requestCode,
			@NonNull final String[] permissions,
			@NonNull final int[] grantResults) {
		
		// The request is removed before the result is evaluated. A new request for this activity
		// class can start at once, and a second result for the same class is ignored.
		PbDangerousPermissionsRequest request = pendingRequests.remove(activity.getClass());
		if (request == null) {
			PbLog.w(logTag, "onRequestPermissionResult: No pending request for activity=" + activity + "; ignoring");
			return false; //indicate consumed = false; ignoring
		}

		final PbDangerousPermissionsInfo[] infos = request.infos;
		final PbDangerousPermissionsRequestResultCallback callback = request.callback;
		
		// Evaluation is deferred to the next onResume of this same activity instance. The put
		// replaces any earlier result for that instance that has not yet run.
		pendingResults.put(activity, new Runnable() {
			@Override
			public void run() {
				List<PbDangerousPermissionsInfo> deniedInfos = new LinkedList<>();
				boolean permanentlyDenied = false;
				// permissions and grantResults are parallel arrays: grantResults[i] is the outcome
				// for permissions[i].
				for (int i = 0, size = permissions.length; i < size; ++i) {
					int result = grantResults[i];
					if (result == PackageManager.PERMISSION_DENIED) {
						String permission = permissions[i];

						boolean shouldShowRationale = PbDangerousPermissionsManager.shouldShowRequestPermissionRationale(activity, permission);
						// A denied permission whose rationale would no longer be shown counts as
						// permanently denied. One such permission marks the whole result as
						// permanently denied.
						permanentlyDenied |= !shouldShowRationale;

						// Collects every info that holds the denied permission, once each, so an
						// info with two denied permissions is reported once.
						for (PbDangerousPermissionsInfo info : infos)
							if (info.contains(permission) && !deniedInfos.contains(info))
								deniedInfos.add(info);
					}
				}

				final int deniedInfosSize = deniedInfos.size();

				if (deniedInfosSize == 0) {
					callback.onAllRequiredPermissionsGranted(infos);
				} else {
					PbDangerousPermissionsInfo[] deniedInfoArray = deniedInfos.toArray(new PbDangerousPermissionsInfo[deniedInfosSize]);
					callback.onAnyRequiredPermissionDenied(permanentlyDenied, deniedInfoArray);
				}
			}
		});

		return true;
	}

	public static boolean hasActivity() {
		return (currentActivity != null);
	}

	/**
	 * Always records the activity as current, then runs and drops its deferred result if one
	 * exists. Returns whether a result ran.
	 */
	public static boolean onResume(@NonNull FragmentActivity activity) {
		currentActivity = activity;

		Runnable pendingResult = pendingResults.remove(activity);
		if (pendingResult == null) {
			return false;
		}

		pendingResult.run();
		
		return true;
	}

	public static void onPause(@NonNull FragmentActivity activity) {
		currentActivity = null;
		// A result that has not run before the pause is discarded, so its callback is never
		// called.
		pendingResults.remove(activity);
	}

	/**
	 * Builds one paragraph per group label, in map order, with blank lines between them. A label
	 * with one phrase gives a single sentence from
	 * permission_has_been_denied_but_is_required_to_X. A label with several phrases gives the _XYZ
	 * header, a blank line, then one " • " line per phrase in sorted order, each passed through
	 * PbStringUtils.capitalize. For example, phrases "scan" and "pair" give the header, then
	 * "pair", then "scan".
	 */
	@NonNullNonEmpty
	private static String buildRationaleMessage(@NonNull Context context, @NonNull Map<String, List<String>> rationaleMap) {
		
		StringBuilder rationaleMessage = new StringBuilder();

		for (Iterator<Map.Entry<String, List<String>>> rationaleEntryIterator = rationaleMap.entrySet().iterator(); rationaleEntryIterator.hasNext() == true;) {
			
			Map.Entry<String, List<String>> rationaleEntry = rationaleEntryIterator.next();
			
			String label = rationaleEntry.getKey();
			List<String> verbPhrases = rationaleEntry.getValue();

			// Sorting changes the list held in the map, so get(0) is the alphabetically smallest
			// phrase.
			Collections.sort(verbPhrases);
			
			String verbPhrase = verbPhrases.get(0);

			int verbPhrasesSize = verbPhrases.size();
			if (verbPhrasesSize == 1) {
				String middlePhrase = context.getString(R.string.permission_has_been_denied_but_is_required_to_X, label, verbPhrase);
				rationaleMessage.append(middlePhrase);
			} else {
				String middlePhrase = context.getString(R.string.permission_has_been_denied_but_is_required_to_XYZ, label);
				rationaleMessage.append(middlePhrase);
				rationaleMessage.append("\n\n");
				rationaleMessage.append(" \u2022 ");
				rationaleMessage.append(PbStringUtils.capitalize(verbPhrase));
				for (int i = 1; i < verbPhrasesSize; ++i) {
					verbPhrase = verbPhrases.get(i);
					rationaleMessage.append('\n');
					rationaleMessage.append(" \u2022 ");
					rationaleMessage.append(PbStringUtils.capitalize(verbPhrase));
				}
			}
			// The blank line is added only between paragraphs, so the message has no trailing
			// separator.
			if (rationaleEntryIterator.hasNext() == true)
				rationaleMessage.append("\n\n");
		}

		String rationaleString = rationaleMessage.toString(); 
		
		return rationaleString; 
	}

	/**
	 * Maps each permission group label to the distinct rationale phrases of infos whose
	 * permissions need a rationale. If no missing permission needs one, an empty map is returned
	 * and no labels are looked up. For example, "scan for devices"{FINE_LOCATION} and "show
	 * map"{COARSE_LOCATION}, both needing a rationale and resolving to one label, give one entry
	 * holding both phrases.
	 */
	@NonNull
	private static Map<String, List<String>> buildRationaleMap(@NonNull FragmentActivity activity, @NonNullNonEmpty PbDangerousPermissionsInfo[] infos) {
		Set<String> permissionsThatShouldShowRationale = new LinkedHashSet<>();
		
		for (PbDangerousPermissionsInfo info : infos) {
			Set<String> permissionSet = info.getPermissionsThatShouldShowRationale(activity);
			permissionsThatShouldShowRationale.addAll(permissionSet);
		}
		
		Map<String, List<String>> rationaleMap = new LinkedHashMap<>();
		
		if (permissionsThatShouldShowRationale.size() == 0) {
			return rationaleMap;
		}
		
		for (PbDangerousPermissionsInfo info : infos) {
			//VerbPhrase formatter; ex: "scan for devices":
			String verbPhrase = info.getTextPermissionsRequiredToX();
			String[] permissionArray = info.getPermissions();
			for (String permission : permissionArray) {  
				// Only permissions that need a rationale contribute, so an info whose permissions
				// all lack one adds no phrase.
				if (permissionsThatShouldShowRationale.contains(permission)) {
					//Find permission's "group", ex: "Location":
					String permissionGroupLabel = PbPermissionUtils.getPermissionGroupLabel(activity, permission);
					List<String> verbPhrases = rationaleMap.get(permissionGroupLabel);
					if (verbPhrases == null) {
						verbPhrases = new PbSortedLinkedList<String>();
						rationaleMap.put(permissionGroupLabel, verbPhrases);
					}
					// Repeats are skipped, so an info with two permissions in the same group adds
					// its phrase once.
					if (!verbPhrases.contains(verbPhrase)) {
						verbPhrases.add(verbPhrase);
					}
				}
			}
		}
		return rationaleMap;
	}
}
