/*
 * Settings screen that shows the signed-in user's name and master control number along with their
 * GPS devices. Opening a device for editing records its id in mId and starts the edit screen for a
 * result. When RESULT_OK comes back, that device is reloaded from a new DAO session and its row in
 * the adapter is replaced. mId is saved and restored across recreation so the reload still finds
 * the right record.
 */
package com.telvario.india.gpstracker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.adapter.SettingDeviceAdapter;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.utils.DataUtil;

import de.hdodenhof.circleimageview.CircleImageView;

public class SettingActivity extends BaseActivity implements View.OnClickListener,
        SettingDeviceAdapter.OnItemClickListener {

    private static final String TAG = "SettingActivity";

    private static final int REQUEST_EDIT = 22;

    private TextView mDisplayName;

    private CircleImageView mHeadPortrait;

    private SettingDeviceAdapter mAdapter;

    /**
     * Id of the device whose edit screen is open; -1 means no edit is pending.
     */
    private long mId = -1L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Restored before setupData so that a result arriving after recreation uses the saved id.
        if (savedInstanceState != null) {
            mId = savedInstanceState.getLong("id", -1L);
        }
        // setupView must run first, because setupData writes into mDisplayName and mHeadPortrait.
        setupView();
        setupData();
    }

    /** 构建数据体*/
    private void setupData() {
        TextView masterControlNumber = (TextView) findViewById(R.id.master_control_number);
        User user = DataUtil.getUser();
        // Reloads the user by id through a new session, so the name and device list come from the
        // database record.
        user = AppApplication.getNewSession().getUserDao().load(user.getId());
        // An empty or null display name falls back to the fixed label.
        if (TextUtils.isEmpty(user.getDisplayName())) {
            mDisplayName.setText("Master Control Number");
        } else {
            mDisplayName.setText(user.getDisplayName());
        }
        mHeadPortrait.setImageResource(R.mipmap.ic_empty_head_portrait);
        masterControlNumber.setText(user.getUserName());
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.device_list_view);
        mAdapter = new SettingDeviceAdapter(user.getGPSDeviceList(), this);
        recyclerView.setAdapter(mAdapter);
    }

    /** 构建基础界面*/
    private void setupView() {
        setupToolbar();
        mHeadPortrait = (CircleImageView) findViewById(R.id.setting_head_portrait);
        mDisplayName = (TextView) findViewById(R.id.master_control_display_name);
        findViewById(R.id.setting_master_control_edit_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // kept for the edit's result when the screen is recreated meanwhile
        outState.putLong("id", mId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            // Reads the edited device from the database by its remembered id and replaces its
            // adapter row; mId then returns to -1.
            GPSDevice device = AppApplication.getNewSession().getGPSDeviceDao().load(mId);
            mAdapter.updateItem(device);
            mId = -1L;
        }
    }

    @Override
    public void onEditButtonClick(int position) {
        GPSDevice device = mAdapter.getItem(position);
        Intent intent = new Intent(this, DeviceProfileEditActivity.class);
        intent.putExtra("gps_device", device);
        startActivityForResult(intent, REQUEST_EDIT);
        // The id is stored only here and is used when onActivityResult receives REQUEST_EDIT.
        mId = device.getId();
    }

    @Override
    public void onItemClick(int position) {
        // Opens the read-only profile with no result expected, so mId is left unchanged.
        Intent intent = new Intent(this, DeviceProfileActivity.class);
        intent.putExtra("gps_device", mAdapter.getItem(position));
        startActivity(intent);
    }
}
