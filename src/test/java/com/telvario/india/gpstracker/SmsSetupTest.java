/*
 * Tests the screens that configure a device by SMS: register and APN setting from the login
 * screen, location requests from the tracker and navigating screens, plus the e-mail check of
 * forgot password. Sending passes the SEND_SMS permission path (rationale, request code 11,
 * refusal, grant) and then a confirm dialog. The sent SMS is read from ShadowSmsManager as
 * "destination|text", and its sent PendingIntent is fired with a result code to check the title
 * that result gives the dialog. Location requests need a device phone number, which the
 * CheckDevicePhoneNumber dialog saves to the database and to the edit_device_profile preference.
 */
package com.telvario.india.gpstracker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.fragment.CheckDevicePhoneNumber;
import com.telvario.india.gpstracker.ui.APNSettingActivity;
import com.telvario.india.gpstracker.ui.ForgotPasswordActivity;
import com.telvario.india.gpstracker.ui.LoginActivity;
import com.telvario.india.gpstracker.ui.MainActivity;
import com.telvario.india.gpstracker.ui.NavigatingActivity;
import com.telvario.india.gpstracker.ui.RegisterAccountActivity;
import com.telvario.india.gpstracker.ui.TrackerActivity;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsSetupTest extends AppHarness {

    private static final String[] SMS = {Manifest.permission.SEND_SMS};

    @Test
    public void registerChecksFieldsAndSendsMasterSms() throws Exception {
        Activity a = fromLogin(R.id.btn_login_register, RegisterAccountActivity.class);
        // Six fields with six names: each field must toast in turn before it is filled.
        checkFields(a, R.id.btn_register, new int[]{R.id.edit_device_country_code, R.id.edit_device_phone_number,
                R.id.edit_mobile_country_code, R.id.edit_mobile_phone_number, R.id.edit_register_password,
                R.id.edit_register_confirm_password}, "Country code|Phone number|Country code|Phone number|Password|confirmPassword",
                "91|9876543210|86|13800000000|1234|4321");
        // With password 1234 and confirmation 4321 the check fails on the mismatch.
        click(a, R.id.btn_register);
        assertEquals("Two password are not match. Please retry.", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.edit_register_confirm_password)).setText("1234");
        // The destination is the device code plus number, 91 + 9876543210; the text carries the
        // password and the mobile code plus number, 86 + 13800000000.
        sendThroughPermission(a, R.id.btn_register, "No SMS Permission", "919876543210|*master*1234*8613800000000**GPRS*2",
                Activity.RESULT_OK, "Message Sent");
    }

    @Test
    public void apnSettingChecksFieldsAndSendsApnSms() throws Exception {
        Activity a = fromLogin(R.id.btn_login_apn_setting, APNSettingActivity.class);
        // Four fields but only three names, so the APN password is not required: it is filled
        // without a click or a toast.
        checkFields(a, R.id.btn_apn_setting, new int[]{R.id.edit_device_country_code, R.id.edit_device_phone_number,
                R.id.apn_setting_apn, R.id.apn_setting_password}, "Country Code|Phone number|apn", "91|9876543210|internet|pw");
        // A generic-failure result titles the dialog "Failure".
        sendThroughPermission(a, R.id.btn_apn_setting, "have no sms permission", "919876543210|*apn*internet*pw**GPRS*2",
                SmsManager.RESULT_ERROR_GENERIC_FAILURE, "Failure");
    }

    @Test
    public void requestLocationAsksNumberThenSends() throws Exception {
        startServer();
        MainActivity main = login().get();
        shadowOf(main.getApplication()).grantPermissions(SMS);
        for (int i = 0; i < 2; i++) {
            Class<? extends FragmentActivity> screen = i == 0 ? TrackerActivity.class : NavigatingActivity.class;
            Intent intent = fromMenu(main, i);
            GPSDevice device = (GPSDevice) intent.getSerializableExtra("activated_device");
            // A country code with no phone number counts as no number, so the first request opens
            // the number dialog.
            device.setCountryCode("91"); // a code without a number is no number
            FragmentActivity a = Robolectric.buildActivity(screen, intent.putExtra("activated_device", device)).setup().get();
            if (i == 1) { // SMS allowed at the prompt goes on to the number dialog, as the button does
                // On the navigating screen the permission is denied first, so the click asks with
                // code 11; the granted result must go on to the number dialog, as the button does.
                shadowOf(main.getApplication()).denyPermissions(SMS);
                click(a, R.id.request_satellite_location_container);
                assertEquals(11, shadowOf(a).getLastRequestedPermission().requestCode);
                shadowOf(main.getApplication()).grantPermissions(SMS);
                a.onRequestPermissionsResult(11, SMS, new int[]{PackageManager.PERMISSION_GRANTED});
                idleFor(0);
            } else {
                click(a, R.id.request_satellite_location_container);
            }
            // Empty values: OK still closes the dialog, and the next click opens it again because
            // no number was saved.
            numberDialog(a, "", "");
            click(a, R.id.request_satellite_location_container);
            // i gives "+90" for the tracker and "+91" for navigating.
            numberDialog(a, "91", "+9" + i);
            GPSDevice d = AppApplication.getNewSession().getGPSDeviceDao()
                    .load(((GPSDevice) a.getIntent().getSerializableExtra("activated_device")).getId());
            assertEquals("91|+9" + i + "|{\"id\":" + d.getId() + "}", d.getCountryCode() + "|" + d.getPhoneNumber() + "|"
                    + SharedPreferencesUtils.getInstance().getString("edit_device_profile"));
            click(a, R.id.request_satellite_location_container);
            // The destination is code plus number, such as "91+90"; satellite location sends
            // *getpos**GPRS*2 and station location sends *getposl**GPRS*2.
            confirm("91+9" + i + "|*getpos**GPRS*2");
            click(a, R.id.request_station_location_container);
            confirm("91+9" + i + "|*getposl**GPRS*2");
        }
    }

    @Test
    public void numberDialogSavesAfterTheScreenIsRecreated() throws Exception {
        startServer();
        MainActivity main = login().get();
        shadowOf(main.getApplication()).grantPermissions(SMS);
        ActivityController<TrackerActivity> c = Robolectric.buildActivity(TrackerActivity.class, fromMenu(main, 0)).setup();
        click(c.get(), R.id.request_satellite_location_container);
        // The screen is recreated with the dialog open; the restored dialog must still save to the
        // device.
        numberDialog(c.recreate().get(), "91", "+90"); // rotated with the dialog open
        GPSDevice d = AppApplication.getNewSession().getGPSDeviceDao()
                .load(((GPSDevice) c.get().getIntent().getSerializableExtra("activated_device")).getId());
        assertEquals("91|+90", d.getCountryCode() + "|" + d.getPhoneNumber());
    }

    @Test
    public void forgotPasswordToastsBadEmail() {
        Activity a = fromLogin(R.id.btn_login_forgot_password, ForgotPasswordActivity.class);
        click(a, R.id.btn_submit);
        assertEquals("E-mail can not be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.edit_email)).setText("me@mail");
        click(a, R.id.btn_submit);
        // "me@mail" has no dot after the @ and is rejected.
        assertEquals("invalidation email: me@mail", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.edit_email)).setText("first.last@my-mail.co.in");
        click(a, R.id.btn_submit);
        // The well-formed address makes no toast, so the count stays at the two toasts above.
        assertEquals(2, ShadowToast.shownToastCount()); // taken: no toast
    }

    private static Activity fromLogin(int button, Class<? extends Activity> screen) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, button);
        // The target screen is built from the intent the login button started.
        return Robolectric.buildActivity(screen, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** Each empty field in turn gets its toast and the focus; then it is filled. */
    private static void checkFields(Activity a, int button, int[] fields, String names, String values) {
        // names may be shorter than fields; fields past its end are filled without a click. values
        // needs one entry per field.
        String[] name = names.split("\\|");
        for (int i = 0; i < fields.length; i++) {
            if (i < name.length) {
                click(a, button);
                assertEquals(name[i] + " can not be empty", ShadowToast.getTextOfLatestToast());
                assertTrue(a.findViewById(fields[i]).isFocused());
            }
            ((EditText) a.findViewById(fields[i])).setText(values.split("\\|")[i]);
        }
    }

    /** The menu entry's intent (0 tracker, 1 navigating, 4 settings) once the devices are in. */
    static Intent fromMenu(final Activity main, final int position) throws Exception {
        final ListView menu = (ListView) main.findViewById(R.id.nav_menu_view);
        waitFor("a started screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The click is repeated on every poll, since a click before the devices load
                // starts nothing.
                menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
                idleFor(250);
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        // A copy, so changes to its extras leave the queued intent alone.
        return copy(shadowOf(main).getNextStartedActivity());
    }

    /** The intent as a started screen gets it on Android: a copy, its extras not shared. */
    static Intent copy(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /** Rationale dialog, request, refusal, grant then Cancel, granted then Confirm; the sent result titles the dialog. */
    private static void sendThroughPermission(Activity a, int button, String refused, String sms, int result, String title)
            throws Exception {
        // Cleared so the null check below sees only sends from this call.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(SMS[0], true);
        // With the rationale on, the click shows an AlertDialog, and its positive button requests
        // the permission with code 11.
        click(a, button);
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(11, asked.requestCode);
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(SMS[0], false);
        // With the rationale off, the click requests directly, making a new request object.
        click(a, button);
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
        a.onRequestPermissionsResult(11, SMS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // A granted result opens the confirm dialog; Cancel must send nothing.
        a.onRequestPermissionsResult(11, SMS, new int[]{PackageManager.PERMISSION_GRANTED});
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        shadowOf(a.getApplication()).grantPermissions(SMS);
        click(a, button);
        // With the permission really granted the button goes straight to confirm; firing the sent
        // intent with the result code drives the dialog's title.
        confirm(sms).getSentIntent().send(a, result, null);
        idleFor(0);
        assertEquals(title, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs work the button posted before the caller checks its effect.
        idleFor(0);
    }

    /** Confirms sending; checks the SMS ("to|text") and the sending dialog. */
    private static ShadowSmsManager.TextSmsParams confirm(String sms) {
        // After the send, the latest dialog must be the "Sending Message" one until a sent result
        // arrives.
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(sms, sent.getDestinationAddress() + "|" + sent.getText());
        assertEquals("Sending Message", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        return sent;
    }

    /** Fills the open CheckDevicePhoneNumber and presses OK; either way it closes. */
    private static void numberDialog(FragmentActivity a, String code, String number) {
        // Found by the tag "" the screens add it under; null means the dialog is not open.
        CheckDevicePhoneNumber check = (CheckDevicePhoneNumber) a.getSupportFragmentManager().findFragmentByTag("");
        assertNotNull("the number dialog", check);
        Dialog dialog = check.getDialog();
        ((EditText) dialog.findViewById(R.id.device_country_code)).setText(code);
        ((EditText) dialog.findViewById(R.id.device_phone_number)).setText(number);
        dialog.findViewById(R.id.ok).performClick();
        idleFor(0);
        // The dialog fragment must be removed after OK, whether or not the number was valid.
        assertNull(a.getSupportFragmentManager().findFragmentByTag(""));
    }
}
