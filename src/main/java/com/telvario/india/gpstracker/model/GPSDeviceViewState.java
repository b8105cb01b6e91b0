package com.telvario.india.gpstracker.model;

/**
 * What a device row shows besides the device itself: whether it is the selected device and
 * whether a request for it is running.
 */
public class GPSDeviceViewState {
    private boolean mActivated;
    private boolean mRequesting;

    public boolean isActivated() {
        return mActivated;
    }

    public void setActivated(boolean activated) {
        mActivated = activated;
    }

    public boolean isRequesting() {
        return mRequesting;
    }

    public void setRequesting(boolean requesting) {
        mRequesting = requesting;
    }
}
