package com.bralara.hive;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.bralara.common.logging.PbLog;

public class HiveFirebaseInstanceIdService extends FirebaseInstanceIdService {
	private static final String TAG = PbLog.TAG(HiveFirebaseInstanceIdService.class);

	/**
	 * Set in onCreate, so getInstance returns null before the service is created and this same
	 * object afterwards.
	 */
	private static HiveFirebaseInstanceIdService mInstance;

	public static HiveFirebaseInstanceIdService getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		PbLog.i(TAG, "+onCreate()");
		super.onCreate();
		mInstance = this;
		PbLog.i(TAG, "-onCreate()");
	}

	/**
	 * Called if InstanceID token is updated. This may occur if the security of the previous token had been compromised. Note that this is called when the InstanceID token is initially generated so this is where you would retrieve the token.
	 */
	@Override
	public void onTokenRefresh() {
		PbLog.i(TAG, "+onTokenRefresh()");
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		PbLog.i(TAG, "onTokenRefresh: refreshedToken=" + refreshedToken);
		PbLog.i(TAG, "-onTokenRefresh()");
	}
}
