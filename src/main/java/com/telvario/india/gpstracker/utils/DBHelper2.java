/*
 * Opens the app's single local database and hands out DAO sessions for it. getSession asks
 * getDaoMaster, which opens the writable database once through getDatabase and then wraps it in a
 * new DaoMaster on every call.
 */
package com.telvario.india.gpstracker.utils;

import android.database.sqlite.SQLiteDatabase;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.dao.DaoMaster;
import com.telvario.india.gpstracker.dao.DaoSession;

public class DBHelper2 {

    private static final String DB_NAME = "telvario-db";
    private static final String TAG = DBHelper2.class.getSimpleName();

    /**
     * Opened on first use and then kept for the life of this helper, so every session shares one
     * connection.
     */
    private SQLiteDatabase mDB;
    /**
     * The shared session that getSession(false) returns on every call; it is created on first
     * request.
     */
    private DaoSession mSession;

    /**
     * 方法名含义是：获取会话，若为true，在方法中返回一个新的DaoSession
     * @param newSession 是否为新session
     * @return 返回session
     */
    public DaoSession getSession(boolean newSession) {
        // A fresh session is returned without being stored, so it never replaces the shared one in
        // mSession.
        if (newSession) {
            return getDaoMaster().newSession();
        }

        if (mSession == null) {
            mSession = getDaoMaster().newSession();
        }

        return mSession;
    }

    /**
     * 在DaoMaster构造器中传入SQLiteDatabase实例，来创建DaoMaster实例对象
     * @return DaoMaster实例对象
     */
    private DaoMaster getDaoMaster() {
        if (mDB == null) {
            mDB = getDatabase();
        }

        // Only the database is reused; each call builds a new DaoMaster around it.
        return new DaoMaster(mDB);
    }

    /**
     * 取得SQLiteDatabase对应的实例对象
     * @return SQLiteDatabase对应的实例对象
     */
    private SQLiteDatabase getDatabase() {
        // The application context is used, so the helper is not tied to an Activity's lifetime.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(AppApplication.getInstance().getApplicationContext(), DB_NAME, null);
        return helper.getWritableDatabase();
    }
}
