/*
 * Supplies a string that describes the device, in whatever form implementations produce it.
 */
package com.calravik.retail.android.internal.service;

public interface DeviceInfoProvider {
    String getDeviceInfo();
}
