/*
 * Keeps a logged-in TCP session with a push server and turns the alarms and messages it pushes
 * into system notifications, also opening a dialog for fence enter and exit alerts. A work thread
 * runs the login and then blocks in the read loop for the whole session. A util thread checks the
 * connection every 10 seconds and sends a heartbeat every 30 seconds. The two threads share the
 * socket and the volatile flags mConnect, mStartLogin and mStop. onStartCommand and each state
 * check call reLogin, which drops the socket and queues a new login whenever no session is up.
 */
package com.telvario.india.gpstracker.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.ui.NotificationsActivity;
import com.telvario.india.gpstracker.ui.ZoneAlertDialog;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
    public static final String ACTION_MISS_MESSAGE = "miss_message";
    /**
     * Message.what codes dispatched by PushServiceHandler. LOGIN is only sent to the work handler,
     * and the other two only to the util handler.
     */
    private static final int LOGIN = 0X22;
    private static final int CHECK_STATE = 0X23;
    private static final int HEARTBEAT = 0X24;
    private static final int CHECK_STATE_INTERVAL = 1000 * 10;
    private static final int HEARTBEAT_INTERVAL = 1000 * 30;
    private static final String TAG = "PushService";
    /**
     * Default endpoint for doLogin, used when the tracker.push system property is not set.
     */
    private static final String HOST = "203.0.113.10";
    private static final int PORT = 6860;
    /**
     * doLogin blocks this thread for the whole session, so the periodic check and heartbeat run on
     * mUtilHandler's own thread to keep firing meanwhile.
     */
    private PushServiceHandler mWorkHandler;
    private PushServiceHandler mUtilHandler;
    /**
     * Shared across threads: doLogin opens and reads it on the work thread, while sendHeartbeat
     * writes to it and releaseClient closes it from other threads.
     */
    private Socket mClient;
    private NotificationManager mNM;
    /**
     * Set only by onDestroy; it ends the read loop in handlerMessage.
     */
    private volatile boolean mStop;
    /**
     * True from the start of doLogin until the session ends or reLogin gives up on it.
     */
    private volatile boolean mStartLogin;
    /**
     * True only after the server's reply matched the user id, and cleared again when the session
     * ends.
     */
    private volatile boolean mConnect;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        reLogin();
        // START_STICKY asks the system to restart the service after it is killed, which calls
        // onStartCommand and so reLogin again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread workThread = new HandlerThread("workThread");
        workThread.start();
        HandlerThread utilThread = new HandlerThread("utilThread");
        utilThread.start();
        mWorkHandler = new PushServiceHandler(this, workThread.getLooper());
        mUtilHandler = new PushServiceHandler(this, utilThread.getLooper());
        // Schedules only the first check and heartbeat; each of them posts its own next run.
        mUtilHandler.sendEmptyMessageDelayed(CHECK_STATE, CHECK_STATE_INTERVAL);
        mUtilHandler.sendEmptyMessageDelayed(HEARTBEAT, HEARTBEAT_INTERVAL);
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void checkState() {
        // Re-posts first, so the 10-second cycle continues for as long as the service lives.
        mUtilHandler.sendEmptyMessageDelayed(CHECK_STATE, CHECK_STATE_INTERVAL);
        reLogin();
    }

    /**
     * Does nothing while connected. Example: a login starts at t; the check at t+10 finds
     * mStartLogin set, clears it and returns; if still not connected at t+20, the socket is
     * released and a new LOGIN is queued. Closing the socket makes a read blocked on the work
     * thread throw, so doLogin returns and the queued LOGIN runs next.
     */
    private void reLogin() {
        if (!mConnect) {
            // A login under way gets one check's time before it is given up
            if (mStartLogin) {
                mStartLogin = false;
                return;
            }
            releaseClient();
            mWorkHandler.sendEmptyMessage(LOGIN);
        }
    }


    private void sendHeartbeat() {
        // Re-posts first, so heartbeats stay 30 seconds apart whatever happens below.
        mUtilHandler.sendEmptyMessageDelayed(HEARTBEAT, HEARTBEAT_INTERVAL);
        if (mConnect) {
            try {
                Log.d(TAG, "sendHeartbeat");
                StringBuilder heartbeat = new StringBuilder();
                // The frame is "10002" followed by the user id as decimal text, with no separator;
                // for user 57 it is "1000257". A failed write is only logged and leaves mConnect
                // unchanged.
                heartbeat.append("10002").append(DataUtil.getUser().getUserId());
                Log.d(TAG, heartbeat.toString());
                mClient.getOutputStream().write(heartbeat.toString().getBytes());
            } catch (IOException e) {
                Log.d(TAG, "sendHeartbeat failure");
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the work thread. It connects, sends the login frame, and treats the session as open
     * only when the reply, read as UTF-8 and trimmed, equals the user's id in decimal, e.g. a
     * reply of "57\n" for user 57. It then stays in handlerMessage until the stream ends or the
     * service stops. Any exception, including a tracker.push value without a colon or with a
     * non-numeric port, is caught and clears both flags.
     */
    private void doLogin() {

        try {
            Log.d(TAG, "do login");
            mStartLogin = true;
            // tracker.push (host:port) points the socket at another push server
            String[] push = System.getProperty("tracker.push", HOST + ":" + PORT).split(":");
            // A value of "host:port" splits into the host at index 0 and the port at index 1.
            int port = Integer.parseInt(push[1]);
            Log.d(TAG, "use port " + port);
            mClient = new Socket(push[0], port);
            OutputStream output = mClient.getOutputStream();
            output.write(getUserInfo().getBytes());
            InputStream reader = mClient.getInputStream();
            // One read of up to 64 bytes. Unused bytes stay zero, and trim removes them because it
            // strips every char up to a space.
            byte[] auth = new byte[64];
            reader.read(auth, 0, auth.length);
            int userId = DataUtil.getUser().getUserId();
            if (Integer.toString(userId).equals(new String(auth, "utf-8").trim())) {
                Log.d(TAG, "login success,to handler message");
                mConnect = true;
                handlerMessage(reader);
            } else {
                Log.d(TAG, "login failure");
            }
            // Clearing both flags after the session ends, or after a failed login, lets the next
            // checkState release the socket and log in again.
            mStartLogin = false;
            mConnect = false;
        } catch (Exception ignored) {
            mConnect = false;
            mStartLogin = false;
        }
    }

    /**
     * Reads up to 1024 bytes per pass and stops on end of stream (-1) or when mStop is set. An
     * IOException goes up to doLogin's catch, which ends the session.
     */
    private void handlerMessage(InputStream reader) throws IOException {
        while (!mStop) {
            byte[] message = new byte[1024];
            if (!mClient.isInputShutdown()) {
                if (reader.read(message, 0, message.length) < 0) {
                    break;
                }
            }
            // A fresh zeroed buffer each pass; trim drops the zero bytes after the data.
            String messageString = new String(message, "utf-8").trim();

            Log.d(TAG, messageString);
            // Pushed alarms and messages arrive as "20007" followed by a JSON object; one read may hold several
            for (String push : messageString.split("(?=20007\\{)")) {
                if (push.startsWith("20007")) {
                    notification(push.substring(5));
                }
            }
        }
        Log.d(TAG, "exit handler message");
    }

    /**
     * Unparseable text is ignored. A TypeId of GPSCallMessage becomes a message notification. A
     * TypeId that getAlarmById knows becomes an alarm notification, preceded by the dialog for
     * fence enter and exit. Any other TypeId, including the empty string optString gives when the
     * key is absent, is dropped.
     */
    private void notification(String messageString) {
        JSONObject object = JSONUtil.string2JSONObject(messageString);
        if (object != null) {
            String typeId = object.optString("TypeId");
            if (typeId.equals("GPSCallMessage")) {
                pushMessageNotification(object);
            } else {
                String alarmString = getAlarmById(typeId);
                if (alarmString != null) {
                    if ("GPSOutFences".equals(typeId) || "GPSInFences".equals(typeId)) {
                        popupZoneAlert(object, alarmString);
                    }
                    pushAlarmNotification(object, alarmString);
                }
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. Time arrives
     * in seconds and is passed on in milliseconds; 90 becomes 90000.
     */
    private void popupZoneAlert(JSONObject object, String alarmString) {
        Intent zoneAlert = new Intent(this, ZoneAlertDialog.class);
        zoneAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        zoneAlert.putExtra("extra_time", object.optLong("Time") * 1000);
        zoneAlert.putExtra("extra_message", object.optString("Message"));
        zoneAlert.putExtra("extra_serialnumber", object.optString("SerialNumber"));
        zoneAlert.putExtra("extra_type", alarmString);
        startActivity(zoneAlert);
    }

    /**
     * Maps a pushed TypeId to its alarm label. Null means the type is not an alarm, which makes
     * notification discard the message. GPSMovingAlarmUpload and MoveTriggerAlarm share the label
     * Motion Alert.
     */
    public static String getAlarmById(String typeId) {
        String alarmTypeString;
        switch (typeId) {
            case "GPSInFences":
                alarmTypeString = "Enter Fence Alert";
                break;
            case "GPSOutFences":
                alarmTypeString = "Exit Fence Alert";
                break;
            case "GPSMovingAlarmUpload":
                alarmTypeString = "Motion Alert";
                break;
            case "GPSLowPowerAlarmUpload":
                alarmTypeString = "Low Battery Alert";
                break;
            case "GPSBreakPowerAlarmUpload":
                alarmTypeString = "Power Cut Alert";
                break;
            case "GPSKeepAlarmAlarmUpload":
                alarmTypeString = "Continuous Alert";
                break;
            case "DownAlarmUpload":
                alarmTypeString = "Drop Alert";
                break;
            case "GPSSpeedAlarm":
                alarmTypeString = "Over Speed Alert";
                break;
            case "GPSFenceAlarm":
                alarmTypeString = "GeoFence Alert";
                break;
            case "Drop":
                alarmTypeString = "Drop alert with GPS location";
                break;
            case "PointSOS":
                alarmTypeString = "SOS Alert";
                break;
            case "PointAdsorption":
                alarmTypeString = "Open Alert";
                break;

            case "StorageBatteryLowPower":
                alarmTypeString = "Low Voltage Alert";
                break;
            case "StorageBatteryBad":
                alarmTypeString = "Bad Battery Alert";
                break;
            case "StorageBatteryStart":
                alarmTypeString = "Ignition On ";
                break;
            case "StorageBatteryAlarm":
                alarmTypeString = "Fuel Cut Alert";
                break;
            case "MoveTriggerAlarm":
                alarmTypeString = "Motion Alert";
                break;
            case "LightTriggerAlarm":
                alarmTypeString = "Environment Sensor Alert";
                break;
            default:
                alarmTypeString = null;
        }
        return alarmTypeString;
    }

    /**
     * A fixed notification id means each new alarm replaces the previous alarm notification
     * instead of stacking. The same id serves as the PendingIntent request code, and with
     * FLAG_UPDATE_CURRENT the intent carries the latest alarm's device, built from the serial
     * number alone.
     */
    private void pushAlarmNotification(JSONObject object, String alarmTypeString) {
        long time = object.optLong("Time");
        String serialNumber = object.optString("SerialNumber");
        GPSDevice device = new GPSDevice();
        device.setSerialNumber(serialNumber);
        mNM.notify(R.id.push_service_alarm,
                new android.support.v7.app.NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.logo))
                        .setTicker("Device Alarm")
                        .setSmallIcon(R.mipmap.logo)
                        .setContentTitle("Device Alarm")
                        .setContentText(String.format("Type: %s", alarmTypeString))
                        .setStyle(new NotificationCompat.InboxStyle().setBigContentTitle("Device Alarm")
                                .addLine(String.format("Date: %s", getFormatDate(time)))
                                .addLine(String.format("SerialNumber: %s", serialNumber))
                                .addLine(String.format("Alarm Type: %s", alarmTypeString)))
                        .setContentIntent(PendingIntent.getActivity(this, R.id.push_service_alarm, new Intent(getApplicationContext(), NotificationsActivity.class).putExtra("activated_device", device), PendingIntent.FLAG_UPDATE_CURRENT))
                        .build());
    }

    /**
     * Takes seconds, not milliseconds, and formats them in the default locale and time zone.
     */
    private String getFormatDate(long seconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(seconds * 1000));
    }

    private void pushMessageNotification(JSONObject object) {
        String message = object.optString("Message");
        String serialNumber = object.optString("SerialNumber");
        // A serial line is added only when the text lacks "Serial". Message "Hello" from serial A1
        // becomes "SerialNumber: A1\nHello". Its notification id is separate from alarms, so a
        // message replaces only the previous message.
        if (!message.contains("Serial")) {
            message = TextUtils.concat("SerialNumber: ", serialNumber, "\n", message).toString();
        }
        GPSDevice device = new GPSDevice();
        device.setSerialNumber(serialNumber);
        mNM.notify(R.id.push_service_message,
                new android.support.v7.app.NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.logo))
                        .setTicker("New Message")
                        .setSmallIcon(R.mipmap.logo)
                        .setContentTitle("New Message")
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .setBigContentTitle("New Message")
                                .bigText(message))
                        .setContentIntent(PendingIntent.getActivity(this, R.id.push_service_message, new Intent(getApplicationContext(), NotificationsActivity.class).putExtra("activated_device", device), PendingIntent.FLAG_UPDATE_CURRENT))
                        .build());
    }

    /**
     * The login frame is "10001" followed by a JSON object with Id 0, Pwd, User and ClientType
     * taken from the stored user.
     */
    private String getUserInfo() throws JSONException {
        JSONObject json = new JSONObject();
        User user = DataUtil.getUser();
        json.put("Id", 0);
        json.put("Pwd", user.getPassword());
        json.put("User", user.getUserName());
        json.put("ClientType", user.getClientType());
        return "10001".concat(json.toString());
    }

    /**
     * Does nothing when there is no socket. Otherwise it shuts both directions, closes the socket
     * and nulls the reference, logging any exception.
     */
    private void releaseClient() {
        try {
            if (mClient != null) {
                mClient.shutdownOutput();
                mClient.shutdownInput();
                mClient.close();
                mClient = null;
            }
        } catch (Exception e) {
            Log.d(TAG, "release client exception");
            e.printStackTrace();
        }
    }

    /**
     * Sets mStop first so the read loop exits, and closes the socket to unblock a pending read. It
     * then drops queued login, check and heartbeat messages so nothing reschedules, quits both
     * loopers to end their threads, and clears every notification this service posted.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "service destroy");
        mStop = true;
        mStartLogin = false;
        mConnect = false;
        releaseClient();
        mUtilHandler.removeCallbacksAndMessages(null);
        mWorkHandler.removeCallbacksAndMessages(null);
        mUtilHandler.getLooper().quit();
        mWorkHandler.getLooper().quit();
        mNM.cancelAll();
    }

    /**
     * Serves both threads; which thread runs a message depends only on the handler it was sent to.
     * The service is held through a weak reference so a queued message does not keep it reachable.
     */
    private static final class PushServiceHandler extends Handler {
        WeakReference<PushService> mPushServiceWeakReference;

        public PushServiceHandler(PushService service, Looper looper) {
            super(looper);
            mPushServiceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN:
                    mPushServiceWeakReference.get().doLogin();
                    break;
                case CHECK_STATE:
                    mPushServiceWeakReference.get().checkState();
                    break;
                case HEARTBEAT:
                    mPushServiceWeakReference.get().sendHeartbeat();
                    break;
            }
        }
    }
}
