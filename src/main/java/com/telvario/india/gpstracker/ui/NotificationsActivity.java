package com.telvario.india.gpstracker.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.telvario.india.gpstracker.utils.Utils;
import com.telvario.india.gpstracker.utils.ViewUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The past alarms and messages of the device passed in "activated_device", newest first.
 */
public class NotificationsActivity extends BaseActivity {

    private static final String TAG = "NotificationsActivity";

    private static final String URL = "https://api.tracker.example/WebApi/Alarm/GetAlarmsBySn";

    private GPSDevice mCurrentDevice;
    private ListView mListView;
    private View mEmptyView;
    private NotificationAdapter mAdapter;
    private SweetAlertDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setupToolbar();
        mCurrentDevice = (GPSDevice) getIntent().getSerializableExtra("activated_device");
        setTitle(R.string.notifications_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(mCurrentDevice.getSerialNumber());
        }
        mListView = (ListView) findViewById(R.id.notification_list_view);
        mEmptyView = findViewById(R.id.notification_empty_view);
        mAdapter = new NotificationAdapter(this);
        mListView.setAdapter(mAdapter);

        mLoadingDialog = ViewUtil.createDialog(this, SweetAlertDialog.PROGRESS_TYPE,
                getString(R.string.screens_loading), true);
        queryNotifications(false);
    }

    /**
     * @param tokenRenewed true when the token was already renewed once for this query; a second
     *                     LogOut answer then ends it.
     */
    private void queryNotifications(final boolean tokenRenewed) {
        Map<String, Object> params = DataUtil.getRequestParamsMap();
        params.put("SerialNumber", mCurrentDevice.getSerialNumber());
        OkUtil.postEnqueue(URL, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Utils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        showToastShort(getString(R.string.request_time_out));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Log.d(TAG, body);
                JSONArray array = JSONUtil.string2JSONArray(body);
                if (array == null) {
                    onFailure(call, new IOException("unexpected reply"));
                    return;
                }
                DataUtil.checkToken(array, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray result) {
                        dismissLoadingDialog();
                        showNotifications(parseNotifications(result));
                    }

                    @Override
                    public void onTokenInvalidation() {
                        if (tokenRenewed) {
                            dismissLoadingDialog();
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

    private void showNotifications(List<NotificationItem> items) {
        mAdapter.clear();
        mAdapter.addAll(items);
        // Set only now, so "No notifications" doesn't show while loading.
        mListView.setEmptyView(mEmptyView);
    }

    /**
     * Reads the server's alarms; sorted newest first.
     */
    private static List<NotificationItem> parseNotifications(JSONArray array) {
        List<NotificationItem> ret = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            String typeId = object.optString("TypeId");
            String typeName;
            if ("GPSCallMessage".equals(typeId)) {
                typeName = "New Message";
            } else {
                typeName = PushService.getAlarmById(typeId);
                if (typeName == null) {
                    // A type PushService doesn't know is shown as the server names it.
                    typeName = typeId;
                }
            }
            ret.add(new NotificationItem(typeName, object.optLong("Time"), object.optString("Message")));
        }
        Collections.sort(ret, new Comparator<NotificationItem>() {
            @Override
            public int compare(NotificationItem lhs, NotificationItem rhs) {
                return lhs.time < rhs.time ? 1 : (lhs.time == rhs.time ? 0 : -1);
            }
        });
        return ret;
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        super.onDestroy();
    }

    /**
     * One alarm or message; time in epoch seconds.
     */
    private static final class NotificationItem {
        private final String typeName;
        private final long time;
        private final String message;

        NotificationItem(String typeName, long time, String message) {
            this.typeName = typeName;
            this.time = time;
            this.message = message;
        }
    }

    private static final class NotificationAdapter extends ArrayAdapter<NotificationItem> {

        private final SimpleDateFormat mFormat =
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

        NotificationAdapter(Context context) {
            // Resource id 0: getView inflates its own layout.
            super(context, 0);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_notification_item, parent, false);
            }
            NotificationItem item = getItem(position);
            ((TextView) convertView.findViewById(R.id.notification_type)).setText(item.typeName);
            ((TextView) convertView.findViewById(R.id.notification_date))
                    .setText(mFormat.format(new Date(item.time * 1000L)));
            ((TextView) convertView.findViewById(R.id.notification_message)).setText(item.message);
            return convertView;
        }
    }
}
