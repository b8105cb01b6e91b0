package com.telvario.india.gpstracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.telvario.india.gpstracker.ui.LoginActivity;
import com.telvario.india.gpstracker.ui.MainActivity;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.TrackerServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in tracker server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected TrackerServer mServer;

    /** Starts the stand-in on free ports and points the app at it. */
    protected TrackerServer startServer() throws Exception {
        mServer = TrackerServer.start(0, 0);
        System.setProperty("tracker.api", "http://127.0.0.1:" + mServer.getHttpPort());
        System.setProperty("tracker.push", "127.0.0.1:" + mServer.getPushPort());
        return mServer;
    }

    @After
    public void stopServer() throws Exception {
        if (mServer != null) {
            mServer.stop();
        }
        System.clearProperty("tracker.api");
        System.clearProperty("tracker.push");
        // The app keeps these in statics; each test gets a new application.
        DataUtil.setUser(null);
        Field instance = SharedPreferencesUtils.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds (real network and threads run meanwhile). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets posted and delayed work (up to the given time) run. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Logs the data file's account in through the login screen; returns MainActivity's controller. */
    protected ActivityController<MainActivity> login() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_login_user_name)).setText(mServer.getUserName());
        ((EditText) login.findViewById(R.id.edit_login_password)).setText(mServer.getPassword());
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        Intent main = shadowOf(login).getNextStartedActivity();
        assertTrue(main.getComponent().getClassName().endsWith("MainActivity"));
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
