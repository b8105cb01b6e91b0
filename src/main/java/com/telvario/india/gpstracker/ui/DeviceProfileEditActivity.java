/*
 * Edits a tracker device's name, country code, phone number and profile picture. Picking a picture
 * opens the Crop library's picker, the chosen image is cropped square into a file named by the
 * device's serial number, and the cropped result is shown at once. Save writes the fields through
 * the local device DAO and replaces the cached avatar bitmap when a crop succeeded. It also stores
 * a JSON built from the device id in shared preferences and finishes with RESULT_OK.
 */
package com.telvario.india.gpstracker.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.ui.widget.ValidationEditText;
import com.telvario.india.gpstracker.utils.FileUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;
import com.telvario.india.gpstracker.utils.ViewUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;

import org.json.JSONObject;

public class DeviceProfileEditActivity extends BaseActivity implements View.OnClickListener {

    //<editor-fold desc="Defined">
    private static final String TAG = "DeviceProfileEdit";
    //</editor-fold>

    //<editor-fold desc="Views">
    private ImageView mHeadPortrait;
    private ValidationEditText mDeviceName;
    private ValidationEditText mCountryCode;
    private ValidationEditText mPhoneNumber;
    //</editor-fold>

    //<editor-fold desc="Variables">
    private GPSDevice mCurrentDevice;
    /**
     * Set only after a successful crop; it tells saveChange to reload the avatar from the crop
     * file.
     */
    private boolean mModifiedImage;
    private File mTempFile;
    //</editor-fold>

    //<editor-fold desc="Overrides">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_profile_edit);
        setupToolbar();
        setupView();
        setupData();
    }


    //</editor-fold>

    //<editor-fold desc="Initial">
    private void setupData() {
        mCurrentDevice = (GPSDevice) getIntent().getSerializableExtra("gps_device");
        mDeviceName.setText(mCurrentDevice.getDisplayName());
        mCountryCode.setText(mCurrentDevice.getCountryCode());
        mPhoneNumber.setText(mCurrentDevice.getPhoneNumber());
        HImageLoader.getInstance().displayImageView(mCurrentDevice.getSerialNumber(), mHeadPortrait);
    }

    private void setupView() {
        findViewById(R.id.change_profile_picture_btn).setOnClickListener(this);
        findViewById(R.id.edit_device_profile_save).setOnClickListener(this);
        findViewById(R.id.head_portrait).setOnClickListener(this);
        mHeadPortrait = (ImageView) findViewById(R.id.head_portrait);
        mDeviceName = (ValidationEditText) findViewById(R.id.new_device_name);
        mCountryCode = (ValidationEditText) findViewById(R.id.device_country_code);
        mPhoneNumber = (ValidationEditText) findViewById(R.id.device_phone_number);

    }
    //</editor-fold>

    //<editor-fold desc="Implements Methods">
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_portrait:
            case R.id.change_profile_picture_btn:
                // The keyboard is hidden before the picker opens over this screen.
                ViewUtil.hideKeyboardIfShown(getWindow().getDecorView(),this);
                Crop.pickImage(this);
                break;
            case R.id.edit_device_profile_save:
                saveChange();
                break;
        }
    }

    //</editor-fold>

    //<editor-fold desc="Override">
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The flow is REQUEST_PICK, then pickImage starts a crop into mTempFile, then
            // REQUEST_CROP. On a failed crop the temp file is deleted; it is null when the crop
            // went into an earlier saved picture. The reference is cleared only if the delete
            // succeeds.
            case Crop.REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    // Set before the image is shown so that a later save reads the new file.
                    mModifiedImage = true;
                    handlerCropImage(data);
                } else {
                    if (mTempFile != null) {
                        if (mTempFile.delete()) {
                            mTempFile = null;
                        }
                    }
                }
                break;
            case Crop.REQUEST_PICK:
                if (resultCode == RESULT_OK) {
                    pickImage(data);
                }
                break;
        }
    }

    //</editor-fold>

    //<editor-fold desc="Methods">
    private void handlerCropImage(Intent data) {
        // The view shows the crop output URI directly; the shared bitmap cache is updated only on
        // save.
        mHeadPortrait.setImageURI(Crop.getOutput(data));
    }

    private void pickImage(Intent data) {
        // The path depends only on the serial number, and saveImage rebuilds the same path to read
        // the cropped result.
        mTempFile = FileUtil.makeImageBySerialNumber(this,mCurrentDevice.getSerialNumber());
        Uri destination = Uri.fromFile(mTempFile);
        // An earlier saved picture is kept when this crop fails.
        if (mTempFile.exists()) {
            mTempFile = null;
        }
        // The source is the URI the picker returned; asSquare fixes the crop area at 1:1.
        Crop.of(data.getData(), destination)
                .asSquare()
                .start(this);
    }

    private void saveChange() {
        if (mModifiedImage) {
            saveImage();
        }

        // An empty name keeps the current display name, while country code and phone number are
        // saved even when empty.
        if (!mDeviceName.isEmpty()) {
            mCurrentDevice.setDisplayName(mDeviceName.getValue());
        }

        mCurrentDevice.setCountryCode(mCountryCode.getValue());
        mCurrentDevice.setPhoneNumber(mPhoneNumber.getValue());

        AppApplication.getNewSession().getGPSDeviceDao().update(mCurrentDevice);

        JSONObject editDeviceProfile = JSONUtil.generateJSON(mCurrentDevice.getId());

        SharedPreferencesUtils.getInstance().putString(SharedPreferencesUtils.KEY_EDIT_DEVICE_PROFILE, editDeviceProfile.toString());

        // The result is set only after the database and preferences writes, just before the
        // activity closes.
        setResult(RESULT_OK);

        finish();
    }

    private void saveImage() {
        String key = mCurrentDevice.getSerialNumber();
        // Decodes the crop file from disk, then removes the old entry before adding, so the cache
        // holds the new bitmap under the serial-number key.
        Bitmap custom = BitmapFactory.decodeFile(FileUtil.makeImageBySerialNumber(this, mCurrentDevice.getSerialNumber()).getPath());
        HImageLoader.getInstance().removeBitmap(key);
        HImageLoader.getInstance().addBitmap(key, custom);
    }

    //</editor-fold>

}
