/*
 * Base activity that sets up shared hive state for its subclasses. In onCreate it takes the hive
 * manager from the application object, opens two Realm instances (one from the hive manager, one
 * from the application) and caches the auth and HTTP managers. Resume, pause, permission-result
 * and rationale-dialog callbacks are passed on to the hive manager when it exists, and onDestroy
 * closes both Realms. The setContentView override binds a debug-mode label each time a layout
 * resource is set, and onResume and setIsDebugEnabled update its visibility from the manager's
 * debug flag. Subclasses supply getSubTag for log prefixes and may override getDebugViewsRoot to
 * narrow where the label is looked up.
 */
package com.bralara.hive.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.bralara.common.app.GenericPromptSingleButtonDialogFragment;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.hive.PbHiveAuthManager;
import com.bralara.hive.PbHiveHttpManager;
import com.bralara.hive.PbHiveManager;
import com.bralara.hive.data.RealmUserModel;
import com.bralara.hive.realm.RealmUtils;

import io.realm.Realm;

/**
 * An abstract {@link AppCompatActivity} that sets up the hive manager, its Realm instances and the debug views.
 * 
 */
public abstract class AbsHiveNotAuthenticatedAndSignedInActivity extends AppCompatActivity implements GenericPromptSingleButtonDialogFragment.GenericPromptSingleButtonDialogFragmentCallbacks {
	private static final String							TAG								= PbLog
																								.TAG( AbsHiveNotAuthenticatedAndSignedInActivity.class );

	protected HiveLauncherApplication					mApplication;

	protected PbHiveManager								mHiveManager;
	/**
	 * Opened on the main thread in onCreate, then closed and set to null in onDestroy. It is null
	 * before onCreate and after destroy, which is why getLastAuthenticatedAndSignedInUser checks
	 * it.
	 */
	protected Realm										mHiveManagerRealmActivityMainThreadInstance;
	protected Realm										mHiveAppRealmActivityMainThreadInstance;
	protected PbHiveAuthManager							mAuthManager;
	protected PbHiveHttpManager							mHttpManager;

	/**
	 * Found once by initializeDebugViews. If the layout has no R.id.debug_mode_text it stays null,
	 * and every debug view update does nothing.
	 */
	private TextView									mDebugModeText;

	/**
	 * Get the TAG prefix for the log messages logged by this activity.
	 * 
	 * @return A short TAG prefix String to use when generating LogCat log statements in order to help identify which object this log statement came from.
	 */
	protected abstract String getSubTag();

