package com.obdaro.android.common.ads;

/**
 * The device kinds of mediation configs. The id is the "device_id" of a config entry and the
 * same device type id that ad and metric requests send.
 */
public enum DeviceType {
    ANDROID("1");

    private final String mId;

    DeviceType(final String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
