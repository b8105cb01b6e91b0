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
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.interfaces.OnTokenUpdateDone;
import com.telvario.india.gpstracker.service.PushService;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.OkUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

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
        mCurrentDevice = (GPSDevice) getIntent().getSerializableExtra("activated_device");
        getSupportActionBar().setSubtitle(mCurrentDevice.getSerialNumber());
        mListView = (ListView) findViewById(R.id.notification_list_view);
        mAdapter = new ArrayAdapter<JSONObject>(this, 0) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.view_notification_item, parent, false);
                }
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
        mListView.setAdapter(mAdapter);
        queryNotifications(false);
    }

    /**
     * Alarm/GetAlarmsBySn, answered oldest first.
     *
     * @param tokenRenewed true when the token was already renewed for this query
     */
    private void queryNotifications(final boolean tokenRenewed) {
        Map<String, Object> params = DataUtil.getRequestParamsMap();
        params.put("SerialNumber", mCurrentDevice.getSerialNumber());
        OkUtil.postEnqueue("https://api.tracker.example/WebApi/Alarm/GetAlarmsBySn", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showToastShort(getString(R.string.request_time_out));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                DataUtil.checkToken(JSONUtil.string2JSONArray(response.body().string()), new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray result) {
                        for (int i = result.length() - 1; i >= 0; i--) {
                            mAdapter.add(result.optJSONObject(i));
                        }
                        // Set only now, so "No notifications" doesn't show while loading.
                        mListView.setEmptyView(findViewById(R.id.notification_empty_view));
                    }

                    @Override
                    public void onTokenInvalidation() {
                        if (tokenRenewed) {
                            showToastShort(getString(R.string.validation_token_failure));
                            return;
                        }
                        DataUtil.updateToken(new OnTokenUpdateDone() {
                            @Override
                            public void onUpdateTokenSuccess(String token) {
                                queryNotifications(true);
                            }
                        });
                    }
                });
            }
        });
    }
}
