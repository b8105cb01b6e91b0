/*
 * Exercises login, logout and token renewal end to end: each test starts the local tracker server,
 * drives LoginActivity and MainActivity under Robolectric, and then checks toasts, started
 * activities and services, and the stored User row. The tests lean on AppHarness (startServer,
 * login, waitFor, click) and on MainScreenTest's static helpers (devices, tap, show, map, menu,
 * text, await, dao). Because the harness clears DataUtil's user and the SharedPreferencesUtils
 * singleton after each test, every test begins logged out.
 */
package com.telvario.india.gpstracker;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.service.PushService;
import com.telvario.india.gpstracker.ui.LoginActivity;
import com.telvario.india.gpstracker.ui.MainActivity;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import okhttp3.Request;
import okhttp3.RequestBody;

import static com.telvario.india.gpstracker.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppHarness {

    @Test
    public void logInStoresTheUserButNotOnAWrongOrEmptyField() throws Exception {
        startServer();
        LoginActivity login = buildActivity(LoginActivity.class).setup().get();
        // With both fields empty, the user-name toast is shown; the next step leaves only the
        // password empty, so its toast is the password one.
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.login_user_name_empty), ShadowToast.getTextOfLatestToast());
        type(login, "demo", "");
        assertEquals(login.getString(R.string.login_password_empty), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog()); // no request was made
        type(login, "demo", "wrong");
        // A wrong password needs a server round trip, so the error toast is awaited rather than
        // read at once, and the login screen must stay open.
        await(null, 0, login.getString(R.string.login_password_error));
        assertFalse(login.isFinishing());
        login(); // through a new login screen: MainActivity opens
        // The row id kept in preferences selects the User row that login wrote; its fields are
        // joined into one string so a single assertion covers them all.
        User user = AppApplication.getNewSession().getUserDao().load(SharedPreferencesUtils.getInstance().getUserRowId());
        assertEquals("1001 1 demo demo1234 true", user.getUserId() + " " + user.getClientType() + " "
                + user.getUserName() + " " + user.getPassword() + " " + user.getLoginState());
        assertTrue(user.getToken().length() > 0);
        // The in-memory user held by DataUtil must carry the same token as the database row.
        assertEquals(user.getToken(), DataUtil.getUser().getToken());
    }

    @Test
    public void launcherGoesToMainUntilLogoutWhichKeepsTheLastNameAndPassword() throws Exception {
        startServer();
        MainActivity main = login().get();
        DataUtil.setUser(null); // a new process
        LoginActivity launcher = buildActivity(LoginActivity.class).setup().get();
        // With a logged-in row stored, the launcher forwards straight to MainActivity and finishes
        // itself instead of showing the form.
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // Drawer entry 7 logs out: it stops PushService, marks the row logged out, resets the
        // stored row id to -1 and finishes MainActivity, and the intent it starts is used to open
        // the next login screen.
        Intent next = menu(main, 7);
        assertEquals(PushService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertFalse(AppApplication.getNewSession().getUserDao().loadAll().get(0).getLoginState());
        assertEquals(-1, SharedPreferencesUtils.getInstance().getUserRowId());
        assertTrue(main.isFinishing());
        LoginActivity login = buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
        // The new login form is prefilled with the last account's name and password.
        assertEquals("demo/demo1234", text(login, R.id.edit_login_user_name) + "/"
                + text(login, R.id.edit_login_password));
        devices(login().get(), 3); // logging in again shows the stored devices once
        // Three rows after logging in again shows the fetched devices are matched to stored rows
        // rather than added twice.
        assertEquals(3, dao().count());
    }

    @Test
    public void aStaleTokenIsRenewedAndTheNextCallGoesThrough() throws Exception {
        startServer();
        MainActivity main = login().get();
        RecyclerView list = devices(main, 3);
        final String token = DataUtil.getUser().getToken();
        logOnElsewhere(); // the app's token goes stale
        // The tap makes an authenticated call with the stale token; the app renews the token,
        // shows the validation toast and places no marker yet.
        tap(list, 0);
        waitFor("a new token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !token.equals(DataUtil.getUser().getToken());
            }
        });
        assertEquals(main.getString(R.string.validation_token_failure), ShadowToast.getTextOfLatestToast());
        GoogleMap map = map(main);
        assertTrue(map.getMarkers().isEmpty());
        // A second tap, now with the renewed token, goes through and the device's marker appears.
        show(list, map, 0);
        String renewed = DataUtil.getUser().getToken();
        DataUtil.setUser(null); // the next start loads the user's row
        // The renewed token was written to the user's row, not only held in memory.
        assertEquals(renewed, DataUtil.getUser().getToken());
        // the password was changed elsewhere: the renewal is refused and the token stays
        DataUtil.getUser().setPassword("changed");
        logOnElsewhere();
        ShadowToast.reset();
        // The renewal logon uses the changed password, so the server refuses it.
        tap(list, 1);
        waitFor("the refused renewal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends only once a toast has appeared and the app's OkHttp client has no
                // calls running, so the token is not checked while a request is still in flight.
                return ShadowToast.getLatestToast() != null
                        && AppApplication.getOkHttpClient().dispatcher().runningCallsCount() == 0;
            }
        });
        assertEquals(renewed, DataUtil.getUser().getToken());
    }

    /**
     * Logs the same account in with a direct POST through the app's own OkHttpClient, which makes
     * the server issue a new token so the one the app holds is stale; close() releases the
     * response.
     */
    private static void logOnElsewhere() throws Exception {
        AppApplication.getOkHttpClient().newCall(new Request.Builder().url("http://x/WebApi/Account/Logon")
                .post(RequestBody.create(Constant.JSON, "{\"User\":\"demo\",\"Password\":\"demo1234\"}"))
                .build()).execute().close();
    }

    /**
     * Fills both fields and presses login; click idles the main looper so any toast is already
     * shown on return.
     */
    private static void type(LoginActivity login, String userName, String password) {
        ((EditText) login.findViewById(R.id.edit_login_user_name)).setText(userName);
        ((EditText) login.findViewById(R.id.edit_login_password)).setText(password);
        click(login, R.id.btn_login);
    }
}
