/*
 * Shows GPS devices in a RecyclerView and keeps a second list of per-row view states (activated,
 * requesting) that uses the same indexes as the device list. Callers set or toggle these states by
 * position and read back the activated devices. Most state changes redraw just that row, through a
 * notifyItemRangeChanged call that rebinds the check mark and progress view. Setting a new device
 * list, in the constructor or setObjects, rebuilds every state as a fresh GPSDeviceViewState, so
 * earlier activation marks are lost.
 */
package com.telvario.india.gpstracker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.model.GPSDeviceViewState;
import com.telvario.india.gpstracker.utils.HImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder> {
    /**
     * Position i here matches position i in mStates, so the two lists must keep the same size and
     * order.
     */
    private List<GPSDevice> mObjects;
    private List<GPSDeviceViewState> mStates;

    public DeviceAdapter(List<GPSDevice> objects) {
        mObjects = objects;
        fillStatusList();
    }

    public List<GPSDevice> getObjects() {
        return mObjects;
    }

    public void setObjects(List<GPSDevice> objects) {
        mObjects = objects;
        fillStatusList();
    }

    /**
     * Scans mStates in order and returns the device at the first activated position, or null when
     * no row is activated.
     */
    public GPSDevice getActivatedDevice() {
        for (int i = 0; i < mStates.size(); i ++) {
            if (mStates.get(i).isActivated()) {
                return mObjects.get(i);
            }
        }

        return null;
    }

    /**
     * getActivatedDevice serves only as an emptiness check; when some row is active the states are
     * scanned again and every activated device is collected in list order, e.g. states [on, off,
     * on] give devices 0 and 2.
     */
    public List<GPSDevice> getActivatedDevices() {
        List<GPSDevice> ret;
        if (getActivatedDevice() == null) {
            ret = new ArrayList<>(0);
        } else {
            ret = new ArrayList<>();
            for (int i = 0; i < mStates.size(); i ++) {
                if (mStates.get(i).isActivated()) {
                    ret.add(mObjects.get(i));
                }
            }
        }

        return ret;
    }

    /**
     * The size comes from getItemCount, which reads mObjects, so mObjects must be assigned before
     * this runs, as both callers do.
     */
    private void fillStatusList() {
        mStates =  new ArrayList<>(getItemCount());
        for (int i = 0; i < getItemCount(); i ++) {
            mStates.add(new GPSDeviceViewState());
        }
    }

    public void setState(int position, boolean requesting, boolean activated) {
        GPSDeviceViewState state = mStates.get(position);
        state.setActivated(activated);
        state.setRequesting(requesting);
        notifyItemRangeChanged(position, 1, null);
    }

    /**
     * Flips the stored flag rather than setting it, so two calls on the same position restore the
     * original state.
     */
    public void setActivated(int position) {
        GPSDeviceViewState state = mStates.get(position);
        state.setActivated(!state.isActivated());
        notifyItemRangeChanged(position, 1, null);
    }

    /**
     * Sets the flag without notifying the adapter, so the progress view shows the change only when
     * the row is next bound.
     */
    public void setRequesting(int position, boolean requesting) {
        GPSDeviceViewState state = mStates.get(position);
        state.setRequesting(requesting);
    }

    /**
     * Finds the listed device whose id equals item's id and puts item at that same index, so its
     * view state and activation stay with the row; an id not in the list changes nothing. The list
     * must support remove and add.
     */
    public void updateItem(GPSDevice item) {
        GPSDevice temp = null;
        for (GPSDevice object : mObjects) {
            if (object.getId().equals(item.getId())){
                temp = object;
                break;
            }
        }
        if (temp != null) {
            int index = mObjects.indexOf(temp);
            mObjects.remove(index);
            mObjects.add(index, item);
            notifyItemRangeChanged(index, 1, null);
        }
    }

    public boolean isActivated(int position) {
        GPSDeviceViewState state = mStates.get(position);
        return state.isActivated();
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_device_item, parent, false);
        return new DeviceHolder(rootView);
    }

    @Override
    public void onBindViewHolder(DeviceHolder holder, int position) {
        GPSDevice item = getItem(position);
        String displayName = item.getDisplayName();
        int length = displayName.length();
        // Names longer than 8 characters keep their first and last three characters around an
        // ellipsis, e.g. "TrackerAlpha" (12 characters) becomes "Tra...pha".
        if (length > 8) {
            displayName = displayName.substring(0, 3)
                    + "..."
                    + displayName.substring(length - 3, length);
        }
        holder.mDisplayName.setText(displayName);

        boolean activated = mStates.get(position).isActivated();


        if (activated) {
            holder.mActivated.setVisibility(View.VISIBLE);
        } else {
            holder.mActivated.setVisibility(View.GONE);
        }

        boolean requesting = mStates.get(position).isRequesting();
        if (requesting) {
            holder.mProgress.setVisibility(View.VISIBLE);
        } else {
            holder.mProgress.setVisibility(View.GONE);
        }

        HImageLoader.getInstance().displayImageView(item.getSerialNumber(), holder.mHeadPortrait);
    }

    public GPSDevice getItem(int position) {
        return mObjects.get(position);
    }

    /**
     * Linear search that returns the first device with an equal serial number, or null; every
     * listed device needs a non-null serial number, since equals is called on it.
     */
    public GPSDevice getItemBySerialNumber(String serialNumber) {
        for (GPSDevice gpsDevice : mObjects) {
            if (gpsDevice.getSerialNumber().equals(serialNumber))
                return gpsDevice;
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    public static class DeviceHolder extends RecyclerView.ViewHolder {
        private TextView mDisplayName;
        private CircleImageView mHeadPortrait;
        private ImageView mActivated;
        private View mProgress;

        public DeviceHolder(View itemView) {
            super(itemView);

            mDisplayName = (TextView) itemView.findViewById(R.id.device_item_display_name);
            mHeadPortrait = (CircleImageView) itemView.findViewById(R.id.device_item_head_portrait);
            mActivated = (ImageView) itemView.findViewById(R.id.device_item_activated);
            mProgress = itemView.findViewById(R.id.loading_data);
        }
    }

}
