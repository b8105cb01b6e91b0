/*
 * Decides on launch whether to show the logon form or go straight to MainActivity; a saved row id
 * whose user still has its login state set skips the form. Otherwise the form is filled with the
 * last user name and password. login() checks both fields, posts them to the logon API behind a
 * progress dialog and handles the reply on the main thread. A reply holding TokenPass counts as
 * success. loginSuccess then stores or updates the user, saves its row id for the next launch and
 * opens MainActivity.
 */
package com.telvario.india.gpstracker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.dao.UserDao;
import com.telvario.india.gpstracker.ui.widget.ValidationEditText;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;
import com.telvario.india.gpstracker.utils.Utils;
import com.telvario.india.gpstracker.utils.ViewUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The launcher: logs the user on (Account/Logon), or goes straight on to MainActivity when the
 * saved user is still logged in.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    /**
     * The same logon call DataUtil.updateToken makes.
     */
    private static final String LOGON_URL = "http://tracker-api.example/WebApi/Account/Logon";

    private ValidationEditText mUserName;
    private ValidationEditText mPassword;
    private SweetAlertDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView so a logged-in user never sees the form; the return skips
        // setupView, whose views would not exist.
        User loggedIn = getLoggedInUser();
        if (loggedIn != null) {
            DataUtil.setUser(loggedIn);
            startMain();
            return;
        }
        setContentView(R.layout.activity_login);
        setupView();
    }

    private void setupView() {
        setupToolbar();
        // The launcher has nothing to go back to.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        mUserName = (ValidationEditText) findViewById(R.id.edit_login_user_name);
        mPassword = (ValidationEditText) findViewById(R.id.edit_login_password);
        // clear() keeps the last user name and password when logging out.
        SharedPreferencesUtils preferences = SharedPreferencesUtils.getInstance();
        mUserName.setText(preferences.getString(SharedPreferencesUtils.KEY_LAST_USER_NAME));
        mPassword.setText(preferences.getString(SharedPreferencesUtils.KEY_LAST_PASSWORD));

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_login_register).setOnClickListener(this);
        findViewById(R.id.btn_login_forgot_password).setOnClickListener(this);
        findViewById(R.id.btn_login_apn_setting).setOnClickListener(this);
    }

    /**
     * @return the saved user when its login state is set, else null
     */
    private User getLoggedInUser() {
        long rowId = SharedPreferencesUtils.getInstance().getUserRowId();
        // -1 is taken to mean that no user row was saved.
        if (rowId == -1) {
            return null;
        }
        // A missing row or a cleared login state both lead to the form.
        User user = AppApplication.getNewSession().getUserDao().load(rowId);
        if (user != null && user.getLoginState()) {
            return user;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_login_register:
                startActivity(new Intent(this, RegisterAccountActivity.class));
                break;
            case R.id.btn_login_forgot_password:
                startActivity(new Intent(this, ForgotPasswordActivity.class));
                break;
            case R.id.btn_login_apn_setting:
                startActivity(new Intent(this, APNSettingActivity.class));
                break;
            default:
                break;
        }
    }

    private void login() {
        // The empty field gets focus, and no request is sent until both fields have a value.
        if (mUserName.isEmpty()) {
            showToastShort(getString(R.string.login_user_name_empty));
            mUserName.requestFocus();
            return;
        }
        if (mPassword.isEmpty()) {
            showToastShort(getString(R.string.login_password_empty));
            mPassword.requestFocus();
            return;
        }
        // Final so the callback can pass them to loginSuccess, which stores them with the user.
        final String userName = mUserName.getValue();
        final String password = mPassword.getValue();

        Map<String, Object> params = new HashMap<>(3);
        params.put("User", userName);
        params.put("Password", password);
        params.put("AccountType", "1");

        mLoadingDialog = ViewUtil.createDialog(this, SweetAlertDialog.PROGRESS_TYPE,
                getString(R.string.login_progress), true);
        // The user cannot dismiss the dialog; each callback path dismisses it on the main thread.
        mLoadingDialog.setCancelable(false);

        OkUtil.postEnqueue(LOGON_URL, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a worker thread, so the dialog and toast are handled
                // through the main handler.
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
                // Reading and parsing happen on the worker thread; only the parsed object is
                // handed to the main thread.
                String body = response.body().string();
                Log.d(TAG, body);
                final JSONObject result = JSONUtil.string2JSONObject(body);
                Utils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        if (result == null) {
                            // Not an answer of the logon API at all.
                            showToastShort(getString(R.string.request_time_out));
                        } else if (result.has("TokenPass")) {
                            loginSuccess(result, userName, password);
                        } else {
                            // e.g. {"ErrorCode":"PasswordError"}
                            showToastShort(getString(R.string.login_password_error));
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the user (the row with the same user name is reused, read in a new session so that
     * its device list is read afresh), remembers its row id and opens MainActivity.
     */
    private void loginSuccess(JSONObject result, String userName, String password) {
        // unique() gives null when no row has this user name, which makes isNew true.
        UserDao userDao = AppApplication.getNewSession().getUserDao();
        User user = userDao.queryBuilder()
                .where(UserDao.Properties.UserName.eq(userName))
                .unique();
        boolean isNew = user == null;
        if (isNew) {
            user = new User();
        }
        // The opt calls give 0 or an empty string for fields missing from the reply, so a reply
        // holding only TokenPass still logs on.
        user.setUserId(result.optInt("Id"));
        user.setClientType(result.optInt("ClientType"));
        user.setToken(result.optString("TokenPass"));
        user.setUserName(userName);
        user.setPassword(password);
        user.setDisplayName(result.optString("DisplayName"));
        // This flag is what getLoggedInUser checks on the next launch.
        user.setLoginState(true);
        if (isNew) {
            // insert fills in the row key on the new user, which getId() reads below.
            userDao.insert(user);
        } else {
            userDao.update(user);
        }

        // Saved so that onCreate finds this user on the next launch.
        SharedPreferencesUtils.getInstance()
                .putLong(SharedPreferencesUtils.KEY_CURRENT_USER_ROW_ID, user.getId());
        DataUtil.setUser(user);
        startMain();
    }

    private void startMain() {
        // finish() removes the logon screen, so Back from MainActivity does not return to it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving the activity when it closes
        // during a request.
        dismissLoadingDialog();
        super.onDestroy();
    }
}
