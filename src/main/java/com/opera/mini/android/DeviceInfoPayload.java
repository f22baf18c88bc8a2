/*
 * Wraps a BrowserApi so the device id, subscriber id and capabilities are queried only when the
 * payload is turned into text, anew each time.
 */
package com.opera.mini.android;

import com.opera.mini.BrowserApi;

/**
 * The device's identity as the platform reports it: device id, subscriber id and capabilities.
 */
final class DeviceInfoPayload {
    private final BrowserApi api;

    DeviceInfoPayload(BrowserApi api) {
        this.api = api;
    }

    /** Asks the platform now; the telephony queries may take a while. */
    @Override
    public String toString() {
        return "device=" + api.getDeviceId() + ";subscriber=" + api.getSubscriberId()
                + ";capabilities=" + api.getCapabilities();
    }
}
