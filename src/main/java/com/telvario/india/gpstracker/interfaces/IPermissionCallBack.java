package com.telvario.india.gpstracker.interfaces;

/**
 * The outcome of PermissionUtil.checkPermission.
 */
public interface IPermissionCallBack {

    void onPermissionGranted();

    /** Not granted, and the user should be told why before being asked. */
    void onShouldShowRequestPermissionRationale();

    /** Not granted; ask directly. */
    void onShouldNotShowRequestPermissionRationale();
}
