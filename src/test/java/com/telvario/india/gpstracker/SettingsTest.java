/*
 * Tests the settings screen opened from drawer entry 4: the account header, the device list, a
 * device's profile, and the edit screen that renames a device, saves its phone numbers and
 * replaces its picture through pick and crop. Results are handed back with receiveResult as the
 * platform would, once to a recreated settings screen. Graphics run natively so a real PNG is
 * written, decoded and measured.
 */
package com.telvario.india.gpstracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.ui.DeviceProfileActivity;
import com.telvario.india.gpstracker.ui.DeviceProfileEditActivity;
import com.telvario.india.gpstracker.ui.SettingActivity;
import com.telvario.india.gpstracker.utils.FileUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// real bitmaps: the edit screen shows and decodes the cropped file
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppHarness {

    @Test
    public void settingsListAccountAndDevicesAndOpenProfileAndEdit() throws Exception {
        ActivityController<SettingActivity> c = settings();
        SettingActivity s = c.get();
        assertEquals("demo|Demo User", text(s, R.id.master_control_number) + "|" + text(s, R.id.master_control_display_name));
        RecyclerView list = (RecyclerView) s.findViewById(R.id.device_list_view);
        // names() ends each visible row's name with "|", so three devices give a trailing bar.
        assertEquals("Car-1|Bike-2|Pet-3|", names(list));
        // The second row opens the profile of Bike-2.
        list.getChildAt(1).performClick();
        Intent profile = shadowOf(s).getNextStartedActivity();
        Activity p = Robolectric.buildActivity(DeviceProfileActivity.class, profile).setup().get();
        assertEquals("Bike-2|860270000000002", text(p, R.id.device_display_name) + "|" + text(p, R.id.device_serial_number));
        Activity e = edit(s, 0);
        ((EditText) e.findViewById(R.id.new_device_name)).setText("Car-One");
        click(e, R.id.edit_device_profile_save);
        // edit() only peeked, so the edit request is still queued and is taken here to answer it.
        Intent started = shadowOf(s).getNextStartedActivity();
        // The result reaches the new instance, which must show the rename without the old
        // instance's list.
        s = c.recreate().get(); // rotated while the edit was open
        shadowOf(s).receiveResult(started, shadowOf(e).getResultCode(), null);
        idleFor(0);
        assertEquals("Car-One|Bike-2|Pet-3|", names((RecyclerView) s.findViewById(R.id.device_list_view)));
    }

    @Test
    public void editDeviceSavesNumbersAndCroppedPicture() throws Exception {
        SettingActivity s = settings().get();
        // A 5-pixel-wide cached bitmap for Pet-3, so the later width check of 3 proves it was
        // replaced.
        HImageLoader.getInstance().addBitmap("860270000000003", Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
        Activity e = edit(s, 2);
        ((EditText) e.findViewById(R.id.new_device_name)).setText(" ");
        ((EditText) e.findViewById(R.id.device_country_code)).setText("91");
        ((EditText) e.findViewById(R.id.device_phone_number)).setText("9988776655");
        Intent pick = null;
        // The portrait and the button must start the same image pick; the last pick is kept to
        // answer.
        for (int id : new int[]{R.id.head_portrait, R.id.change_profile_picture_btn}) {
            click(e, id);
            pick = shadowOf(e).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        }
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(e).getNextStartedActivity();
        // The crop must write the per-serial image file, with a 1:1 aspect.
        File file = FileUtil.getImageBySerialNumber(e, "860270000000003");
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked + " " + Uri.fromFile(file) + " 1:1", crop.getData() + " "
                + crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT) + " " + crop.getIntExtra("aspect_x", 0) + ":" + crop.getIntExtra("aspect_y", 0));
        // Writes a 3x3 PNG where the crop would have written its output.
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(e).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)));
        click(e, R.id.edit_device_profile_save);
        assertTrue(e.isFinishing());
        // Loaded by id through a new session, so the check sees what was stored, not the screen's
        // object.
        GPSDevice saved = AppApplication.getNewSession().getGPSDeviceDao().load(
                ((GPSDevice) e.getIntent().getSerializableExtra("gps_device")).getId());
        // The edit_device_profile preference holds JSON naming the saved device's id.
        assertEquals("Pet-3|91|9988776655|{\"id\":" + saved.getId() + "}", saved.getDisplayName() + "|" + saved.getCountryCode()
                + "|" + saved.getPhoneNumber() + "|" + SharedPreferencesUtils.getInstance().getString("edit_device_profile"));
        assertEquals(3, HImageLoader.getInstance().getBitmap("860270000000003").getWidth());
        // The settings screen receives RESULT_OK for its edit request and must redraw row 2 with
        // the new picture.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), Activity.RESULT_OK, null);
        idleFor(0);
        ImageView avatar = (ImageView) ((RecyclerView) s.findViewById(R.id.device_list_view)).getChildAt(2)
                .findViewById(R.id.setting_head_portrait);
        assertEquals(3, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    private ActivityController<SettingActivity> settings() throws Exception {
        startServer();
        // setup() runs the activity through create, start and resume before the test reads its
        // views.
        return Robolectric.buildActivity(SettingActivity.class, SmsSetupTest.fromMenu(login().get(), 4)).setup();
    }

    /** Presses the row's edit button; the edit screen it starts, on a copy of the intent. */
    private static Activity edit(SettingActivity s, int row) {
        ((RecyclerView) s.findViewById(R.id.device_list_view)).getChildAt(row)
                .findViewById(R.id.setting_master_control_edit_btn).performClick();
        // Peeking leaves the intent queued; the copy keeps the edit screen from sharing its extras
        // with it.
        Intent intent = shadowOf(s).peekNextStartedActivity();
        return Robolectric.buildActivity(DeviceProfileEditActivity.class, SmsSetupTest.copy(intent)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String names(RecyclerView list) {
        String ret = "";
        // Counts only the rows laid out as children, not the adapter's items.
        for (int i = 0; i < list.getChildCount(); i++) {
            ret += ((TextView) list.getChildAt(i).findViewById(R.id.master_control_display_name)).getText() + "|";
        }
        return ret;
    }
}
