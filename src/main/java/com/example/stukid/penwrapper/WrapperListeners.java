package com.example.stukid.penwrapper;

import com.smart.pen.core.symbol.LocationState;

import java.util.HashMap;

/**
 * It not the Lower Level Service Events, This Events Warpped, may be some changes about class name.
 */
public class WrapperListeners {

    /**
     * Callback for device connection state changes
     */
    public interface  OnConnectStateListener {

        /**
         * The device connection state changed evcent
         *
         * @param devAddr      Device address
         * @param connectState Device connection state
         */
        public void stateChange(String devAddr, ConnectionState connectState);
    }

    /**
     * Scan the device searched to device object of callback method
     */
    public interface OnScanDeviceListener {

        /**
         * All finnal result
         *
         * @param deviceList
         */
        public void complete(HashMap<String, BLEDevice> deviceList);

        /**
         * Find the device
         *
         * @param device
         */
        public void find(BLEDevice device);
    }

    /**
     * Callback for writing point changes
     */
    public interface OnPointChangeListener {

        /**
         * Every time the coordinate data changes (using data or offline data) will be called this event
         *
         * @param point
         */
        public void change(Point point);
    }

    /**
     * Update pendot call back interface
     */
    public interface OnFixedPointListener {

        /**
         * Dot matrix dots update call back
         *
         * @param FwPoint            The point object of lefttop conner
         * @param FhPoint            The point object of rightbottom conner
         * @param resetLocationState The state of matrix change state
         */
        public void location(Point FwPoint, Point FhPoint, LocationState resetLocationState);
    }
}
