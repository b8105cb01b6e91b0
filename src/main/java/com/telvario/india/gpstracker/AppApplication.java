package com.telvario.india.gpstracker;

import android.app.Application;
import android.util.Log;

import com.telvario.india.gpstracker.dao.DaoSession;
import com.telvario.india.gpstracker.utils.DBHelper2;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The manifest's application: holds the shared HTTP client and the database sessions.
 */
public class AppApplication extends Application {

    private static final String TAG = "AppApplication";

    /**
     * System property naming a base URL (e.g. http://127.0.0.1:18080); when set, every request's
     * scheme, host and port are replaced with it.
     */
    private static final String PROPERTY_API = "tracker.api";

    private static AppApplication sInstance;

    private static OkHttpClient sOkHttpClient;

    private DBHelper2 mDBHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mDBHelper = new DBHelper2();
        SharedPreferencesUtils.initializeInstance(this);
    }

    public static AppApplication getInstance() {
        return sInstance;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            sOkHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            return chain.proceed(redirect(chain.request()));
                        }
                    })
                    .build();
        }
        return sOkHttpClient;
    }

    /**
     * The shared session.
     */
    public static DaoSession getSession() {
        DBHelper2 helper = sInstance.mDBHelper;
        synchronized (helper) {
            return helper.getSession(false);
        }
    }

    /**
     * A new session on each call (its own identity scope, so entities load fresh).
     */
    public static DaoSession getNewSession() {
        DBHelper2 helper = sInstance.mDBHelper;
        synchronized (helper) {
            return helper.getSession(true);
        }
    }

    /**
     * Points the request at the host in the tracker.api property, if it is set. Path and query
     * stay as they are.
     */
    private static Request redirect(Request request) {
        String api = System.getProperty(PROPERTY_API);
        if (api == null || api.isEmpty()) {
            return request;
        }
        HttpUrl base = HttpUrl.parse(api);
        if (base == null) {
            Log.w(TAG, "ignoring unparsable " + PROPERTY_API + ": " + api);
            return request;
        }
        HttpUrl url = request.url().newBuilder()
                .scheme(base.scheme())
                .host(base.host())
                .port(base.port())
                .build();
        return request.newBuilder().url(url).build();
    }
}