	/**
	 * Get the last authenticated and signed in user.
	 * <p><b>Returns:</b> The last authenticated and signed in user; or {@code null} if there isn't one.
	 */
	protected RealmUserModel getLastAuthenticatedAndSignedInUser() {
		// Returns null without querying if onCreate has not yet set the Realm and auth manager, or
		// if onDestroy has already cleared the Realm.
		return ((mHiveManagerRealmActivityMainThreadInstance != null) && (mAuthManager != null))
				? mAuthManager.getLastAuthenticatedAndSignedInUser( mHiveManagerRealmActivityMainThreadInstance )
				: null;
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate( @Nullable Bundle savedInstanceState ) {
		// The finally block logs the exit even if the cast or a manager call below throws.
		try {
			PbLog.v( TAG, getSubTag() + " +onCreate(savedInstanceState=" + PbPlatformUtils.toString( savedInstanceState ) + ")" );
			super.onCreate( savedInstanceState );

			Intent intent = getIntent();
			PbLog.v( TAG, getSubTag() + " onCreate: intent=" + PbPlatformUtils.toString( intent ) );

			mApplication = (HiveLauncherApplication)getApplication();
			mHiveManager = mApplication.getHiveManager();
			// Both Realm instances obtained here belong to this activity and are released in
			// onDestroy.
			mHiveManagerRealmActivityMainThreadInstance = mHiveManager.getNewRealmInstance();
			mHiveAppRealmActivityMainThreadInstance = mApplication.getNewRealmInstance();
			mAuthManager = mHiveManager.getAuthManager();
			mHttpManager = mHiveManager.getHttpManager();
		}
		finally {
			PbLog.v( TAG, getSubTag() + " -onCreate(savedInstanceState=" + PbPlatformUtils.toString( savedInstanceState ) + ")" );
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setContentView( @LayoutRes int layoutResID ) {
		PbLog.v( TAG, getSubTag() + " +setContentView(layoutResID=" + layoutResID + ")" );
		PbLog.v( TAG, getSubTag() + " setContentView: +super.setContentView(layoutResID)" );
		super.setContentView( layoutResID );
		PbLog.v( TAG, getSubTag() + " setContentView: -super.setContentView(layoutResID)" );
		// Binding happens right after inflation, so a subclass that calls setContentView(int) gets
		// the debug label wired with no extra code. Only this layout-resource overload does it.
		initializeDebugViews();
		PbLog.v( TAG, getSubTag() + " -setContentView(layoutResID=" + layoutResID + ")" );
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// Skips the manager callback and the view refresh when the activity is already finishing,
		// for example after a subclass called finish() in onCreate.
		if (isFinishing()) return;
		if (mHiveManager != null) mHiveManager.onResume( this );
		invalidateViews();
	}

	/** {@inheritDoc} */
	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		if (isFinishing()) return;
		if ((mHiveManager != null) && mHiveManager.onRequestPermissionsResult( this, requestCode, permissions, grantResults )) return;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onGenericPromptSingleButtonDialogFragmentResult( @NonNull GenericPromptSingleButtonDialogFragment dialog ) {
		// Yields false when there is no manager. Otherwise the manager decides whether it handled
		// the closed rationale dialog.
		return (mHiveManager != null) && mHiveManager.onRationaleDialogClosed( this, dialog );
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		if (mHiveManager != null) mHiveManager.onPause( this );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mHiveManagerRealmActivityMainThreadInstance != null) {
			// Both Realms are closed after super.onDestroy and set to null, so later null checks
			// see them as gone.
			RealmUtils.close( mHiveManagerRealmActivityMainThreadInstance, true );
			mHiveManagerRealmActivityMainThreadInstance = null;
		}
		if (mHiveAppRealmActivityMainThreadInstance != null) {
			RealmUtils.close( mHiveAppRealmActivityMainThreadInstance, true );
			mHiveAppRealmActivityMainThreadInstance = null;
		}
	}

	/**
	 * Update all UI views to reflect the current state of this activity and the UI data this activity is displaying.
	 */
	protected void invalidateViews() {
		invalidateDebugViews();
	}

	/**
	 * Unlike the other accessors there is no null check here, so this may only be called after
	 * onCreate has set mHiveManager.
	 */
	protected boolean getIsDebugEnabled() {
		return mHiveManager.getDebugEnabled();
	}

	protected void setIsDebugEnabled( boolean isDebugEnabled ) {
		mHiveManager.setDebugEnabled( isDebugEnabled );
		// Uses the value just passed in rather than reading the flag back from the manager.
		invalidateDebugViews( isDebugEnabled );
	}

	protected void initializeDebugViews() {
		PbLog.v( TAG, getSubTag() + " +initializeDebugViews()" );

		View debugViewsRoot = getDebugViewsRoot();

		// The label is looked up only while the field is null. Once found, later setContentView
		// calls keep the first label.
		if (mDebugModeText == null) {
			if (debugViewsRoot == null) {
				mDebugModeText = (TextView)findViewById( R.id.debug_mode_text );
			}
			else {
				mDebugModeText = (TextView)debugViewsRoot.findViewById( R.id.debug_mode_text );
			}
			if (mDebugModeText != null) {
				// A long press turns debug mode off, which also hides the label. Returning false
				// leaves the event unconsumed.
				mDebugModeText.setOnLongClickListener( new View.OnLongClickListener() {
					@Override
					public boolean onLongClick( View v ) {
						setIsDebugEnabled( false );
						return false;
					}
				} );
			}
		}
		PbLog.v( TAG, getSubTag() + " -initializeDebugViews()" );
	}

	protected void invalidateDebugViews() {
		invalidateDebugViews( getIsDebugEnabled() );
	}

	protected void invalidateDebugViews( boolean isDebugEnabled ) {
		if (mDebugModeText != null) {
			// INVISIBLE keeps the label's layout space while it is hidden.
			mDebugModeText.setVisibility( isDebugEnabled ? View.VISIBLE : View.INVISIBLE );
		}
	}

	/**
	 * The default null means the whole activity is searched. A subclass can return a container to
	 * limit the lookup to it.
	 */
	protected View getDebugViewsRoot() {
		return null;
	}
}
