/*
 * Buffers device scan records in memory per device MAC address and uploads them in batches on a
 * fixed timer. start() posts a repeating runnable on the main handler. Each tick opens a fresh
 * Realm and takes the last authenticated, signed-in user. Inside a Realm transaction it marks up
 * to BATCH_LIMIT buffered records as uploading, groups them by MAC address and enqueues one batch
 * request through the HTTP manager. add() fills the shared map; the tick reads it, and the request
 * callbacks end the batch's uploading state and, on success, remove those records from the map.
 */
package com.bralara.hive;

import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;
import com.bralara.common.network.PbDataConnectionListener;
import com.bralara.common.network.PbDataConnectionManager;
import com.bralara.hive.data.BralaraRestApi;
import com.bralara.hive.data.RealmDeviceScanDataModel;
import com.bralara.hive.data.RealmUserModel;

import io.realm.Realm;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class PbHiveDeviceScanDataUploadManager
        extends PbHiveSubManager
{
    private static final String TAG = PbLog.TAG(PbHiveDeviceScanDataUploadManager.class);

    //
    // true  == enabled
    // false == disabled
    //
    private static final boolean VERBOSE_LOG_UPDATE_DEVICE_SCAN_RECORD = false;

    /**
     * Delay in milliseconds between upload ticks; it is also the delay before the first tick, so
     * nothing uploads at the moment start() is called.
     */
    private int mUploadIntervalMillis = 60000;
    /**
     * Keeps start() and stop() from acting twice and tells the runnable whether to post itself
     * again.
     */
    private boolean mIsRunning;

    /**
     * Keyed by device MAC address, each list holding that device's pending records newest first;
     * lists are only emptied here, never removed, so a device seen once keeps its entry.
     */
    private final Map<String, List<RealmDeviceScanDataModel>> mLocalDeviceScanDatas = new HashMap<>();

    protected PbHiveDeviceScanDataUploadManager(@NonNull PbHiveManager hiveManager)
        {
        super(hiveManager);
        }

    public void start()
        {
        PbLog.i(TAG, "#UPLOAD start()");

        // A second start() while running returns here, so the runnable is not posted twice.
        if (mIsRunning)
            return;
        mIsRunning = true;

        getHandlerMain().postDelayed(mRunnableUploadDeviceScanRecords, mUploadIntervalMillis);
        }

    public void stop()
        {
        PbLog.i(TAG, "#UPLOAD stop()");

        if (!mIsRunning)
            return;
        mIsRunning = false;

        // Removes a pending tick; a tick already running still finishes its upload, then sees
        // mIsRunning false and does not repost.
        getHandlerMain().removeCallbacks(mRunnableUploadDeviceScanRecords);
        }

    /**
     * Records are kept per device MAC address, newest at index 0. Only the head is compared, so a duplicate is
     * dropped only when it repeats the most recent record for that device. Returns true only when
     * the record was inserted.
     */
    boolean add(String deviceMacAddress, RealmDeviceScanDataModel localRecord)
        {
        List<RealmDeviceScanDataModel> localRecords = mLocalDeviceScanDatas.get(deviceMacAddress);
        if (localRecords == null)
            {
            localRecords = new LinkedList<>();
            mLocalDeviceScanDatas.put(deviceMacAddress, localRecords);
            }

        boolean wasChanged = false;
        // Only index 0 is compared, through the static RealmDeviceScanDataModel.equals; e.g.
        // adding A, B, A for one device keeps all three, since the second A is compared with B and
        // the list ends as [A, B, A].
        if ((localRecords.size() > 0) && RealmDeviceScanDataModel.equals(localRecord, localRecords.get(0)))
            {
            // Same as the most recent record; ignoring.
            }
        else
            {
            localRecords.add(0, localRecord);
            wasChanged = true;
            }

        return wasChanged;
        }

    private Runnable mRunnableUploadDeviceScanRecords = new Runnable()
    {
    @Override
    public void run()
        {
        PbLog.v(TAG, "#UPLOAD +mRunnableUploadDeviceScanRecords.run()");

        uploadDeviceScanRecords();

        // Reposting happens right after the request is enqueued, not after its response, so ticks
        // keep a fixed cadence whatever the request takes.
        if (mIsRunning)
            {
            getHandlerMain().postDelayed(mRunnableUploadDeviceScanRecords, mUploadIntervalMillis);
            }

        PbLog.v(TAG, "#UPLOAD -mRunnableUploadDeviceScanRecords.run()");
        }
    };

    private Call<BralaraRestApi.RequestDevicesDataBatchResponse> uploadDeviceScanRecords()
        {
        // This Realm is used only to build the batch and is closed in finally, even on an early
        // return; the request callbacks are handed their own Realm.
        Realm realm = getNewRealmInstance();
        try
            {
            return uploadDeviceScanRecords(realm);
            }
        finally
            {
            realm.close();
            }
        }

    private Call<BralaraRestApi.RequestDevicesDataBatchResponse> uploadDeviceScanRecords(@NonNull final Realm realm)
        {
        try
            {
            PbLog.i(TAG, "#UPLOAD +uploadDeviceScanRecords()");

            final HashMap<String, List<BralaraRestApi.RemoteDeviceScanData>> remoteDeviceScanDatas = new HashMap<>();

            //
            // Acquire the last authenticated and signed in user
            //
            RealmUserModel userAs = getLastAuthenticatedAndSignedInUser(realm);
            long userAsId = RealmUserModel.getUserLocalId(userAs);
            // Without a valid user there is no access token, so the tick returns before opening a
            // transaction or touching the buffered records.
            if (RealmUserModel.isUserIdInvalid(userAsId))
                {
                PbLog.w(TAG, "#UPLOAD uploadDeviceScanRecords: Invalid userAs=" + userAs + "; ignoring");
                return null;
                }
            final String accessToken = userAs.getAccessToken();

            //
            // Mark up to BATCH_LIMIT local DeviceScanData as uploading and convert them for the request
            //
            final List<RealmDeviceScanDataModel> localRecordsBatch = new LinkedList<>();
            // If a transaction is already open, the marking joins it and its owner decides about
            // commit; otherwise this method opens one and closes it below.
            boolean isInTransaction = realm.isInTransaction();
            boolean isModified = false;
            if (!isInTransaction)
                realm.beginTransaction();
            for (Map.Entry<String, List<RealmDeviceScanDataModel>> entry : mLocalDeviceScanDatas.entrySet())
                {
                String deviceMacAddress = entry.getKey();
                List<RealmDeviceScanDataModel> localRecords = entry.getValue();

                // The break leaves only this inner loop, so once the batch is full every later
                // device's loop stops at its first record; e.g. if BATCH_LIMIT were 4 and two
                // devices held 3 records each, the first device visited gives 3, the second gives
                // its newest 1, and its 2 older records wait for a later tick.
                for (RealmDeviceScanDataModel localRecord : localRecords)
                    {
                    // Only the first BATCH_LIMIT records reached are sent and ended in the callbacks.
                    // HashMap iteration order is unspecified, so which devices fill that limit can
                    // vary between runs.
                    if (localRecordsBatch.size() >= BralaraRestApi.RemoteDeviceScanData.BATCH_LIMIT)
                        break;

                    // Mark record as uploading.
                    isModified |= localRecord.beginUploading();

                    // The same model objects are kept for the callbacks, which remove them from
                    // the map by equality and end their uploading state.
                    localRecordsBatch.add(localRecord);

                    List<BralaraRestApi.RemoteDeviceScanData> remoteRecords = remoteDeviceScanDatas.get(deviceMacAddress);
                    if (remoteRecords == null)
                        {
                        remoteRecords = new LinkedList<>();
                        remoteDeviceScanDatas.put(deviceMacAddress, remoteRecords);
                        }

                    // Each device keeps newest-first order, because the local lists are built that
                    // way in add().
                    remoteRecords.add(new BralaraRestApi.RemoteDeviceScanData(localRecord));
                    }
                }
            // The transaction is committed only when at least one beginUploading() call returned
            // true; otherwise it is cancelled.
            if (!isInTransaction)
                {
                if (isModified)
                    realm.commitTransaction();
                else
                    realm.cancelTransaction();
                }

            PbLog.v(TAG, "#UPLOAD uploadDeviceScanRecords: remoteDeviceScanDatas(" + remoteDeviceScanDatas.size() + ") == " + remoteDeviceScanDatas);

            // Reached when every device list is empty; the transaction was already closed above,
            // so returning leaves nothing open.
            if (remoteDeviceScanDatas.size() == 0)
                {
                PbLog.w(TAG, "#UPLOAD uploadDeviceScanRecords: remoteDeviceScanDatas.size() == 0; ignoring");
                return null;
                }

            PbHiveHttpManager httpManager = getHttpManager();

            //
            // Perform request
            //
            Call<BralaraRestApi.RequestDevicesDataBatchResponse> call = httpManager.getBralaraRestApi().devicesDataBatch(accessToken, remoteDeviceScanDatas);

            PbLog.v(TAG, "#UPLOAD uploadDeviceScanRecords: +requestEnqueue(...)");
            boolean enqueued = httpManager.requestEnqueue(TAG + ".uploadDeviceScanRecords", userAsId, call,
                    new PbHiveHttpManager.RequestResponseCallback<BralaraRestApi.RequestDevicesDataBatchResponse>()
                    {
                    @Override
                    public void onSuccess(@NonNull Realm realm, RealmUserModel userAs, long timeElapsedMillis, BralaraRestApi.RequestDevicesDataBatchResponse responseBody)
                        {
                        PbLog.v(TAG, "#UPLOAD uploadDeviceScanRecords onSuccess(realm, userAs, timeElapsedMillis=" + timeElapsedMillis + ", responseBody=" + responseBody + ")");
                        endUploading(realm, true);
                        }

                    @Override
                    public void onError(@NonNull Realm realm, RealmUserModel userAs, long timeElapsedMillis, BralaraRestApi.RequestErrorResponse errorBody, int errorCode, Throwable error, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo connectionInfo)
                        {
                        PbLog.v(TAG, "#UPLOAD uploadDeviceScanRecords onError(realm, userAs, timeElapsedMillis=" + timeElapsedMillis + ", errorBody=" + errorBody + ", errorCode=" + errorCode + ", error=" + error
                                    + ", connectionState=" + connectionState + ", connectionInfo=" + connectionInfo + ")");
                        // The failure path passes false, so the records stay in the map, and the
                        // error details are only logged.
                        endUploading(realm, false);
                        }

                    // On success the batched in-memory records are dropped, across all devices. On
                    // failure they are kept and go out again on the next tick.
                    private void endUploading(@NonNull final Realm realm, boolean success)
                        {
                        // Delete local ScanDataUpload records from memory.
                        if (success)
                            {
                            // removeAll compares with equals, so each device list loses just the
                            // batched objects, and records added after the batch was built stay
                            // for the next tick.
                            for (List<RealmDeviceScanDataModel> localRecords : mLocalDeviceScanDatas.values())
                                localRecords.removeAll(localRecordsBatch);
                            }

                        // End the uploading state of the batched records.
                        RealmDeviceScanDataModel.endUploading(realm, localRecordsBatch, success, 100);
                        }
                    });
            PbLog.v(TAG, "#UPLOAD uploadDeviceScanRecords: -requestEnqueue(...)");
            // On false the method returns null, and the batch objects remain in the map to be
            // picked up again by a later tick.
            if (!enqueued)
                return null;
            return call;
            }
        finally
            {
            PbLog.i(TAG, "#UPLOAD -uploadDeviceScanRecords()");
            }
        }
}
