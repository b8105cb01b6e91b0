/*
 * Shows one zone alarm from intent extras: the type text, the device, the time and the message,
 * with an OK button that just closes the screen. The device line is built by getDeviceText from
 * the stored devices.
 */
package com.telvario.india.gpstracker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.dao.GPSDeviceDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A dialog-themed screen PushService opens for a zone (fence) alarm: its type, the device, the
 * time and the message.
 */
public class ZoneAlertDialog extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_alert_dialog);
        Intent intent = getIntent();
        String serialNumber = intent.getStringExtra("extra_serialnumber");

        ((TextView) findViewById(R.id.zone_alert_type)).setText(intent.getStringExtra("extra_type"));
        ((TextView) findViewById(R.id.zone_alert_device)).setText(getDeviceText(serialNumber));
        // extra_time is used as milliseconds as is; a missing extra reads 0, which still formats
        // as a time rather than failing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        ((TextView) findViewById(R.id.zone_alert_time))
                .setText(format.format(new Date(intent.getLongExtra("extra_time", 0L))));
        ((TextView) findViewById(R.id.zone_alert_message)).setText(intent.getStringExtra("extra_message"));

        findViewById(R.id.btn_zone_alert_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The serial number, with the display name of a stored device that has it.
     */
    private String getDeviceText(String serialNumber) {
        // A null or empty serial gives an empty device line and skips the database query.
        if (TextUtils.isEmpty(serialNumber)) {
            return "";
        }
        // Several stored rows may share the serial, so all matches are listed.
        List<GPSDevice> devices = AppApplication.getNewSession().getGPSDeviceDao().queryBuilder()
                .where(GPSDeviceDao.Properties.SerialNumber.eq(serialNumber))
                .list();
        // The first match with a non-empty display name wins and is shown as name plus serial
        // through screens_device_name_serial; if none has a name, the bare serial is returned.
        for (GPSDevice device : devices) {
            if (!TextUtils.isEmpty(device.getDisplayName())) {
                return getString(R.string.screens_device_name_serial, device.getDisplayName(), serialNumber);
            }
        }
        return serialNumber;
    }
}
