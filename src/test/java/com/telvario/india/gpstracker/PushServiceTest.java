/*
 * Drives PushService under Robolectric against mServer: each test logs in, starts the service with
 * the intent the logged-in MainActivity started, and waits until the service's private mConnect
 * field reads true. Events are queued on mServer with push(). The tests then poll the shadow
 * NotificationManager, the started activities or the notifications' pending intents for what the
 * service produced. The service's private fields mUtilHandler, mConnect and mClient are read by
 * reflection, so renaming them breaks these tests.
 */
package com.telvario.india.gpstracker;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.service.PushService;
import com.telvario.india.gpstracker.ui.MainActivity;
import com.telvario.india.gpstracker.ui.NotificationsActivity;
import com.telvario.india.gpstracker.ui.ZoneAlertDialog;
import com.telvario.india.gpstracker.utils.DataUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushServiceTest extends AppHarness {

    /**
     * Serial numbers the pushed events name; CAR is the stored device whose display name the zone
     * alert shows as Car-1.
     */
    private static final String CAR = "860270000000001";
    private static final String BIKE = "860270000000002";

    /**
     * Set by startPush; field() reads the live service through it, so calling field() before
     * startPush throws a NullPointerException.
     */
    private ServiceController<PushService> mPush;
    /**
     * Expected dates are built with this pattern in the default locale; server times are in
     * seconds, so they are multiplied by 1000 before formatting.
     */
    private final SimpleDateFormat mDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    /**
     * Fetched once per test instance; the tests look up notifications by id and check how many are
     * posted.
     */
    private final ShadowNotificationManager mNM = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void logsInBeatsEvery30sLogsInAgainAfterADropAndCleansUpOnDestroy() throws Exception {
        startPush();
        // The service's utility looper is paused under Robolectric, so its delayed work, including
        // each heartbeat, runs only when this test idles that looper.
        Looper util = ((Handler) field("mUtilHandler")).getLooper();
        // Two rounds show that the beat is rescheduled after each send; the exact count check
        // fails if one 30 s idle sends two beats.
        for (int beats = 1; beats <= 2; beats++) {
            shadowOf(util).idleFor(Duration.ofSeconds(30));
            final int count = beats;
            waitFor("heartbeat " + beats, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mServer.heartbeatCount() == count;
                }
            });
        }
        // Stopping the server must drop the connection, which shows as mConnect turning false.
        mServer.stop();
        waitConnected(false);
        startServer();
        // After the server is back, 10 s of simulated time on the utility looper must be enough
        // for the retry to log in again.
        shadowOf(util).idleFor(Duration.ofSeconds(10));
        waitConnected(true);
        // A message after the reconnect still reaches a notification, so the new connection is
        // being read.
        push(CAR, "message", null, "back");
        waitNotification(R.id.push_service_message);
        // The socket is taken before destroy so the assertion checks the connection that was live.
        Socket socket = (Socket) field("mClient");
        mPush.destroy();
        // Destroy must both close the socket and remove every notification the service posted.
        assertTrue(socket.isClosed());
        assertEquals(0, mNM.size());
    }

    @Test
    public void pushedAlarmsAndMessagesNotifyAndFenceAlarmsOpenTheZoneAlert() throws Exception {
        startPush();
        // a burst: one read may hold both pushes
        push(CAR, "alarm", "NoSuchAlarm", "ignored");
        push(BIKE, "message", null, "Rider: at school");
        Notification message = waitNotification(R.id.push_service_message);
        // The alarm with an unknown TypeId posts nothing, so only the message notification is
        // present even when both pushes arrive in one read.
        assertEquals(1, mNM.size());
        // Title and text are joined with "|" for one comparison; the text is "SerialNumber:
        // <serial>", a newline, then the message.
        assertEquals("New Message|SerialNumber: " + BIKE + "\nRider: at school", message.extras.getString(Notification.EXTRA_TITLE)
                + "|" + message.extras.getCharSequence(Notification.EXTRA_TEXT));

        // addEvent returns the event it queued; its Time, in seconds, gives the expected date.
        long time = push(CAR, "alarm", "GPSInFences", "Car-1 entered zone Home").getLong("Time");
        Notification alarm = waitNotification(R.id.push_service_alarm);
        // The alarm uses text lines (date, serial, alarm type); TypeId GPSInFences shows as "Enter
        // Fence Alert".
        assertEquals("Device Alarm|Date: " + mDate.format(time * 1000) + "|SerialNumber: " + CAR + "|Alarm Type: Enter Fence Alert",
                alarm.extras.getString(Notification.EXTRA_TITLE) + "|" + TextUtils.join("|", alarm.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // A fence alarm also starts ZoneAlertDialog, passing the time in milliseconds.
        Intent zone = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ZoneAlertDialog.class.getName() + "|Enter Fence Alert|" + CAR + "|Car-1 entered zone Home|" + time * 1000,
                zone.getComponent().getClassName() + "|" + zone.getStringExtra("extra_type") + "|" + zone.getStringExtra("extra_serialnumber")
                        + "|" + zone.getStringExtra("extra_message") + "|" + zone.getLongExtra("extra_time", 0));
        // a tap opens the notifications of the device the notification is about
        for (Notification n : new Notification[]{message, alarm}) {
            // getSavedIntent gives the intent a tap would fire; its activated_device extra is the
            // GPSDevice with the event's serial number.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(NotificationsActivity.class.getName() + (n == alarm ? CAR : BIKE),
                    tap.getComponent().getClassName() + ((GPSDevice) tap.getSerializableExtra("activated_device")).getSerialNumber());
        }
    }

    @Test
    public void zoneAlertShowsTypeDeviceTimeAndMessageAndClosesOnOk() throws Exception {
        // No push service here: logging in and waiting for the devices makes sure the device Car-1
        // is stored for the dialog's name lookup.
        startServer();
        waitDevices(login().get());
        long time = mServer.getStartTime();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoneAlertDialog.class)
                .putExtra("extra_time", time * 1000).putExtra("extra_message", "Car-1 left zone Home")
                .putExtra("extra_serialnumber", CAR).putExtra("extra_type", "Exit Fence Alert");
        Activity dialog = Robolectric.buildActivity(ZoneAlertDialog.class, intent).setup().get();
        // A stored device shows as "name (serial)".
        assertEquals("Exit Fence Alert|Car-1 (" + CAR + ")|" + mDate.format(time * 1000) + "|Car-1 left zone Home", texts(dialog.findViewById(android.R.id.content),
                R.id.zone_alert_type, R.id.zone_alert_device, R.id.zone_alert_time, R.id.zone_alert_message));
        click(dialog, R.id.btn_zone_alert_ok);
        assertTrue(dialog.isFinishing());
        // a device that isn't stored shows by its serial number
        dialog = Robolectric.buildActivity(ZoneAlertDialog.class, intent.putExtra("extra_serialnumber", "42")).setup().get();
        assertEquals("42", texts(dialog.findViewById(android.R.id.content), R.id.zone_alert_device));
    }

    @Test
    public void notificationsListPastAlarmsNewestFirstAndRenewTheToken() throws Exception {
        startServer();
        // Drawer position 5 opens NotificationsActivity for the activated device.
        Intent menu = openFromMenu(login().get(), 5);
        // The token goes stale after login; the list still loading and the token changing show
        // that the screen renews it.
        DataUtil.getUser().setToken("stale");
        final ListView list = (ListView) Robolectric.buildActivity(NotificationsActivity.class, menu).setup().get()
                .findViewById(R.id.notification_list_view);
        waitFor("the alarms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 3;
            }
        });
        assertNotEquals("stale", DataUtil.getUser().getToken());
        // Rows come newest first: the message stamped 2000 s before the server start leads, then
        // the over-speed alarm and the exit-fence alarm.
        assertEquals("New Message|" + mDate.format((mServer.getStartTime() - 2000) * 1000) + "|Driver: on my way", texts(list.getAdapter().getView(0, null, list),
                R.id.notification_type, R.id.notification_date, R.id.notification_message));
        assertEquals("Over Speed Alert", texts(list.getAdapter().getView(1, null, list), R.id.notification_type));
        assertEquals("Exit Fence Alert", texts(list.getAdapter().getView(2, null, list), R.id.notification_type));

        // A device known only by a serial number, for which the server returns nothing, must end
        // on the visible empty view.
        GPSDevice pet = new GPSDevice();
        pet.setSerialNumber("860270000000003");
        final Activity empty = Robolectric.buildActivity(NotificationsActivity.class, menu.putExtra("activated_device", pet)).setup().get();
        waitFor("the empty list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.findViewById(R.id.notification_empty_view).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Logs in, starts PushService as MainActivity does and waits for its push login. */
    private void startPush() throws Exception {
        startServer();
        // The service must be started by the logged-in MainActivity; reusing that intent gives the
        // service the same extras.
        Intent start = shadowOf(login().get()).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        // create() then startCommand(flags 0, startId 1), the order the system uses.
        mPush = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        waitConnected(true);
    }

    private void waitConnected(final boolean connected) throws Exception {
        waitFor("push connected " + connected, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // equals compares the boxed Boolean read by reflection with the autoboxed expected
                // value.
                return field("mConnect").equals(connected);
            }
        });
    }

    private Object field(String name) throws Exception {
        Field field = PushService.class.getDeclaredField(name);
        field.setAccessible(true);
        // Reads the field from the current service instance, so mPush must be set.
        return field.get(mPush.get());
    }

    private JSONObject push(String serialNumber, String kind, String typeId, String message) throws Exception {
        // JSONObject.put with a null value removes the key, so a message event carries no TypeId.
        return mServer.addEvent(new JSONObject().put("SerialNumber", serialNumber).put("Kind", kind)
                .put("TypeId", typeId).put("Message", message));
    }

    private Notification waitNotification(final int id) throws Exception {
        waitFor("notification " + id, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mNM.getNotification(id) != null;
            }
        });
        // Looked up again after the wait, so this returns the notification currently posted under
        // that id.
        return mNM.getNotification(id);
    }

    static void waitDevices(final MainActivity main) throws Exception {
        waitFor("the devices", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView devices = (RecyclerView) main.findViewById(R.id.rv_devices);
                // The devices count as loaded once the list has an adapter with at least one item.
                return devices.getAdapter() != null && devices.getAdapter().getItemCount() > 0;
            }
        });
    }

    /** Picks a drawer entry as a user does, once the devices are there; returns the started intent. */
    static Intent openFromMenu(MainActivity main, int position) throws Exception {
        waitDevices(main);
        ListView menu = (ListView) main.findViewById(R.id.nav_menu_view);
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
        // Lets work posted by the item click run before the started intent is read; returns null
        // if nothing started.
        idleFor(300);
        return shadowOf(main).getNextStartedActivity();
    }

    static String texts(View view, int... ids) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            // Each id must name a TextView under view; for example texts(v, a, b) gives "A|B".
            ret.append(i > 0 ? "|" : "").append(((TextView) view.findViewById(ids[i])).getText());
        }
        return ret.toString();
    }
}
