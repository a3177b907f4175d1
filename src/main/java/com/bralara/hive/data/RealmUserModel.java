/*
 * Persists one app user as a Realm object: profile fields, measurement and feedback preferences,
 * sign-in state, access and refresh tokens with expiry times, and the last selected device. Static
 * helpers look users up by remote id, create a row on demand with an auto-incremented local id,
 * and migrate the stored schema. Setters whose values matter to the server push a remote field
 * name onto a persisted queue. beginRemoteUpdate moves that queue into a pending list for upload,
 * and endRemoteUpdate then clears or requeues it by outcome, so the two must be called in that
 * order. Most writers join the caller's open Realm transaction, or else open and commit their own.
 */
package com.bralara.hive.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbBoolean;
import com.bralara.common.util.PbDateUtils;
import com.bralara.common.util.PbMetricUtils;
import com.bralara.common.util.PbObjects;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.R;
import com.bralara.hive.realm.RealmAutoIncrement;
import com.bralara.hive.realm.RealmString;
import com.bralara.hive.realm.RealmUtils;
import com.bralara.hive.resolver.ConflictInfo;
import com.bralara.hive.resolver.RemoteUpdateable;
import com.bralara.hive.resolver.ResolveInfo;

import io.realm.Case;
import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.com_bralara_hive_data_RealmUserModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Equality and hashing use only idLocal. Every persisted field is read and written through the
 * realmGet$/realmSet$ accessors, so a managed proxy can route them to the database.
 */
