/*
 * Stand-in for the smart pen SDK's scanned device (com.smart.pen.core.model.DeviceObject): a
 * pen found by a scan, known by its name and Bluetooth address.
 */
package com.smart.pen.core.model;

public class DeviceObject {
    public final String name;
    public final String address;

    public DeviceObject(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
