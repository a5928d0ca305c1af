/*
 * Exposes a scanned pen's name and address from the SDK object it wraps.
 */
package com.example.stukid.penwrapper;

import com.smart.pen.core.model.DeviceObject;

/**
 * A pen found by a scan (wraps the SDK's DeviceObject)
 */
public class BLEDevice {

    /**
     * Kept as given; the getters read its fields on every call.
     */
    private final DeviceObject device;

    public BLEDevice(DeviceObject device) {
        this.device = device;
    }

    public String getName() {
        return device.name;
    }

    /**
     * @return This device BLE protocol address, the one connectDevice takes
     */
    public String getAddress() {
        return device.address;
    }
}
