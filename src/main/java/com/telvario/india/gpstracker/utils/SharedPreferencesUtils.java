package com.telvario.india.gpstracker.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvario.india.gpstracker.dao.User;

/**
 * SharedPreferences 工具类
 *
 */

public class SharedPreferencesUtils {
    private static SharedPreferencesUtils sInstance;
    private final SharedPreferences mSharedPreferences;

    public static final String KEY_LAST_USER_NAME = "last_user_name";
    public static final String KEY_LAST_PASSWORD = "last_password";
    public static final String KEY_CURRENT_USER_ROW_ID = "row_id";
    public static final String KEY_EDIT_DEVICE_PROFILE = "edit_device_profile";

    private SharedPreferencesUtils(Context context) {
        mSharedPreferences = context.getSharedPreferences("preferences_users", Context.MODE_PRIVATE);
    }

    /**
     * 初始化实例
     * @param context 上下文
     */
    public static synchronized void initializeInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SharedPreferencesUtils(context);
        }
    }

    /**
     * 获取实例
     * @return 实例
     */
    public static SharedPreferencesUtils getInstance() {
        return sInstance;
    }

    /**
     * 获取String
     * @param key key
     * @return String
     */
    public String getString(String key) {
        return mSharedPreferences.getString(key, "");
    }

    /**
     * 清空所有数据 （保存上次登陆用户名密码）
     */
    public void clear() {
        User user = DataUtil.getUser();
        mSharedPreferences.edit().clear().apply();

        // 保存上次登陆用户名密码
        putString(SharedPreferencesUtils.KEY_LAST_USER_NAME, user.getUserName());
        putString(SharedPreferencesUtils.KEY_LAST_PASSWORD, user.getPassword());
    }

    /**
     * 保存String
     * @param key key
     * @param value value
     */
    public void putString(String key, String value) {
        mSharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * 保存String
     * @param keys key集合
     * @param values value集合
     */
    public void putString(String[] keys, String[] values) {
        if (keys.length != values.length) {
            throw new IllegalArgumentException("arguments error");
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], values[i]);
        }
        editor.apply();
    }

    /**
     * 保存Long
     * @param key key
     * @param value value
     */
    public void putLong(String key, Long value) {
        mSharedPreferences.edit().putLong(key, value).apply();
    }

    /**
     * 获取当前登陆用户的行ID
     * @return 返回 userRowId，没有时为 -1
     */
    public long getUserRowId() {
        return mSharedPreferences.getLong(KEY_CURRENT_USER_ROW_ID, -1);
    }

    /**
     * 获取Long
     * @param key key
     * @return Long
     */
    public long getLong(String key) { return mSharedPreferences.getLong(key, 0); }

    /**
     * 获取Int
     * @param key key
     * @return Int
     */
    public int getInt(String key) { return mSharedPreferences.getInt(key, 0); }

    /**
     * 保存Int
     * @param key key
     * @param value value
     */
    public void putInt(String key, int value) {
        mSharedPreferences.edit().putInt(key, value).apply();
    }

    /**
     * 获取boolean
     * @param key key
     * @return boolean
     */
    public boolean getBoolean(String key) { return mSharedPreferences.getBoolean(key, false); }

    /**
     * 保存boolean
     * @param key key
     * @param value value
     */
    public void putBoolean(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }
}
