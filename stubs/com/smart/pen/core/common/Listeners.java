/*
 * Stand-in for the smart pen SDK's listener holder (com.smart.pen.core.common.Listeners): the
 * Bluetooth pen SDK is a device driver that no registry serves, so only the callbacks that
 * PenWrapper implements are here.
 */
package com.smart.pen.core.common;

import com.smart.pen.core.model.DeviceObject;
import com.smart.pen.core.model.PointObject;
import com.smart.pen.core.symbol.ConnectState;

import java.util.HashMap;

public class Listeners {

    public interface OnConnectStateListener {
        void stateChange(String address, ConnectState state);
    }

    public interface OnScanDeviceListener {
        void find(DeviceObject device);

        void complete(HashMap<String, DeviceObject> deviceMap);
    }

    public interface OnPointChangeListener {
        void change(PointObject point);
    }
}
