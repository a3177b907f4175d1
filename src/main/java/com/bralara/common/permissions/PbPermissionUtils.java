/*
 * Turns permission names into user-facing labels read from the package manager, preferring the
 * label of the permission's group. getPermissionLabels builds a bulleted list from
 * getPermissionGroupLabel. PbDangerousPermissionsManager also uses getPermissionGroupLabel to
 * group its rationale phrases.
 */
package com.bralara.common.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;

import com.bralara.common.PbRuntime;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

public class PbPermissionUtils {
    
	@SuppressWarnings("unused")
	private static final String logTag = PbLog.TAG(PbPermissionUtils.class);
	
	private PbPermissionUtils() {
		//Do nothing
	}

	/**
	 * Gives one line per permission, in argument order, as " • " plus its label, joined by
	 * newlines with none at the end: two permissions give " • A\n • B". An empty array gives an
	 * empty string, and permissions in the same group repeat the same label. Any unknown name
	 * makes getPermissionGroupLabel throw, which aborts the whole list.
	 */
	public static String getPermissionLabels(Context context, String ... permissions) {
		PbRuntime.throwIllegalArgumentExceptionIfNull(context, "context");
		PbRuntime.throwIllegalArgumentExceptionIfNull(permissions, "permissions");
		StringBuilder sb = new StringBuilder();
		for (int i = 0, n = permissions.length; i < n; ++i) {
			String permission = permissions[i];
			String label = getPermissionGroupLabel(context, permission);
			if (i != 0)
				sb.append('\n');
			sb.append(" \u2022 ");
			sb.append(label);
		}
		return sb.toString();
	}

    /**
     * Resolves the label of the permission's group, or of the permission itself when it has no group. Throws
     * IllegalArgumentException for a null context, a null or empty permission, or a name the
     * package manager does not know.
     */
    public static String getPermissionGroupLabel(Context context, String permission) {
    	PbRuntime.throwIllegalArgumentExceptionIfNull(context, "context");
    	PbRuntime.throwIllegalArgumentExceptionIfNullOrEmpty(permission, "permission");

    	PackageManager packageManager = context.getPackageManager();
    	
    	String permissionGroupLabel = null;

    	try {
    		PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
    		PermissionGroupInfo permissionGroupInfo;
			if (permissionInfo.group == null)
				return permissionInfo.loadLabel(packageManager).toString();
			// The permission's group name is looked up for its own info and label. An unknown
			// group name also ends in the NameNotFoundException path.
			permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, 0);
			permissionGroupLabel = permissionGroupInfo.loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			PbLog.e(logTag, "getPermissionGroupLabel: permission " + PbStringUtils.quote(permission) + " unhandled");
    		throw new IllegalArgumentException("permission " + PbStringUtils.quote(permission) + " unhandled");
		}
    	
    	return permissionGroupLabel;
	}
}