public class RealmUserModel extends RealmObject implements ResolveInfo.Resolveable<Long>, RemoteUpdateable<Long, Object>,
		com_bralara_hive_data_RealmUserModelRealmProxyInterface {
	private static final String TAG = PbLog.TAG(RealmUserModel.class);

	/**
	 * Used by the one-argument toString, so default log output shows only the local id, remote id,
	 * email and initialized flag.
	 */
	private static final boolean DEFAULT_TO_STRING_TINY = true;
	/**
	 * Applied in the constructor, so a new user allows automatic sign-in until signOut passes
	 * false.
	 */
	private static final boolean DEFAULT_AUTO_SIGN_IN = true;

	/**
	 * Sentinel returned by getUserLocalId for a null model; isOwner treats it as matching no user.
	 */
	public static final long USER_ID_INVALID = -1;

	/**
	 * Realm class name the migration uses to find or create this object's schema.
	 */
	@NonNull
	public static final String REALM_CLASS_NAME = RealmUtils.getModelClassName(RealmUserModel.class);
	/**
	 * These strings must equal the field names declared below, since queries, toString labels and
	 * the resolveConflicts switch match on them as text.
	 */
	public static final String REALM_FIELD_ID_LOCAL = "idLocal";
	public static final String REALM_FIELD_ID_REMOTE_SQL = "idRemoteSql";
	public static final String REALM_FIELD_EMAIL_ADDRESS = "emailAddress";
	public static final String REALM_FIELD_IS_INITIALIZED = "isInitialized";
	public static final String REALM_FIELD_FIRST_NAME = "firstName";
	public static final String REALM_FIELD_LAST_NAME = "lastName";
	public static final String REALM_FIELD_POSTAL_ADDRESS = "postalAddress";
	public static final String REALM_FIELD_PHONE_NUMBER = "phoneNumber";
	public static final String REALM_FIELD_IMAGE_BYTES = "imageBytes";
	public static final String REALM_FIELD_IS_METRIC = "isMetric";
	public static final String REALM_FIELD_IS_ACTION_FEEDBACK_ENABLED = "isActionFeedbackEnabled";
	public static final String REALM_FIELD_LAST_SIGN_IN_TIME_MILLIS = "lastSignInTimeMillis";
	public static final String REALM_FIELD_IS_SIGNED_IN = "isSignedIn";
	public static final String REALM_FIELD_AUTO_SIGN_IN = "autoSignIn";
	public static final String REALM_FIELD_ACCESS_TOKEN = "accessToken";
	public static final String REALM_FIELD_ACCESS_TOKEN_EXPIRE_TIME_MILLIS = "accessTokenExpireTimeMillis";
	public static final String REALM_FIELD_REFRESH_TOKEN = "refreshToken";
	public static final String REALM_FIELD_REFRESH_TOKEN_EXPIRE_TIME_MILLIS = "refreshTokenExpireTimeMillis";
	public static final String REALM_FIELD_LAST_SELECTED_DEVICE_MODEL_MAC_ADDRESS = "lastSelectedDeviceMacAddress";

	public static final String FIREBASE_TOPIC_CLOUD = "cloud-";
	/**
	 * Prefix of the per-user topic; getCloudUserIdTopic appends "user-" and the remote id, so
	 * remote id "42" gives "/topics/cloud-user-42".
	 */
	public static final String FIREBASE_TOPICS_CLOUD = "/topics/" + FIREBASE_TOPIC_CLOUD;


	/**
	 * Assigned once, in createUserModel, from RealmAutoIncrement; equals and hashCode compare only
	 * this value.
	 */
	@PrimaryKey
	private long idLocal;

	/**
	 * Remote id kept as text; updateFromRemoteSql fills it from the numeric remote id when absent,
	 * and lookups compare it case-insensitively.
	 */
	private String idRemoteSql;
	private String emailAddress;
	private boolean isInitialized;
	private String firstName;
	private String lastName;
	private String postalAddress;
	private String phoneNumber;
	private byte[] imageBytes;
	/**
	 * Decoded cache of imageBytes; Realm does not store it, so it starts null on each instance and
	 * getImage rebuilds it on demand.
	 */
	@Ignore
	private Bitmap imageBitmap;

	/**
	 * Boxed so null can mean never set; the getters then supply a default, and setters must test
	 * for null before comparing so no null is unboxed.
	 */
	private Boolean isMetric;
	private Boolean isActionFeedbackEnabled;
	/**
	 * Stays -1 until the first signIn stores the current time.
	 */
	private long lastSignInTimeMillis;
	private boolean isSignedIn;
	private boolean autoSignIn;
	private String accessToken;
	/**
	 * Absolute epoch millis; -1 marks no token and makes getAccessTokenState return Invalid.
	 */
	private long accessTokenExpireTimeMillis;
	private String refreshToken;
	private long refreshTokenExpireTimeMillis;
	private String lastSelectedDeviceMacAddress;

	/**
	 * Queue of remote field names changed locally and not yet handed to an upload; it may hold the
	 * same name more than once.
	 */
	private RealmList<RealmString> localToRemoteSqlUpdates5;
	/**
	 * Names handed out by beginRemoteUpdate and awaiting endRemoteUpdate; while this is non-empty,
	 * hasLocalUpdates reports false and another beginRemoteUpdate throws.
	 */
	private RealmList<RealmString> localToRemoteSqlUpdatesPending5;

	/**
	 * Brings the stored schema for this class up to date inside a DynamicRealm migration: obsolete
	 * columns are dropped and the two update lists are added. Each step checks hasField first, so
	 * running it again on a schema that is already migrated changes nothing. The returned schema
	 * lets callers link other classes to this one.
	 */
	public static RealmObjectSchema migrateRealmObjectSchema(@NonNull DynamicRealm dynamicRealm, long oldVersion, long newVersion) {
		final RealmSchema schema = dynamicRealm.getSchema();
		// Creating the class when it is absent lets the same steps run on a fresh database as on
		// an old one.
		final RealmObjectSchema objectSchema = schema.contains(REALM_CLASS_NAME) ? schema.get(REALM_CLASS_NAME) : schema.create
				(REALM_CLASS_NAME);

		// @formatter:off
		if (objectSchema.hasField("alexaConfigured")) objectSchema.removeField("alexaConfigured");
		if (objectSchema.hasField("amazonAlexaConfigured")) objectSchema.removeField("amazonAlexaConfigured");
		if (objectSchema.hasField("googleHomeConfigured")) objectSchema.removeField("googleHomeConfigured");
		if (objectSchema.hasField("cloudLocateMyKeysDeviceMacAddress")) objectSchema.removeField("cloudLocateMyKeysDeviceMacAddress");
		if (objectSchema.hasField("alexaLocateMyKeysDeviceMacAddress")) objectSchema.removeField("alexaLocateMyKeysDeviceMacAddress");
		if (objectSchema.hasField("localToRemoteSqlUpdates")) objectSchema.removeField("localToRemoteSqlUpdates");
		if (objectSchema.hasField("localToRemoteSqlUpdates2"))
				objectSchema.removeField("localToRemoteSqlUpdates2");
		if (objectSchema.hasField("hasLocalUpdates")) objectSchema.removeField("hasLocalUpdates");
		if (objectSchema.hasField("localToRemoteSqlUpdates3"))
				objectSchema.removeField("localToRemoteSqlUpdates3");
		if (objectSchema.hasField("localToRemoteSqlUpdates4"))
				objectSchema.removeField("localToRemoteSqlUpdates4");
		// The list's element type is the schema returned by RealmString.migrateRealmObjectSchema,
		// run with the same version numbers.
		if (!objectSchema.hasField("localToRemoteSqlUpdates5"))
				objectSchema.addRealmListField
				("localToRemoteSqlUpdates5",
				 RealmString.migrateRealmObjectSchema(dynamicRealm, oldVersion, newVersion));
		if (!objectSchema.hasField("localToRemoteSqlUpdatesPending5"))
				objectSchema.addRealmListField
				("localToRemoteSqlUpdatesPending5",
				 RealmString.migrateRealmObjectSchema(dynamicRealm, oldVersion, newVersion));
		if (objectSchema.hasField("firebaseMessagingSubscribedTopics"))
				objectSchema.removeField("firebaseMessagingSubscribedTopics");
		// @formatter:on

		return objectSchema;
	}

	public static boolean isUserIdValid(long userId) {
		return isUserIdInvalid(userId) == false;
	}

	/**
	 * Null-safe: a missing model yields USER_ID_INVALID (-1) instead of throwing.
	 */
	public static long getUserLocalId(@Nullable RealmUserModel userModel) {
		return userModel != null ? userModel.realmGet$idLocal() : USER_ID_INVALID;
	}

	/**
	 * Returns null both for a null model and for a user with no remote id yet.
	 */
	public static String getUserRemoteSqlId(@Nullable RealmUserModel userModel) {
		return (userModel != null) ? userModel.realmGet$idRemoteSql() : null;
	}

	public static String toString(@Nullable RealmUserModel model) {
		return toString(model, DEFAULT_TO_STRING_TINY);
	}

	/**
	 * Builds a label from RealmUtils, then "{ idLocal=..., idRemoteSql=..., emailAddress=...,
	 * isInitialized=... }". When tiny is false the remaining fields follow, with the two expiry
	 * times formatted by PbDateUtils. String values pass through PbStringUtils.quote, and a null
	 * model gives the text "null".
	 */
	public static String toString(@Nullable RealmUserModel model, boolean tiny) {
		if (model == null) return "null";
		final StringBuilder sb = new StringBuilder();

		sb.append(RealmUtils.getManagedOrUnmanagedString(model));
		sb.append("{ ");
		// @formatter:off
		sb.append(REALM_FIELD_ID_LOCAL); sb.append('='); sb.append(PbStringUtils.quote(model.getLocalId())); sb.append(", ");
		sb.append(REALM_FIELD_ID_REMOTE_SQL); sb.append('='); sb.append(PbStringUtils.quote(model.realmGet$idRemoteSql())); sb.append(", ");
		sb.append(REALM_FIELD_EMAIL_ADDRESS); sb.append('='); sb.append(PbStringUtils.quote(model.realmGet$emailAddress())); sb.append(", ");
		sb.append(REALM_FIELD_IS_INITIALIZED); sb.append('='); sb.append(model.realmGet$isInitialized());

		if (tiny == false) {
			sb.append(", ");
			sb.append(REALM_FIELD_FIRST_NAME); sb.append('='); sb.append(PbStringUtils.quote(model.realmGet$firstName())); sb.append(", ");
			sb.append(REALM_FIELD_LAST_NAME); sb.append('='); sb.append(PbStringUtils.quote(model.realmGet$lastName())); sb.append(", ");
			sb.append(REALM_FIELD_IS_METRIC); sb.append('='); sb.append(model.realmGet$isMetric()); sb.append(", ");
			sb.append(REALM_FIELD_IS_ACTION_FEEDBACK_ENABLED); sb.append('='); sb.append(model.realmGet$isActionFeedbackEnabled()); sb.append(", ");
			sb.append(REALM_FIELD_LAST_SIGN_IN_TIME_MILLIS); sb.append('='); sb.append(model.realmGet$lastSignInTimeMillis()); sb.append(", ");
			sb.append(REALM_FIELD_IS_SIGNED_IN); sb.append('='); sb.append(model.realmGet$isSignedIn()); sb.append(", ");
			sb.append(REALM_FIELD_AUTO_SIGN_IN); sb.append('='); sb.append(model.realmGet$autoSignIn()); sb.append(", ");
			sb.append(REALM_FIELD_ACCESS_TOKEN); sb.append('='); sb.append(PbStringUtils.quote(model.realmGet$accessToken())); sb.append(", ");
			sb.append(REALM_FIELD_ACCESS_TOKEN_EXPIRE_TIME_MILLIS); sb.append('='); sb.append(PbDateUtils.toString(
					model.realmGet$accessTokenExpireTimeMillis(), true)); sb.append(", ");
			sb.append(REALM_FIELD_REFRESH_TOKEN); sb.append('='); sb.append(PbStringUtils.quote(model.realmGet$refreshToken())); sb.append
					(", ");
			sb.append(REALM_FIELD_REFRESH_TOKEN_EXPIRE_TIME_MILLIS); sb.append('='); sb.append(PbDateUtils.toString(
					model.realmGet$refreshTokenExpireTimeMillis(), true)); sb.append(", ");
			sb.append(REALM_FIELD_LAST_SELECTED_DEVICE_MODEL_MAC_ADDRESS); sb.append('='); sb.append(model
					.realmGet$lastSelectedDeviceMacAddress());
		}
		// @formatter:on
		sb.append(" }");

		return sb.toString();
	}

	// Always commits so the new user is persisted; an already open transaction is reopened for the caller.
	@NonNull
	private static RealmUserModel createUserModel(@NonNull Realm realm, @NonNullNonEmpty String idRemoteSql) {
		// The new row takes the next idLocal from RealmAutoIncrement as its primary key. The
		// commit below happens even when the caller had a transaction open, so any writes the
		// caller made earlier in that transaction are committed along with the new row, and the
		// caller then continues in a fresh transaction.
		PbLog.v(TAG, "+createUserModel(..., idRemoteSql=" + PbStringUtils.quote(idRemoteSql) + ")");
		final boolean inTransaction = realm.isInTransaction();
		if (inTransaction == false) realm.beginTransaction();
		final RealmUserModel newUserModel = realm.createObject(RealmUserModel.class, RealmAutoIncrement.getNextIdFromModel(realm,
																														   RealmUserModel.class,
																														   REALM_FIELD_ID_LOCAL));
		// An empty remote id leaves idRemoteSql null on the new row.
		if (PbStringUtils.isNullOrEmpty(idRemoteSql) == false) {
			newUserModel.realmSet$idRemoteSql(idRemoteSql);
		}
		realm.commitTransaction();
		if (inTransaction == true) realm.beginTransaction();
		PbLog.v(TAG, "-createUserModel(..., idRemoteSql=" + PbStringUtils.quote(idRemoteSql) + ")");
		return newUserModel;
	}

	@NonNull
	private static RealmQuery<RealmUserModel> getUsersQuery(@NonNull Realm realm) {
		// Base query over every user; the public finders build on it.
		return realm.where(RealmUserModel.class);
	}

	@NonNull
	public static RealmResults<RealmUserModel> getAllUsers(@NonNull Realm realm) {
		return getUsersQuery(realm).findAll();
	}

	/**
	 * findAllAsync returns results at once that fill in later; check isLoaded before relying on
	 * their size.
	 */
	@NonNull
	public static RealmResults<RealmUserModel> getAllUsersAsync(@NonNull Realm realm) {
		return getUsersQuery(realm).findAllAsync();
	}

	@NonNull
	private static RealmQuery<RealmUserModel> getUsersQueryByField(@NonNull Realm realm, @NonNull String fieldName, String... fieldValues) {
		// Null values are skipped and the rest are OR-ed with case-insensitive equality. Example:
		// ("7", null, "9") gives idRemoteSql == "7" OR idRemoteSql == "9". With no non-null value
		// the query keeps no condition and matches every user.
		RealmQuery<RealmUserModel> query = getUsersQuery(realm);
		boolean first = true;
		for (String fieldValue : fieldValues) {
			if (fieldValue == null) continue;
			// The flag keeps or() from being placed before the first condition, so the query reads
			// "a OR b" and does not begin with an operator.
			if (first == true) first = false;
			else query = query.or();
			query = query.equalTo(fieldName, fieldValue, Case.INSENSITIVE);
		}
		return query;
	}

	public static RealmUserModel getUserByRemoteSqlId(@NonNull Realm realm, @NonNullNonEmpty String idRemoteSql,
													  RealmUtils.RealmModelType returnType) {
		// returnType picks the behavior. With null it only looks up and may return null. With any
		// non-null value a missing user is created. Unmanaged then returns a detached copy made by
		// copyFromRealm, which does not follow later writes.
		RealmUserModel userModel = getUsersQueryByRemoteSqlId(realm, idRemoteSql).findFirst();
		if (userModel == null) {
			if (returnType != null) userModel = createUserModel(realm, idRemoteSql);
		}
		if (userModel != null && returnType == RealmUtils.RealmModelType.Unmanaged) userModel = realm.copyFromRealm(userModel);
		return userModel;
	}

	@NonNull
	private static RealmQuery<RealmUserModel> getUsersQueryByRemoteSqlId(@NonNull Realm realm, String... fieldValues) {
		return getUsersQueryByField(realm, REALM_FIELD_ID_REMOTE_SQL, fieldValues);
	}

	/**
	 * Each user is written in tiny form, with commas between users and spaces inside the brackets.
	 * Two users give "[ a, b ]", an empty list gives "[]", and a null list gives null.
	 */
	public static String toUserStringPretty(RealmList<RealmUserModel> realmList) {
		if (realmList == null) return null;
		final StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (Iterator<RealmUserModel> iterator = realmList.iterator(); iterator.hasNext(); ) {
			final RealmUserModel userModel = iterator.next();
			sb.append(' ');
			sb.append(userModel.toString(true));
			sb.append((iterator.hasNext()) ? ',' : ' ');
		}
		sb.append(']');
		return sb.toString();
	}

	public static boolean isUserIdInvalid(long userId) {
		return userId == USER_ID_INVALID;
	}

	/**
	 * Returned by getAccessTokenState; only Invalid makes isAuthenticated return false.
	 */
	public enum AccessTokenState {
		Invalid,
		Valid,
		/**
		 * The access token has expired, but the refresh token is still within its lifetime.
		 */
		ExpiredRefreshable,
	}

	public RealmUserModel() {
		// On a Realm proxy instance the object context is injected before any accessor below runs.
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
		// Expiry and sign-in times start at the -1 sentinel. Both lists start empty, not null, so
		// queue checks such as hasLocalUpdates work on a new unmanaged user.
		realmSet$lastSignInTimeMillis(-1L);
		realmSet$autoSignIn(DEFAULT_AUTO_SIGN_IN);

		realmSet$accessTokenExpireTimeMillis(-1L);
		realmSet$refreshTokenExpireTimeMillis(-1L);
		realmSet$localToRemoteSqlUpdates5(new RealmList<RealmString>());
		realmSet$localToRemoteSqlUpdatesPending5(new RealmList<RealmString>());
	}

	@Override
	public String toString() {
		return toString(this);
	}

	public String toString(boolean tiny) {
		return toString(this, tiny);
	}

	@Override
	public boolean equals(Object o) {
		// The same idLocal means equal, whatever the other fields hold. Two unmanaged copies of
		// one row compare equal, and so do two new unmanaged users whose ids are both still 0.
		if (o == this) return true;
		if (o instanceof RealmUserModel == false) return false;

		final RealmUserModel that = (RealmUserModel) o;
		return (realmGet$idLocal() == that.realmGet$idLocal());
	}

	@Override
	public int hashCode() {
		// Hashes the boxed id from getLocalId, which keeps it consistent with equals.
		return PbObjects.hashCode(getLocalId());
	}

	/**
	 * A null model maps to -1 through getUserLocalId, and -1 never counts as an owner.
	 */
	public boolean isOwner(RealmUserModel userModel) {
		final long userLocalId = getUserLocalId(userModel);
		return isOwner(userLocalId);
	}

	private boolean isOwner(long userLocalId) {
		// Ownership here means the same local row, for example both ids equal to 5.
		return isUserIdValid(userLocalId) && userLocalId == realmGet$idLocal();
	}

	@Override
	public Long getLocalId() {
		return realmGet$idLocal();
	}

	// Adds the update, or replaces an equal one already in the list.
	private static void addLocalToRemoteUpdate(@NonNull RealmList<RealmString> localToRemoteSqlUpdates,
											   @NonNull RealmString localToRemoteSqlUpdate) {
		final int index = localToRemoteSqlUpdates.indexOf(localToRemoteSqlUpdate);
		if (index < 0) localToRemoteSqlUpdates.add(localToRemoteSqlUpdate);
		else localToRemoteSqlUpdates.set(index, localToRemoteSqlUpdate);
	}

	/**
	 * Only field names that BralaraRestApiUtils reports as remote-writable for RemoteUser are
	 * queued. Names use the remote spelling, such as "firstname" and "is_metric", not the
	 * REALM_FIELD_ constants. The same name can be queued more than once; beginRemoteUpdate
	 * collapses them. Callers must hold a write transaction, since the list is changed in place.
	 */
	private void addLocalUpdate(String fieldName) {
		if (BralaraRestApiUtils.isFieldRemoteWritable(BralaraRestApi.RemoteUser.class, fieldName) == false) return;

		// Locks on this instance, the same lock that hasLocalUpdates, isRemoteUpdatePending,
		// beginRemoteUpdate and endRemoteUpdate take.
		synchronized (this) {
			realmGet$localToRemoteSqlUpdates5()
					.add(RealmString.fromString(fieldName));
		}
	}


	@Override
	public boolean hasLocalUpdates() {
		synchronized (this) {
			// A pending batch hides queued changes. With queue [lastname] and pending [firstname],
			// this returns false until endRemoteUpdate runs.
			return (realmGet$localToRemoteSqlUpdates5().size() > 0 && isRemoteUpdatePending() == false);
		}
	}

	@Override
	public boolean isRemoteUpdatePending() {
		synchronized (this) {
			return (realmGet$localToRemoteSqlUpdatesPending5().size() > 0);
		}
	}

	@Override
	public Set<String> beginRemoteUpdate(@NonNull Realm realm) {
		synchronized (this) {
			// Only one batch may be open at a time; endRemoteUpdate must empty the pending list
			// first.
			if (isRemoteUpdatePending() == true) {
				throw new IllegalStateException("beginRemoteUpdate is already pending; call endRemoteUpdate(...) first");
			}

			// The LinkedHashSet keeps first-seen order and drops repeats. A queue of [firstname,
			// is_metric, firstname] returns {firstname, is_metric} and leaves the queue empty.
			final Set<String> fieldIds = new LinkedHashSet<>(realmGet$localToRemoteSqlUpdates5().size());
			final boolean inTransaction = realm.isInTransaction();
			if (inTransaction == false) realm.beginTransaction();
			for (Iterator<RealmString> iterator = realmGet$localToRemoteSqlUpdates5().iterator(); iterator.hasNext(); ) {
				final RealmString update = iterator.next();
				String value = update.getValue();
				// A null stored value is returned as an empty name, so the set never holds null.
				if (value == null) value = "";
				fieldIds.add(value);
				// addLocalToRemoteUpdate replaces an equal entry instead of adding a second one,
				// so repeats in the queue collapse in the pending list too.
				addLocalToRemoteUpdate(realmGet$localToRemoteSqlUpdatesPending5(), update);
				// Removing through the iterator empties the queue as entries move; this needs the
				// write transaction opened above.
				iterator.remove();
			}
			// Only a transaction opened here is committed; a caller's transaction stays open for
			// the caller to commit.
			if (inTransaction == false) realm.commitTransaction();
			return fieldIds;
		}
	}

	@Override
	public boolean endRemoteUpdate(@NonNull Realm realm, boolean isSuccess) {
		// Closes the batch from beginRemoteUpdate. On success the pending names are dropped. On
		// failure each name moves back to the queue unless an equal name is already queued, so the
		// next beginRemoteUpdate retries it. The return value is hasLocalUpdates, which after this
		// call is true exactly when the queue is non-empty. Example: failure with pending
		// [firstname] and queue [lastname] leaves queue [lastname, firstname] and returns true.
		synchronized (this) {
			final boolean inTransaction = realm.isInTransaction();
			if (inTransaction == false) realm.beginTransaction();
			boolean didUpdate = false;
			if (isSuccess) {
				if (realmGet$localToRemoteSqlUpdatesPending5().size() > 0) {
					realmGet$localToRemoteSqlUpdatesPending5().clear();
					didUpdate = true;
				}
			} else {
				for (Iterator<RealmString> iterator = realmGet$localToRemoteSqlUpdatesPending5().iterator(); iterator.hasNext(); ) {
					final RealmString localToRemoteSqlUpdatePending = iterator.next();
					iterator.remove();
					if (realmGet$localToRemoteSqlUpdates5().indexOf(localToRemoteSqlUpdatePending) < 0) {
						realmGet$localToRemoteSqlUpdates5().add(localToRemoteSqlUpdatePending);
					}
					didUpdate = true;
				}
			}
			// The else belongs to the inner if. A transaction opened here is committed when
			// something changed and cancelled when nothing did; a caller's transaction is left
			// alone in both cases.
			if (inTransaction == false) if (didUpdate) realm.commitTransaction();
			else realm.cancelTransaction();

			return hasLocalUpdates();
		}
	}

	public boolean isInitialized() {
		return realmGet$isInitialized();
	}

	/**
	 * Writes inside the caller's transaction if one is open, otherwise in its own; no remote
	 * update is queued.
	 */
	public void setIsInitialized(@NonNull Realm realm, boolean isInitialized) {
		final boolean inTransaction = realm.isInTransaction();
		if (inTransaction == false) realm.beginTransaction();
		realmSet$isInitialized(isInitialized);
		if (inTransaction == false) realm.commitTransaction();
	}

	public String getRemoteSqlId() {
		return realmGet$idRemoteSql();
	}

	public String getEmailAddress() {
		return realmGet$emailAddress();
	}

	public String getFirstName() {
		return realmGet$firstName();
	}

	public void setFirstName(@NonNull Realm realm, String firstName) {
		// Input is trimmed before the comparison, so "  abc " against a stored "abc" writes
		// nothing and queues nothing.
		if (firstName != null) firstName = firstName.trim();
		if (PbObjects.equals(firstName, getFirstName())) return;
		final boolean inTransaction = realm.isInTransaction();
		if (inTransaction == false) realm.beginTransaction();
		realmSet$firstName(firstName);
		// Queued under the remote spelling; addLocalUpdate drops it unless that name is
		// remote-writable.
		addLocalUpdate("firstname");
		if (inTransaction == false) realm.commitTransaction();
	}

	public String getLastName() {
		return realmGet$lastName();
	}

	public void setLastName(@NonNull Realm realm, String lastName) {
		if (lastName != null) lastName = lastName.trim();
		if (PbObjects.equals(lastName, getLastName())) return;
		final boolean inTransaction = realm.isInTransaction();
		if (inTransaction == false) realm.beginTransaction();
		realmSet$lastName(lastName);
		addLocalUpdate("lastname");
		if (inTransaction == false) realm.commitTransaction();
	}

	public String getName(@NonNull Context context) {
		// Null parts become empty strings before formatting with the user_name_format resource.
		// The trimmed result is returned, or null when it is empty.
		final String name = context.getString(R.string.user_name_format, ((getFirstName() != null) ? getFirstName() : ""),
											  ((getLastName() != null) ? getLastName() : "")).trim();
		if ("".equals(name)) return null;
		return name;
	}

	public String getPostalAddress() {
		return realmGet$postalAddress();
	}

	/**
	 * Stored locally only; unlike the name setters, no remote update is queued.
	 */
	public void setPostalAddress(@NonNull Realm realm, String postalAddress) {
		if (postalAddress != null) postalAddress = postalAddress.trim();
		if (PbObjects.equals(postalAddress, getPostalAddress())) return;
		final boolean inTransaction = realm.isInTransaction();
		if (inTransaction == false) realm.beginTransaction();
		realmSet$postalAddress(postalAddress);
		if (inTransaction == false) realm.commitTransaction();
	}

	public String getPhoneNumber() {
		return realmGet$phoneNumber();
	}

	/**
	 * Same trim and equality check as setPostalAddress, and likewise local only.
	 */
	public void setPhoneNumber(@NonNull Realm realm, String phoneNumber) {
		if (phoneNumber != null) phoneNumber = phoneNumber.trim();
		if (PbObjects.equals(phoneNumber, getPhoneNumber())) return;
		final boolean inTransaction = realm.isInTransaction();
		if (inTransaction == false) realm.beginTransaction();
		realmSet$phoneNumber(phoneNumber);
		if (inTransaction == false) realm.commitTransaction();
	}

	public Bitmap getImage() {
		// The decoded bitmap is cached in the ignored field. BitmapFactory returns null for bytes
		// it cannot decode; the cache then stays null and decoding is tried again on the next
		// call.
		if (imageBitmap == null && realmGet$imageBytes() != null) imageBitmap = BitmapFactory.decodeByteArray(realmGet$imageBytes(), 0, realmGet$imageBytes().length);
		return imageBitmap;
	}

	public void setImage(@NonNull Realm realm, byte[] imageBytes) {
		// Arrays.equals compares contents and treats two nulls as equal, so setting identical
		// bytes writes nothing.
		if (Arrays.equals(imageBytes, realmGet$imageBytes())) return;
		final boolean inTransaction = realm.isInTransaction();
		if (inTransaction == false) realm.beginTransaction();
		realmSet$imageBytes(imageBytes);
		// Clearing the cache first makes getImage decode the new bytes and not return the old
		// bitmap; null bytes leave the cache null.
		imageBitmap = null;
		imageBitmap = getImage();
		if (inTransaction == false) realm.commitTransaction();
	}

	public boolean hasOwnedOrSharedDevices(@NonNull Realm realm) {
		// Delegates to RealmDeviceModel's query and checks for at least one result.
		return getOwnedAndSharedDeviceModels(realm).size() > 0;
	}

	@NonNull
	public List<String> getOwnedAndSharedDeviceMacAddresses(@NonNull Realm realm) {
		final RealmResults<RealmDeviceModel> deviceModels = getOwnedAndSharedDeviceModels(realm);
		// Addresses keep the order of the device query; setLastSelectedDeviceMacAddress treats the
		// first one as the default.
		final List<String> deviceMacAddresses = new ArrayList<>(deviceModels.size());
		for (RealmDeviceModel deviceModel : deviceModels) {
			deviceMacAddresses.add(deviceModel.getMacAddress());
		}
		return deviceMacAddresses;
	}

	@NonNull
	public RealmResults<RealmDeviceModel> getOwnedAndSharedDeviceModels(@NonNull Realm realm) {
		return RealmDeviceModel.getDeviceModelsByMacAddress(realm, this);
	}

	public Boolean isMetric() {
		return PbBoolean.toBoolean(realmGet$isMetric(), PbMetricUtils.isMetric());
	}

	public void setIsMetric(@NonNull Realm realm, boolean isMetric) {
		// The null check must come first, because comparing the boolean with a null Boolean would
		// unbox it and throw. A stored null always leads to a write, even when the value passed in
		// matches the default.
		if (realmGet$isMetric() != null && isMetric == realmGet$isMetric()) return;
		final boolean inTransaction = realm.isInTransaction();
		if (inTransaction == false) realm.beginTransaction();
		realmSet$isMetric(isMetric);
		addLocalUpdate("is_metric");
		if (inTransaction == false) realm.commitTransaction();
	}

	public String getCloudUserIdTopic() {
		return FIREBASE_TOPICS_CLOUD + "user-" + getRemoteSqlId();
	}

	public String getGcmTo() {
		final String userTopic = getCloudUserIdTopic();
		// The topic is turned into bytes by PbStringUtils and Base64-encoded with NO_WRAP, so
		// "/topics/cloud-user-42" becomes a single unbroken Base64 line.
		final byte[] userTopicRaw = (userTopic != null) ? PbStringUtils.getBytes(userTopic) : null;
		return (userTopicRaw != null) ? Base64.encodeToString(userTopicRaw, Base64.NO_WRAP) : null;
	}

	// Queues the push notification target for a remote update; returns true unless force is set.
	public boolean setCloudPushNotificationEnabled(@NonNull Realm realm, boolean enabled, boolean force) {
		// Only the remote field name "gcm_to" is queued here, and addLocalUpdate keeps it only if
		// it is remote-writable. The finally block logs the result even when the transaction
		// throws.
		boolean changed = (force == false);
		try {
			PbLog.v(TAG, "+setCloudPushNotificationEnabled(realm, enabled=" + enabled + ", force=" + force + ")");
			final boolean inTransaction = realm.isInTransaction();
			if (inTransaction == false) realm.beginTransaction();
			addLocalUpdate("gcm_to");
			if (inTransaction == false) realm.commitTransaction();
		} finally {
			PbLog.v(TAG, "-setCloudPushNotificationEnabled(realm, enabled=" + enabled + ", force=" + force + "); changed == " + changed);
		}
		return changed;
	}

	public Boolean isActionFeedbackEnabled() {
		// A stored null is passed to PbBoolean.toBoolean with true as the fallback argument.
		return PbBoolean.toBoolean(realmGet$isActionFeedbackEnabled(), true);
	}

	public void setIsActionFeedbackEnabled(@NonNull Realm realm, boolean isActionFeedbackEnabled) {
		// Uses the same null-first order as setIsMetric; this preference stays local and queues no
		// remote update.
		if (realmGet$isActionFeedbackEnabled() != null && isActionFeedbackEnabled == realmGet$isActionFeedbackEnabled()) return;
		final boolean inTransaction = realm.isInTransaction();
		if (inTransaction == false) realm.beginTransaction();
		realmSet$isActionFeedbackEnabled(isActionFeedbackEnabled);
		if (inTransaction == false) realm.commitTransaction();
	}

	public ConflictInfo updateFromRemoteSql(@NonNull Realm realm, @NonNull Context context,
											@NonNull BralaraRestApi.RemoteUser remoteModel, @NonNull ConflictInfo conflictInfo) {
		RealmUtils.throwIllegalArgumentExceptionIfNull(realm);
		// Merges a user fetched from the server without overwriting local values. The remote id,
		// email and metric preference are copied only when they are null locally, and
		// isInitialized becomes true when the server lists no owned devices. Each
		// RealmUtils.beginTransaction result is OR-ed into transactionStarted, and the commit at
		// the end runs only if any of them reported true. conflictInfo is returned as received.
		// Example: remote id 42 on a user with no remote id stores "42".
		boolean transactionStarted = RealmUtils.beginTransaction(realm);

		if (this.getRemoteSqlId() == null) {
			transactionStarted |= RealmUtils.beginTransaction(realm);
			realmSet$idRemoteSql(Integer.toString(remoteModel.id));
		}

		if (this.getEmailAddress() == null) {
			transactionStarted |= RealmUtils.beginTransaction(realm);
			realmSet$emailAddress(remoteModel.email);
		}

		if (remoteModel.ownedDevicesMacAddresses == null || remoteModel.ownedDevicesMacAddresses.size() == 0) {
			transactionStarted |= RealmUtils.beginTransaction(realm);
			realmSet$isInitialized(true);
		}

		if (realmGet$isMetric() == null) {
			transactionStarted |= RealmUtils.beginTransaction(realm);
			realmSet$isMetric(PbBoolean.toBoolean(remoteModel.isMetric, PbMetricUtils.isMetric()));
		}

		if (transactionStarted) RealmUtils.commitTransaction(realm);
		return conflictInfo;
	}

	@Override
	public String getModelFriendlyName(@NonNull Context context) {
		return context.getString(R.string.user_model_name);
	}

	@Override
	public boolean resolveConflicts(@NonNull RealmUserModel winners, @NonNull Realm realm,
									@NonNull ResolveInfo<? extends RealmModel> resolveInfo) {
		// Values are applied only when winners is the same local user; otherwise nothing is
		// touched and false is returned.
		if (isOwner(winners) == false) {
			return false;
		}

		// The method reference turns resolveInfo's iterator() into an Iterable for the for-each
		// loop.
		for (ResolveInfo.ResolveValue<?> value : (Iterable<ResolveInfo.ResolveValue<?>>) resolveInfo::iterator) {
			final String name = value.getFieldName();
			final Object valueNewObj = value.getValue();
			// Only first name, last name, metric and action feedback are applied, and other field
			// names are skipped. Each setter makes its own equality check, and the name setters
			// and setIsMetric also queue remote updates.
			switch (name) {
				case REALM_FIELD_FIRST_NAME: {
					this.setFirstName(realm, (String) valueNewObj);
					break;
				}
				case REALM_FIELD_LAST_NAME: {
					this.setLastName(realm, (String) valueNewObj);
					break;
				}
				case REALM_FIELD_IS_METRIC: {
					this.setIsMetric(realm, (Boolean) valueNewObj);
					break;
				}
				case REALM_FIELD_IS_ACTION_FEEDBACK_ENABLED: {
					this.setIsActionFeedbackEnabled(realm, (Boolean) valueNewObj);
					break;
				}
			}
		}
		return true;
	}

	// ===============================================================================================================================

	public String getAccessToken() {
		return realmGet$accessToken();
	}

	public void onAuthenticated(@NonNull Realm realm, @NonNullNonEmpty String emailAddress,
								@NonNullNonEmpty String accessToken, int accessTokenExpiresInSeconds,
								@NonNullNonEmpty String refreshToken, int refreshTokenExpiresInSeconds, List<String> validDevices) {
		PbLog.v(TAG, "onAuthenticated(realm, ..., accessTokenExpiresInSeconds:" + accessTokenExpiresInSeconds + ", ..., " +
				"refreshTokenExpiresInSeconds:" + refreshTokenExpiresInSeconds + ", ...)");

		final boolean inTransaction = realm.isInTransaction();
		if (inTransaction == false) realm.beginTransaction();
		final long nowInMillis = System.currentTimeMillis();
		realmSet$emailAddress(emailAddress);
		realmSet$accessToken(accessToken);
		// Lifetimes in seconds become absolute expiry times. The long cast comes before the
		// multiplication so large lifetimes do not overflow int: 2,592,000 s (30 days) times 1000
		// is 2,592,000,000, above Integer.MAX_VALUE (2,147,483,647).
		realmSet$accessTokenExpireTimeMillis(nowInMillis + (long) accessTokenExpiresInSeconds * 1000L);
		realmSet$refreshToken(refreshToken);
		realmSet$refreshTokenExpireTimeMillis(nowInMillis + (long) refreshTokenExpiresInSeconds * 1000L);
		// signIn joins this transaction, so the tokens and the signed-in flag commit together. A
		// user who is already signed in keeps the earlier sign-in time.
		signIn(realm);
		if (inTransaction == false) realm.commitTransaction();
	}

	public void resetAuthentication(@NonNull Realm realm) {
		final boolean inTransaction = realm.isInTransaction();
		if (inTransaction == false) realm.beginTransaction();
		PbLog.v(TAG, "resetAuthentication(realm)");
		realmSet$accessToken(null);
		realmSet$accessTokenExpireTimeMillis(-1L);
		realmSet$refreshToken(null);
		realmSet$refreshTokenExpireTimeMillis(-1L);
		// Passing true keeps automatic sign-in allowed after the reset, and the -1 expiries make
		// getAccessTokenState return Invalid.
		signOut(realm, true);
		if (inTransaction == false) realm.commitTransaction();
	}

	/**
	 * Sign in this user.
	 *
	 * @return true if the sign-in state has changed as a result of this call; false otherwise.
	 */
	public boolean signIn(@NonNull Realm realm) {
		PbLog.v(TAG, "signIn(realm)");
		boolean result = false;
		if (realmGet$isSignedIn() == true) {
			PbLog.v(TAG, "signIn: user is already signed in as of " + PbDateUtils.toString(realmGet$lastSignInTimeMillis(), true) + "; " +
					"ignoring");
		} else {
			result = true;
			final boolean inTransaction = realm.isInTransaction();
			if (inTransaction == false) realm.beginTransaction();
			realmSet$lastSignInTimeMillis(System.currentTimeMillis());
			realmSet$isSignedIn(true);
			// A fresh sign-in marks the user uninitialized again; updateFromRemoteSql sets the
			// flag back to true when the server reports no owned devices.
			realmSet$isInitialized(false);
			if (inTransaction == false) realm.commitTransaction();
		}
		return result;
	}

	/**
	 * Sign out this user.
	 */
	public void signOut(@NonNull Realm realm, boolean autoSignIn) {
		// Nothing is written when the user is already signed out with the requested autoSignIn
		// value; a signed-out user can still have autoSignIn changed.
		if (realmGet$isSignedIn() == false && realmGet$autoSignIn() == autoSignIn) return;

		final boolean inTransaction = realm.isInTransaction();
		if (inTransaction == false) realm.beginTransaction();
		PbLog.v(TAG, "signOut(realm, ...)");
		realmSet$isSignedIn(false);
		realmSet$autoSignIn(autoSignIn);
		if (inTransaction == false) realm.commitTransaction();
	}

	public String getRefreshToken() {
		return realmGet$refreshToken();
	}

	public AccessTokenState getAccessTokenState() {
		// Either sentinel means there are no usable tokens. Otherwise both expiries are compared
		// with now. With access expiry at now + 1 h and refresh expiry at now + 30 d the result is
		// Valid. Two hours later it is ExpiredRefreshable, and after 30 days it is Invalid.
		if (realmGet$accessTokenExpireTimeMillis() == -1L) {
			return AccessTokenState.Invalid;
		} else if (realmGet$refreshTokenExpireTimeMillis() == -1L) {
			return AccessTokenState.Invalid;
		} else {
			final long now = System.currentTimeMillis();
			if ((now - realmGet$accessTokenExpireTimeMillis()) < 0) {
				return AccessTokenState.Valid;
			} else if ((now - realmGet$refreshTokenExpireTimeMillis()) < 0) {
				return AccessTokenState.ExpiredRefreshable;
			} else {
				return AccessTokenState.Invalid;
			}
		}
	}

	/**
	 * True both for a valid token and for one that can still be refreshed.
	 */
	public boolean isAuthenticated() {
		return getAccessTokenState() != AccessTokenState.Invalid;
	}

	// ===============================================================================================================================

	public String getLastSelectedDeviceMacAddress(@NonNull Realm realm) {
		// Reading revalidates. The stored address goes through the setter, which may replace and
		// persist it when that device is no longer accessible, so this getter can write to Realm.
		return setLastSelectedDeviceMacAddress(realm, realmGet$lastSelectedDeviceMacAddress());
	}

	public RealmDeviceModel getLastSelectedDeviceModel(@NonNull Realm realm) {
		return RealmDeviceModel.getDeviceModelByMacAddress(realm, this, getLastSelectedDeviceMacAddress(realm), null);
	}

	public String setLastSelectedDeviceMacAddress(@NonNull Realm realm, String deviceMacAddress) {
		return setLastSelectedDeviceMacAddress(realm, deviceMacAddress, true);
	}

	public String setLastSelectedDeviceMacAddress(@NonNull Realm realm, String deviceMacAddress, boolean requireDeviceAccess) {
		// With requireDeviceAccess false, the address is stored exactly as given, null included.
		if (requireDeviceAccess == true) {
			// If the user has access to any devices, then we need to verify that the deviceMacAddress is always one of those devices.
			final List<String> deviceMacAddresses = getOwnedAndSharedDeviceMacAddresses(realm);
			// Worked cases: with accessible [A, B], input C stores A and empty input stores A.
			// With no accessible devices, null is stored whatever the input.
			if (PbStringUtils.isNullOrEmpty(deviceMacAddress)) {
				deviceMacAddress = (deviceMacAddresses.size() > 0) ? deviceMacAddresses.get(0) : null;
			} else if (deviceMacAddresses.size() > 0) {
				if (deviceMacAddresses.contains(deviceMacAddress) == false) {
					deviceMacAddress = deviceMacAddresses.get(0);
				}
			} else {
				deviceMacAddress = null;
			}
		}
		if (PbObjects.equals(deviceMacAddress, realmGet$lastSelectedDeviceMacAddress())) {
			PbLog.v(TAG, "setLastSelectedDeviceMacAddress: deviceMacAddress == lastSelectedDeviceMacAddress; ignoring");
		} else {
			PbLog.i(TAG, "setLastSelectedDeviceMacAddress: Setting lastSelectedDeviceMacAddress=" + PbStringUtils.quote(deviceMacAddress));
			final boolean inTransaction = realm.isInTransaction();
			if (inTransaction == false) realm.beginTransaction();
			realmSet$lastSelectedDeviceMacAddress(deviceMacAddress);
			if (inTransaction == false) realm.commitTransaction();
		}
		// Returns the stored value after any write, which is the resolved address.
		return realmGet$lastSelectedDeviceMacAddress();
	}

	// ===============================================================================================================================

	@Override
	public String realmGet$accessToken() {
		// On an unmanaged instance these accessors read and write the plain fields, and a managed
		// Realm proxy overrides them. That is why the rest of the class calls them and does not
		// touch the fields directly.
		return accessToken;
	}

	@Override
	public long realmGet$accessTokenExpireTimeMillis() {
		return accessTokenExpireTimeMillis;
	}

	@Override
	public boolean realmGet$autoSignIn() {
		return autoSignIn;
	}

	@Override
	public String realmGet$emailAddress() {
		return emailAddress;
	}

	@Override
	public String realmGet$firstName() {
		return firstName;
	}

	@Override
	public long realmGet$idLocal() {
		return idLocal;
	}

	@Override
	public String realmGet$idRemoteSql() {
		return idRemoteSql;
	}

	@Override
	public byte[] realmGet$imageBytes() {
		return imageBytes;
	}

	@Override
	public Boolean realmGet$isActionFeedbackEnabled() {
		return isActionFeedbackEnabled;
	}

	@Override
	public boolean realmGet$isInitialized() {
		return isInitialized;
	}

	@Override
	public Boolean realmGet$isMetric() {
		return isMetric;
	}

	@Override
	public boolean realmGet$isSignedIn() {
		return isSignedIn;
	}

	@Override
	public String realmGet$lastName() {
		return lastName;
	}

	@Override
	public String realmGet$lastSelectedDeviceMacAddress() {
		return lastSelectedDeviceMacAddress;
	}

	@Override
	public long realmGet$lastSignInTimeMillis() {
		return lastSignInTimeMillis;
	}

	@Override
	public RealmList realmGet$localToRemoteSqlUpdates5() {
		// Raw RealmList, as the Realm proxy interface declares it; its elements are RealmString.
		return localToRemoteSqlUpdates5;
	}

	@Override
	public RealmList realmGet$localToRemoteSqlUpdatesPending5() {
		return localToRemoteSqlUpdatesPending5;
	}

	@Override
	public String realmGet$phoneNumber() {
		return phoneNumber;
	}

	@Override
	public String realmGet$postalAddress() {
		return postalAddress;
	}

	@Override
	public String realmGet$refreshToken() {
		return refreshToken;
	}

	@Override
	public long realmGet$refreshTokenExpireTimeMillis() {
		return refreshTokenExpireTimeMillis;
	}

	@Override
	public void realmSet$accessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public void realmSet$accessTokenExpireTimeMillis(long accessTokenExpireTimeMillis) {
		this.accessTokenExpireTimeMillis = accessTokenExpireTimeMillis;
	}

	@Override
	public void realmSet$autoSignIn(boolean autoSignIn) {
		this.autoSignIn = autoSignIn;
	}

	@Override
	public void realmSet$emailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	@Override
	public void realmSet$firstName(String firstName) {
		this.firstName = firstName;
	}

	@Override
	public void realmSet$idLocal(long idLocal) {
		// idLocal is the primary key; createUserModel sets it through createObject, not through
		// this setter.
		this.idLocal = idLocal;
	}

	@Override
	public void realmSet$idRemoteSql(String idRemoteSql) {
		this.idRemoteSql = idRemoteSql;
	}

	@Override
	public void realmSet$imageBytes(byte[] imageBytes) {
		this.imageBytes = imageBytes;
	}

	@Override
	public void realmSet$isActionFeedbackEnabled(Boolean isActionFeedbackEnabled) {
		this.isActionFeedbackEnabled = isActionFeedbackEnabled;
	}

	@Override
	public void realmSet$isInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}

	@Override
	public void realmSet$isMetric(Boolean isMetric) {
		this.isMetric = isMetric;
	}

	@Override
	public void realmSet$isSignedIn(boolean isSignedIn) {
		this.isSignedIn = isSignedIn;
	}

	@Override
	public void realmSet$lastName(String lastName) {
		this.lastName = lastName;
	}

	@Override
	public void realmSet$lastSelectedDeviceMacAddress(String lastSelectedDeviceMacAddress) {
		this.lastSelectedDeviceMacAddress = lastSelectedDeviceMacAddress;
	}

	@Override
	public void realmSet$lastSignInTimeMillis(long lastSignInTimeMillis) {
		this.lastSignInTimeMillis = lastSignInTimeMillis;
	}

	@Override
	public void realmSet$localToRemoteSqlUpdates5(RealmList localToRemoteSqlUpdates5) {
		this.localToRemoteSqlUpdates5 = localToRemoteSqlUpdates5;
	}

	@Override
	public void realmSet$localToRemoteSqlUpdatesPending5(RealmList localToRemoteSqlUpdatesPending5) {
		this.localToRemoteSqlUpdatesPending5 = localToRemoteSqlUpdatesPending5;
	}

	@Override
	public void realmSet$phoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public void realmSet$postalAddress(String postalAddress) {
		this.postalAddress = postalAddress;
	}

	@Override
	public void realmSet$refreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	@Override
	public void realmSet$refreshTokenExpireTimeMillis(long refreshTokenExpireTimeMillis) {
		this.refreshTokenExpireTimeMillis = refreshTokenExpireTimeMillis;
	}
}
