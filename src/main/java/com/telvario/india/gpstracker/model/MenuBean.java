package com.telvario.india.gpstracker.model;

/**
 * One entry of the navigation drawer menu. The id is an R.id.menu_* value.
 */
public class MenuBean {
    private final int mId;
    private final String mTitle;
    private final int mIconRes;

    public MenuBean(int id, String title, int iconRes) {
        mId = id;
        mTitle = title;
        mIconRes = iconRes;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIconRes() {
        return mIconRes;
    }
}
