package com.bralara.common.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;

import com.bralara.common.R;
import com.bralara.common.collections.PbSortedLinkedList;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.permissions.PbPermissionUtils;
import com.bralara.common.util.PbStringUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class extends {@link android.support.v4.app.Fragment} to provide convenience functionality for handling permissions in a Fragment.
 */
public abstract class PbPermissionHandlingFragment extends Fragment implements
    GenericPromptSingleButtonDialogFragment.GenericPromptSingleButtonDialogFragmentCallbacks,
    PbPermissionsChecker.PbPermissionsHandler {

  //--- Static Fields ---

  private static final String logTag = PbLog.TAG("PbPermissionHandlingFragment");

  //--- Fields ---

  private PbPermissionsChecker permissionsChecker;

  //--- Fragment Life Cycle Methods ---

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The request code is read through a callback each time it is needed, not captured here, so it
    // comes from the subclass's current getPermissionsRequestCode(). Denials reported by the
    // checker are routed to this fragment's onPermissionsDenied().
    permissionsChecker = new PbPermissionsChecker(new PbPermissionsChecker.PbPermissionsCheckerCallbacks(PbPermissionHandlingFragment.this.getContext(), new PbPermissionsChecker.PbPermissionsRequestCodeCallbacks() {
      @Override
      public int getPermissionsRequestCode() {
        return PbPermissionHandlingFragment.this.getPermissionsRequestCode();
      }
    }) {
      @Override
      public boolean onPermissionsDenied(int requestCode, String[] permissionsDenied) {
        return PbPermissionHandlingFragment.this.onPermissionsDenied(requestCode, permissionsDenied);
      }
    });
  }

  //--- Public Methods ---

  public PbPermissionsChecker getPermissionsChecker() {
    return permissionsChecker;
  }

  /**
   * Convenience function that checks the permissions required by this view's contract using {@link #getRequiredPermissions()}.
   *
   * <p> Subclasses should call this method, for example, at the end of their {@link #onStart} methods.
   *
   * @see #onAllPermissionsGranted()
   * @see #checkPermissions(String[])
   */
  public void checkPermissions() {
    checkPermissions(getRequiredPermissions());
  }

  /**
   * Convenience function that checks the indicated permissions by this view's contract.
   *
   * <p> This is similar to {@link #checkPermissions()}, except that it accepts a list of permissions to check.
   *
   * @param permissions The array of permissions to be checked.
   * @see #onAllPermissionsGranted()
   * @see #checkPermissions()
   */
  public void checkPermissions(String[] permissions) {
    PbLog.v(logTag, "checkPermissions(permissions=" + PbStringUtils.toString(permissions) + ")");
    // onAllPermissionsGranted() fires only when the checker reports nothing denied. Otherwise
    // nothing further happens here.
    List<String> permissionsDenied = permissionsChecker.checkPermissions(permissions);
    if (permissionsDenied.size() == 0) {
      onAllPermissionsGranted();
    }
  }

  /**
   * Return the text describing what the indicated permission is required for. The default implementation returns <code>null</code>.
   *
   * @param permissionDenied The permission to return the text for.
   * @param requestCode The request code to check.
   * @return The text describing what the indicated permission is required for, or <code>null</code>.
   */
  @SuppressWarnings("WeakerAccess")
  @Override
  public String getPermissionRequiredToText(int requestCode, String permissionDenied) {
    PbLog.v(logTag, "getPermissionRequiredToText(requestCode=" + requestCode + ", permissionDenied=" + PbStringUtils.quote(permissionDenied) + ")");
    return null;
  }

  /**
   * Return the rationale to be displayed if the indicated permission has been denied, built from the permission's group label and
   * {@link #getPermissionRequiredToText(int, String)}.
   *
   * @return The rationale to be displayed if the indicated permission has been denied.
   * @param permission The permission to display the rationale for.
   * @param requestCode The request code of the permissions check.
   */
  @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
  public String getPermissionRationale(int requestCode, String permission) {
    String permissionGroupLabel = PbPermissionUtils.getPermissionGroupLabel(getContext(), permission);
    String permissionRequiredToText = getPermissionRequiredToText(requestCode, permission);
    return getString(R.string.permission_has_been_denied_rationale, permissionGroupLabel, permissionRequiredToText);
  }

  /**
   * Return <code>true</code> to indicate that the view has either accepted responsibility for displaying the rationale explaining why the app needs the permissions, or if the Fragment has
   * already displayed such text. Return false otherwise.
   *
   * @param permissionsDenied The set of permissions denied.
   * @param requestCode The request code being checked.
   * @return <code>true</code> to indicate that the view has either accepted responsibility for displaying the rationale, or if the pane has already displayed such text. Return <code>false</code>
   * otherwise.
   */
  public boolean onPermissionsDenied(int requestCode, final String[] permissionsDenied) {
    PbLog.v(logTag, "onPermissionsDenied(requestCode=" + requestCode + ", permissionsDenied=" + PbStringUtils.toString(permissionsDenied) + ")");
    // A requestCode of -1 means the fragment's own code should be used. If that is also -1, the
    // call throws.
    if (requestCode == -1) {
      requestCode = getPermissionsRequestCode();
    }
    if (requestCode == -1) {
      throw new IllegalArgumentException("Can only use lower 8 bits for requestCode");
    }
    FragmentActivity activity = getActivity();

    // Groups denied permissions by their rationale text, keeping first-seen order. For example, if
    // two permissions both return "take videos", they become one entry listing both group labels.
    Map<String, List<String>> rationaleLists = new LinkedHashMap<>();
    for (String permissionDenied : permissionsDenied) {
      // Only permissions for which the system says a rationale should be shown are described in
      // the dialog.
      if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionDenied)) {
        continue;
      }

      String rationale = getPermissionRequiredToText(requestCode, permissionDenied);
      // With no text for any permission (the default implementation returns null), the map stays
      // empty and the permissions are requested directly without a dialog.
      if (PbStringUtils.isNullOrEmpty(rationale)) {
        continue;
      }

      List<String> rationaleList = rationaleLists.get(rationale);

      // A list is created only when a label is about to be added, so every list in the map has at
      // least one element.
      if (rationaleList == null) {
        // Sorted list of the permission group labels sharing this rationale
        rationaleList = new PbSortedLinkedList<>();
        rationaleLists.put(rationale, rationaleList);
      }

      String permissionGroupDisplayName = PbPermissionUtils.getPermissionGroupLabel(activity, permissionDenied);
      rationaleList.add(permissionGroupDisplayName);
    }

    int numRationales = rationaleLists.size();
    // The full permissionsDenied array is requested, including permissions skipped above for
    // having no rationale.
    if (numRationales == 0) {
      // No rationale to show; request the permissions directly
      PbPermissionsChecker.requestPermissions(this, permissionsDenied, requestCode);
    } else {
      Resources resources = getResources();
      // The title's plural form follows the number of distinct rationale texts, not the number of
      // permissions.
      String title = resources.getQuantityString(R.plurals.permissions_request, numRationales);

      StringBuilder messageSB = new StringBuilder();

      Iterator<Map.Entry<String, List<String>>> iterator = rationaleLists.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, List<String>> entry = iterator.next();
        String rationale = entry.getKey();
        List<String> rationaleList = entry.getValue();
        int numElements = rationaleList.size();
        String first = rationaleList.get(0);
        // A single label is folded into one sentence. Several labels get a header line followed by
        // one bullet per label.
        if (numElements == 1) {
          String rationaleText = getString(R.string.permission_has_been_denied_rationale, first, rationale);
          messageSB.append(rationaleText);
        } else {
          messageSB.append(getString(R.string.permissions_have_been_denied_rationale, rationale));
          messageSB.append("\n\n \u2022 ").append(first);
          for (int ii = 1; ii < numElements; ii++) {
            String permissionGroupDisplayName = rationaleList.get(ii);
            messageSB.append("\n \u2022 ").append(permissionGroupDisplayName);
          }
        }
        // Separates groups with a blank line, with none after the last group.
        if (iterator.hasNext()) {
          messageSB.append("\n\n");
        }
      }
      String message = messageSB.toString();

      String buttonText = getString(android.R.string.ok);

      GenericPromptSingleButtonDialogFragment genericPromptSingleButtonDialogFragment = GenericPromptSingleButtonDialogFragment.newInstance(title, message, buttonText);
      Bundle arguments = genericPromptSingleButtonDialogFragment.getArguments();

      // The request code and permissions ride in the dialog's arguments, which persist across
      // fragment recreation. The result handler reads them back from there.
      arguments.putInt("requestCode", requestCode);
      arguments.putStringArray("permissions", permissionsDenied);

      FragmentManager fragmentManager = getChildFragmentManager();
      // This tag is what onGenericPromptSingleButtonDialogFragmentResult() matches to recognise
      // the rationale dialog.
      genericPromptSingleButtonDialogFragment.show(fragmentManager, FRAGMENT_DIALOG_REQUEST_PERMISSIONS_RATIONALE);
    }
    // Returns true even when the permissions were requested directly.
    return true;
  }

  /**
   * Handles the result of the permissions rationale dialog by requesting the permissions stored in its arguments.
   *
   * @return <code>true</code> if the dialog was the permissions rationale dialog, <code>false</code> otherwise.
   */
  @Override
  public boolean onGenericPromptSingleButtonDialogFragmentResult(@NonNull GenericPromptSingleButtonDialogFragment dialogFragment) {
    String tag = dialogFragment.getTag();
    // Any dialog with another tag is left unhandled and reported as false.
    switch (tag) {
      case FRAGMENT_DIALOG_REQUEST_PERMISSIONS_RATIONALE: {
        Bundle arguments = dialogFragment.getArguments();
        int requestCode = arguments.getInt("requestCode");
        String[] permissions = arguments.getStringArray("permissions");
        // The permissions are requested once the user dismisses the rationale with the single
        // button.
        PbPermissionsChecker.requestPermissions(this, permissions, requestCode);
        return true;
      }
    }
    return false;
  }

  /**
   * Splits the results into denied and granted permissions and dispatches them to {@link #onRequestPermissionsDenied(int, String[])} if any were denied, or to
   * {@link #onRequestPermissionsGranted(int, String[])} otherwise. Results for other request codes are ignored.
   *
   * @param requestCode The request code used to associate this callback with the permission request.
   * @param permissions The permissions requested.
   * @param grantResult Indicates whether the associated permission was granted ({@link PackageManager#PERMISSION_GRANTED}) or denied ({@link PackageManager#PERMISSION_DENIED}).
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
    PbLog.v(logTag, "onRequestPermissionsResult(requestCode=" + requestCode + ", permissions=" + PbStringUtils.toString(permissions) + ", grantResults=" + Arrays.toString(grantResult) + ")");
    // The super call runs before the request-code filter, so it sees every result.
    super.onRequestPermissionsResult(requestCode, permissions, grantResult);
    int permissionsRequestCode = permissionsChecker.getPermissionsRequestCode();
    // Compares against the checker's code, which comes from getPermissionsRequestCode(). Results
    // for any other code are not dispatched.
    if (requestCode != permissionsRequestCode) {
      PbLog.v(logTag, "onRequestPermissionsResult: requestCode(" + requestCode + ") != mPermissionsChecker.getPermissionsRequestCode()(" + permissionsRequestCode + "); ignoring");
    } else {
      List<String> permissionsDenied = new LinkedList<>();
      List<String> permissionsGranted = new LinkedList<>();
      int numPermissions = permissions.length;
      // Relies on grantResult being parallel to permissions, index for index.
      for (int ii = 0; ii < numPermissions; ii++) {
        String permission = permissions[ii];
        if (grantResult[ii] == PackageManager.PERMISSION_GRANTED) {
          permissionsGranted.add(permission);
        } else {
          permissionsDenied.add(permission);
        }
      }

      // If any permission was denied, only the denied ones are dispatched. Permissions granted in
      // the same result are not reported.
      if (permissionsDenied.size() > 0) {
        //--- Dispatch the callbacks to the implementation

        numPermissions = permissionsDenied.size();
        permissions = permissionsDenied.toArray(new String[numPermissions]);
        onRequestPermissionsDenied(requestCode, permissions);
      } else {
        // An empty result, as delivered for a cancelled request, lands here and calls
        // onRequestPermissionsGranted() with an empty array.
        numPermissions = permissionsGranted.size();
        permissions = permissionsGranted.toArray(new String[numPermissions]);
        onRequestPermissionsGranted(requestCode, permissions);
      }
    }
  }

  /**
   * Called when some of the requested permissions have been denied.
   *
   * <p> This default implementation shows a toast with the texts from {@link #getPermissionRequiredToText(int, String)} for the denied permissions, then calls
   * {@link #onRequestPermissionDenied(int, String)} for each denied permission until one returns <code>true</code>.
   *
   * @param requestCode The request code being checked.
   * @param permissionsDenied The permissions denied.
   */
  @Override
  public void onRequestPermissionsDenied(int requestCode, String[] permissionsDenied) {
    // The set drops identical texts shared by several permissions and keeps their first-seen
    // order.
    Set<String> reasonSet = new LinkedHashSet<>();
    for (String permission : permissionsDenied) {
      String denialReason = getPermissionRequiredToText(requestCode, permission);
      if (!PbStringUtils.isNullOrEmpty(denialReason)) {
        reasonSet.add(denialReason);
      }
    }
    int count = reasonSet.size();
    // When no denied permission has text, there is no toast.
    if (count == 0) {
    } else {
      String[] reasons = new String[count];
      reasonSet.toArray(reasons);
      StringBuilder reasonSB = new StringBuilder();
      // One reason is embedded in a single sentence. Several reasons are capitalised and listed as
      // bullets under a header.
      if (count == 1) {
        String reason = reasons[0];
        reasonSB.append(getString(R.string.permission_has_been_denied_result, reason));
      } else {
        reasonSB.append(getString(R.string.permissions_have_been_denied_result));
        for (int ii = 0; ii < count; ii++) {
          String reason = reasons[ii];
          reason = PbStringUtils.capitalize(reason);
          reasonSB.append("\n \u2022 ").append(reason);
        }
      }
      String reasonStr = reasonSB.toString();
      PbPlatformUtils.toastLong(getContext(), reasonStr, Gravity.START);
    }

    // Stops at the first permission whose handler returns true. Later permissions are not
    // notified.
    for (String permission : permissionsDenied) {
      if (onRequestPermissionDenied(requestCode, permission)) {
        break;
      }
    }
  }

  /**
   * Called when all the requested permissions have been granted; calls {@link #onRequestPermissionGranted(int, String)} for each granted permission until one
   * returns <code>true</code>.
   *
   * @param requestCode The request code being checked.
   * @param permissionsGranted The permissions granted.
   */
  @Override
  public void onRequestPermissionsGranted(int requestCode, String[] permissionsGranted) {
    // Stops at the first permission whose handler returns true. Later permissions are not
    // notified.
    for (String permission : permissionsGranted) {
      if (onRequestPermissionGranted(requestCode, permission)) {
        break;
      }
    }
  }

  /**
   * This method is the callback triggered when all the requested permissions have been granted.
   */
  @Override
  public void onAllPermissionsGranted() {
  }

  /**
   * This method is the callback triggered when a particular permission has been denied.
   *
   * <p> Return <code>true</code> to prevent additional notification of the current denied permission. Return <code>false</code> to continue notifying the remaining permission results via this method.
   *
   * @param permissionDenied The permission that was denied.
   * @return Return <code>true</code> to prevent additional notification of the current denied permission. Return <code>false</code> to continue notifying the remaining permission results via this
   * method.
   */
  public boolean onRequestPermissionDenied(int requestCode, String permissionDenied) {
    return false;
  }

  /**
   * This method is the callback triggered when a particular permission has been granted.
   *
   * <p> Return <code>true</code> to prevent additional notification of the current granted permission. Return <code>false</code> to continue notifying the remaining permission results via this method.
   *
   * @param permissionGranted The permission that was granted.
   * @return Return <code>true</code> to prevent additional notification of the current granted permission. Return <code>false</code> to continue notifying the remaining permission results via this
   * method.
   */
  public boolean onRequestPermissionGranted(int requestCode, String permissionGranted) {
    return false;
  }

  /**
   * Implement this to return the requestCode to be used when checking permissions, see {@link #checkPermissions(String[])} and {@link #checkPermissions()}.
   *
   * @return The requestCode associated with the permissions required by this view.
   */
  protected abstract int getPermissionsRequestCode();

  /**
   * Return an array of permissions that must be granted before this view is fully-operational. <br> By default, this method returns <code>null</code>.
   *
   * <p> Note: Use {@link #getPermissionRequiredToText} to provide more information to the end user if the app fails permission checks.
   *
   * <p> <b>Important:</b> You must call {@link #checkPermissions} to actually do the needed checks.
   *
   * @return An array of permissions that must be granted before this view is fully-operational.
   */
  @Override
  public String[] getRequiredPermissions() {
    return null;
  }

  //--- Private Fields ---

  private static final String FRAGMENT_DIALOG_REQUEST_PERMISSIONS_RATIONALE = "PbPermissionHandlingFragment.FRAGMENT_DIALOG_REQUEST_PERMISSIONS_RATIONALE";
}
