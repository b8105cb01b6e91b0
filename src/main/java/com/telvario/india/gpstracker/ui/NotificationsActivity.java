/*
 * Lists the notification history of the device passed in the intent. onCreate reads the device and
 * builds an adapter that draws its own rows. queryNotifications then posts the serial number
 * through TokenRequest. The reply's items are added in reverse, so the newest row comes first, and
 * only after that is the empty view attached.
 */
package com.telvario.india.gpstracker.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.service.PushService;
import com.telvario.india.gpstracker.utils.TokenRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The past alarms and messages of the device passed in "activated_device", newest first.
 */
public class NotificationsActivity extends BaseActivity {

    private GPSDevice mCurrentDevice;
    private ListView mListView;
    private ArrayAdapter<JSONObject> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setupToolbar();
        setTitle(R.string.notifications_title);
        // The serial number from this extra is both the subtitle and the only request parameter,
        // so the extra has to be present before anything below runs.
        mCurrentDevice = (GPSDevice) getIntent().getSerializableExtra("activated_device");
        getSupportActionBar().setSubtitle(mCurrentDevice.getSerialNumber());
        mListView = (ListView) findViewById(R.id.notification_list_view);
        // Resource 0 is never used, because getView inflates view_notification_item itself; a
        // recycled convertView is reused as is, and only its three texts are reset.
        mAdapter = new ArrayAdapter<JSONObject>(this, 0) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.view_notification_item, parent, false);
                }
                // Each row reads TypeId, Time and Message. Time is in seconds, so a Time of 90 is
                // formatted from 90 × 1000 = 90000 ms, and a missing Time reads 0.
                JSONObject item = getItem(position);
                String typeId = item.optString("TypeId");
                // the names PushService gives; a type it doesn't know shows as the server names it
                String typeName = "GPSCallMessage".equals(typeId) ? "New Message" : PushService.getAlarmById(typeId);
                ((TextView) convertView.findViewById(R.id.notification_type)).setText(typeName == null ? typeId : typeName);
                ((TextView) convertView.findViewById(R.id.notification_date)).setText(new SimpleDateFormat(
                        "yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(item.optLong("Time") * 1000L)));
                ((TextView) convertView.findViewById(R.id.notification_message)).setText(item.optString("Message"));
                return convertView;
            }
        };
        // The adapter is attached before the request is sent, so items appended in onResult show
        // at once.
        mListView.setAdapter(mAdapter);
        queryNotifications();
    }

    /**
     * Alarm/GetAlarmsBySn, answered oldest first.
     */
    private void queryNotifications() {
        Map<String, Object> params = new HashMap<>();
        params.put("SerialNumber", mCurrentDevice.getSerialNumber());
        new TokenRequest(this, "https://api.tracker.example/WebApi/Alarm/GetAlarmsBySn", params) {
            @Override
            protected void onResult(JSONArray result) {
                // Walking from the last index down to 0 reverses the server's order: a reply of
                // [a, b, c] is added as c, b, a, so the newest sits at position 0. Per
                // TokenRequest, onResult runs on the main thread, where the adapter and list are
                // changed.
                for (int i = result.length() - 1; i >= 0; i--) {
                    mAdapter.add(result.optJSONObject(i));
                }
                // Set only now, so "No notifications" doesn't show while loading.
                mListView.setEmptyView(findViewById(R.id.notification_empty_view));
            }
        }.send();
    }
}
