/*
 * Checks the launcher wiring without a server: the package's launch intent must open
 * LoginActivity, its name, password and login views must be visible, and each of the three
 * secondary buttons must start its own screen.
 */
package com.telvario.india.gpstracker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.telvario.india.gpstracker.ui.APNSettingActivity;
import com.telvario.india.gpstracker.ui.ForgotPasswordActivity;
import com.telvario.india.gpstracker.ui.LoginActivity;
import com.telvario.india.gpstracker.ui.RegisterAccountActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LauncherTest extends AppHarness {

    @Test
    public void launcherShowsLoginAndItsButtonsOpenTheirScreens() {
        // The launch intent comes from the package manager, so this also checks the manifest's
        // launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telvario.india.gpstracker");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        int[] shown = {R.id.edit_login_user_name, R.id.edit_login_password, R.id.btn_login};
        for (int id : shown) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        int[] buttons = {R.id.btn_login_register, R.id.btn_login_forgot_password, R.id.btn_login_apn_setting};
        List<Class<? extends Activity>> screens = Arrays.<Class<? extends Activity>>asList(RegisterAccountActivity.class, ForgotPasswordActivity.class, APNSettingActivity.class);
        // Buttons and screens are paired by index; each started intent is consumed and then really
        // built and set up, so a screen that fails during setup fails the test.
        for (int i = 0; i < buttons.length; i++) {
            click(login, buttons[i]);
            Intent started = shadowOf(login).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
            Robolectric.buildActivity(screens.get(i), started).setup();
        }
    }
}
