package com.bralara.hive.resolver;

import android.support.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmModel;

import java.util.Set;

/**
 * Interface for a Realm object that can be updated remotely (i.e. through a web service). Local updates for the object should be marked locally so they can be sent to the web service. Conflict
 * resolution of local and remote updates is also supported.
 */
public interface RemoteUpdateable<I, V> extends RealmModel
{
  /**
   * Gets the local id for the remote resource. This value is assigned locally and maintained by the client.
   * 
   * @return the local id for the remote resource.
   */
  public I getLocalId();

  /**
   * Implementations should return <code>true</code> when the object has local updates that need to be applied to the web service. The decision to send updates to the web service or not usually
   * hinges on this value.
   * 
   * @return <code>true</code> when the object has local updates, or <code>false</code> if not..
   */
  public boolean hasLocalUpdates();

  /**
   * Implementations should return <code>true</code> when a remote update is pending for the object. When true, attempts at performing remote updates should be skipped until the pending remote update
   * is completed (i.e. {@link #endRemoteUpdate(Realm, boolean))} called. Attempts to submit local updates to the web service should be delayed until a remote update is complete and any resolvable
   * conflicts have happened. This value is usually a locally set/persisted flag.
   * 
   * @return <code>true</code> when a remote update is pending for the object, or <code>false</code> if no pending remote updates exist.
   */
  public boolean isRemoteUpdatePending();

  /**
   * Implementations should call this before initiating an update of the object with the remote service.
   * 
   * @return The set of field names with pending local changes to be sent remotely. Implementations should return <code>null<code> when no pending local changes are required, but always return a non-null Set when
   * changes are required (even if they are empty). This usually indicates the caller should immediately stop any pending local change submission attempts and reschedule them with a delay until the pending remote update
   * is done (i.e. {@link #endRemoteUpdate(Realm, boolean))} returns <code>true</code>).
   * 
   * @param localTransactionRealm The local Realm for access to local data. The update for the object should be in a local transaction before this method is called.
   */
  public Set<String> beginRemoteUpdate(@NonNull Realm localTransactionRealm);

  /**
   * Implementations should call this after the update of the object is finished with a specified boolean status indicating overall success of all local transactions so far. This allows the object to
   * know if it has completed its remote update successfully or not.
   * 
   * @param localTransactionRealm The local Realm for access to local data. The update for the object should be in a local transaction before this method is called.
   * @param localTransactionsSuccess The overall success status of the currently active local transaction. A value of false indicates there were errors either performing or commiting a previous local
   *          transaction, so implementations may want to rollback any updates or simply exit gracefully.
   * @return <code>true</code> when the remote update completed successfully, or <code>false</code> if not.
   */
  public boolean endRemoteUpdate(@NonNull Realm localTransactionRealm, final boolean localTransactionsSuccess);
}
