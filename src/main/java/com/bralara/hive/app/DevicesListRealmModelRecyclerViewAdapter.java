/*
 * Binds each RealmDeviceModel in an ordered Realm collection to a list row that shows its name,
 * and forwards taps and long presses on a row to the callbacks given by the owner. Rows are
 * inflated once per view holder and then rebound by position from getData. Each holder keeps the
 * model it was last bound to, so a click reports the device that row shows at the time.
 */
package com.bralara.hive.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralara.common.logging.PbLog;
import com.bralara.hive.data.RealmDeviceModel;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class DevicesListRealmModelRecyclerViewAdapter
		extends RealmRecyclerViewAdapter<RealmDeviceModel, DevicesListRealmModelRecyclerViewAdapter.DevicesListRealmModelViewHolder> {
	
	private static final String TAG = PbLog.TAG(DevicesListRealmModelRecyclerViewAdapter.class);
	
	private final LayoutInflater mInflater;

	private final DevicesListRealmModelRecyclerViewAdapterCallbacks mCallbacks;
	
	public interface DevicesListRealmModelRecyclerViewAdapterCallbacks {
		public abstract void onDeviceClicked(final RealmDeviceModel deviceModel);
		public abstract void onDeviceLongClicked(final RealmDeviceModel deviceModel);
	}
	
	public DevicesListRealmModelRecyclerViewAdapter(
			@NonNull final Context context,
			@NonNull final OrderedRealmCollection<RealmDeviceModel> data,
			@NonNull final DevicesListRealmModelRecyclerViewAdapterCallbacks callbacks) {
		// The true argument turns on auto-update, so the adapter listens to the live collection
		// and refreshes rows when it changes.
		super(data, true);
		mCallbacks = callbacks;
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Create a {@link android.support.v7.widget.RecyclerView.ViewHolder} when there is no existing view to recycle.
	 */
	@Override
    public DevicesListRealmModelViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View view = mInflater.inflate(R.layout.device_list_row, parent, false);
        return new DevicesListRealmModelViewHolder(view);
    }
	
	@Override
    public void onBindViewHolder(final DevicesListRealmModelViewHolder holder, final int position) {
        // The position indexes the same collection passed to the constructor, so rows follow the
        // query's order.
        holder.onBind(this.getData().get(position));
    }
	
	class DevicesListRealmModelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Set in onBind and replaced when the holder is recycled; the click handlers report this
         * field.
         */
        public RealmDeviceModel device;
        public TextView title;

        public DevicesListRealmModelViewHolder(final View view) {
            super(view);
            title = (TextView)view.findViewById(R.id.textview);
            view.setOnClickListener(this);
            // The holder itself listens to the whole row, so a tap anywhere on it counts.
            view.setOnLongClickListener(this);
        }
        
        public void onBind(@NonNull final RealmDeviceModel device) {
            this.device = device;
            this.title.setText(device.getName());
        }
        
        @Override
        public void onClick(final View v) {
        	mCallbacks.onDeviceClicked(device);
        }
        
        @Override
        public boolean onLongClick(final View view) {
        	mCallbacks.onDeviceLongClicked(device);
			// Returning true consumes the long press, so it does not also fire a normal click that
			// would open the detail screen.
			return true;
        }
    }
	
}
