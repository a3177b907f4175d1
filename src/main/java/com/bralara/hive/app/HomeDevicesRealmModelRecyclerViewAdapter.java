/*
 * Shows a live Realm collection of devices in a RecyclerView, followed by one extra "add new"
 * item. getItemCount reports one more than the data size, and onBindViewHolder hands null to the
 * holder for that extra position. The holder renders null as the add spot and passes the same null
 * to the callbacks on click. getItemPosition applies the same mapping in reverse, so null stands
 * for the last position.
 */
package com.bralara.hive.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.os.PbResources;
import com.bralara.hive.data.RealmDeviceModel;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class HomeDevicesRealmModelRecyclerViewAdapter extends RealmRecyclerViewAdapter<RealmDeviceModel, HomeDevicesRealmModelRecyclerViewAdapter.HomeDevicesRealmModelViewHolder> {
  private static final String TAG = PbLog.TAG(HomeDevicesRealmModelRecyclerViewAdapter.class);

  /**
   * Keeps the bound model so that a click reports whatever was last bound to this recycled row.
   */
  class HomeDevicesRealmModelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public RealmDeviceModel mDeviceModel;
    public final ImageView mImageDevice;
    public final TextView mTextDeviceName;

    public HomeDevicesRealmModelViewHolder(View itemView) {
      super(itemView);
      this.mImageDevice = (ImageView) itemView.findViewById(R.id.imageDevice);
      this.mTextDeviceName = (TextView)itemView.findViewById(R.id.textDeviceName);
      itemView.setOnClickListener(this);
    }

    public void onBind(RealmDeviceModel deviceModel) {
      this.mDeviceModel = deviceModel;

      String deviceName;
      int deviceImageResourceId;
      int deviceNameTextColor;
      // Only the add spot gets padding; real devices keep 0.
      int deviceImagePadding = 0;

      if (deviceModel == null) {
        // Spot for adding a new Device.
        deviceName = PbResources.getString(itemView, R.string.add_new);
        deviceNameTextColor = PbResources.getColor(itemView, R.color.app_control_highlight);
        deviceImageResourceId = R.drawable.ic_add_device;
        deviceImagePadding = PbPlatformUtils.dip2px(itemView.getContext(), 10.0f);
      } else {
        deviceName = deviceModel.getName();

        deviceNameTextColor = PbResources.getColor(itemView, R.color.app_primary_text);
        deviceImageResourceId = AppUtils.getDeviceImageResourceId(deviceModel.getModelNumber());
      }

      this.mImageDevice.setImageResource(deviceImageResourceId);
      // Padding is set on every bind, even to 0, because a recycled view that last showed the add
      // spot would otherwise keep its padding.
      this.mImageDevice.setPadding(deviceImagePadding, deviceImagePadding, deviceImagePadding, deviceImagePadding);

      this.mTextDeviceName.setText(deviceName);
      this.mTextDeviceName.setTextColor(deviceNameTextColor);
    }

    @Override
    public void onClick(View v) {
      // mDeviceModel is null for the add spot, so callers must treat a null device as a request to
      // add one.
      mCallbacks.onDeviceClicked(this.mDeviceModel);
    }
  }

  public interface HomeDevicesRealmModelRecyclerViewAdapterCallbacks {
    public void onDeviceClicked(RealmDeviceModel deviceModel);
  }

  private final LayoutInflater mInflater;
  private final HomeDevicesRealmModelRecyclerViewAdapterCallbacks mCallbacks;

  public HomeDevicesRealmModelRecyclerViewAdapter(@NonNull Context context, @NonNull OrderedRealmCollection<RealmDeviceModel> deviceModels, @NonNull HomeDevicesRealmModelRecyclerViewAdapterCallbacks callbacks) {
    // The second argument turns on auto-update, so the list refreshes itself when the Realm
    // results change.
    super(deviceModels, true);
    this.mCallbacks = callbacks;
    this.mInflater = LayoutInflater.from(context);
  }

  @Override
  public HomeDevicesRealmModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = this.mInflater.inflate(R.layout.home_devices_item, parent, false);
    return new HomeDevicesRealmModelViewHolder(view);
  }

  @Override
  public void onBindViewHolder(HomeDevicesRealmModelViewHolder holder, int position) {
    OrderedRealmCollection<RealmDeviceModel> deviceModels = getData();
    int dataSize = deviceModels.size();
    // Any position at or past the data size is the add item; with 3 devices the count is 4 and
    // position 3 binds null.
    RealmDeviceModel deviceModel = (position < dataSize) ? deviceModels.get(position) : null;
    holder.onBind(deviceModel);
  }

  @Override
  public int getItemCount() {
    // We want an additional item to indicate 'add a new device'
    return super.getItemCount() + 1;
  }

  /**
   * Returns -1 when there is no data and the last index for null. Otherwise it returns indexOf's
   * result, which is -1 for a device not in the list.
   */
  public int getItemPosition(RealmDeviceModel deviceModel) {
    OrderedRealmCollection data = getData();
    if (data == null) {
      return -1;
    }
    if (deviceModel == null) {
      // Add device spot: the last item in the data set.
      return getItemCount() - 1;
    }
    return data.indexOf(deviceModel);
  }


  public void attemptCenterOnItem(RealmDeviceModel deviceModel) {
  }
}
