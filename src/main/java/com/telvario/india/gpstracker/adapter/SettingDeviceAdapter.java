/*
 * Lists GPS devices on a settings screen, showing each device's display name and avatar in a
 * shared setting-item layout. Clicks on the layout's edit button and on its root view go to the
 * OnItemClickListener given to the constructor, with the row's adapter position. updateItem swaps
 * a device in place by id and redraws only that row.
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
import com.telvario.india.gpstracker.utils.HImageLoader;

import java.util.List;

public class SettingDeviceAdapter extends RecyclerView.Adapter<SettingDeviceAdapter.SettingDeviceViewHolder> {

    private List<GPSDevice> mObjects;

    private OnItemClickListener mOnItemClick;

    public SettingDeviceAdapter(
            List<GPSDevice> objects,
            OnItemClickListener onItemClickListener) {
        mObjects = objects;
        mOnItemClick = onItemClickListener;
    }

    /**
     * Replaces the list without notifying the adapter, so the caller must trigger a notify for the
     * RecyclerView to show the new devices.
     */
    public void setSource(List<GPSDevice> devices) {
        mObjects = devices;
    }

    @Override
    public SettingDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.include_setting_item_view, parent, false);
        return new SettingDeviceViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(SettingDeviceViewHolder holder, int position) {
        GPSDevice item = getItem(position);
        holder.mDisplayName.setText(getItem(position).getDisplayName());
        HImageLoader.getInstance().displayImageView(item.getSerialNumber(), holder.mHeadPortrait);
    }

    /**
     * The first device with an id equal to device's id is replaced at the same index and only that
     * row is rebound; an id not in the list is ignored.
     */
    public void updateItem(GPSDevice device) {
        GPSDevice temp = null;
        for (GPSDevice object : mObjects) {
            if (object.getId().equals(device.getId())){
                temp = object;
                break;
            }
        }
        if (temp != null) {
            int index = mObjects.indexOf(temp);
            mObjects.remove(index);
            mObjects.add(index, device);
            notifyItemRangeChanged(index, 1, null);
        }
    }

    public GPSDevice getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    /**
     * Declared as an inner class so that onClick can reach the adapter's listener field.
     */
    public class SettingDeviceViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
        private TextView mDisplayName;
        private ImageView mHeadPortrait;

        public SettingDeviceViewHolder(View itemView) {
            super(itemView);

            // setPadding takes pixels, so this is 10 px at the top and bottom on every screen
            // density; the layout's number field is hidden because this list shows no number.
            int padding = 10;
            itemView.findViewById(R.id.setting_root_view).setPadding(0, padding, 0, padding);
            itemView.findViewById(R.id.master_control_number).setVisibility(View.GONE);
            mDisplayName = (TextView) itemView.findViewById(R.id.master_control_display_name);
            mHeadPortrait = (ImageView) itemView.findViewById(R.id.setting_head_portrait);

            itemView.findViewById(R.id.setting_master_control_edit_btn).setOnClickListener(this);
            itemView.findViewById(R.id.setting_root_view).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) before a layout pass or
            // while the item is being removed, and that value is passed on unchanged.
            int position = getAdapterPosition();
            // The edit button goes to onEditButtonClick; the only other view registered here, the
            // root view, goes to onItemClick.
            if (v.getId() == R.id.setting_master_control_edit_btn) {
                mOnItemClick.onEditButtonClick(position);
            } else {
                mOnItemClick.onItemClick(position);
            }
        }
    }

    public interface OnItemClickListener {
        void onEditButtonClick(int position);
        void onItemClick(int position);
    }
}
