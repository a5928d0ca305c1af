/*
 * Stand-in for the smart pen SDK's Bluetooth pen service
 * (com.smart.pen.core.services.SmartPenService), declared in the manifest: connecting to the
 * stand-in pen that PenService's scan finds reports CONNECTING at once, then CONNECTED and
 * PEN_INIT_COMPLETE on the main thread; any other address fails to connect.
 */
package com.smart.pen.core.services;

import com.smart.pen.core.common.Listeners;
import com.smart.pen.core.symbol.ConnectState;

public class SmartPenService extends PenService {

    public ConnectState connectDevice(Listeners.OnConnectStateListener listener, final String address) {
        mOnConnectStateListener = listener;
        if (!STAND_IN_PEN.address.equals(address)) {
            mConnectState = ConnectState.CONNECT_FAIL;
            return mConnectState;
        }
        mConnectState = ConnectState.CONNECTING;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnectedAddress = address;
                mConnectState = ConnectState.CONNECTED;
                notifyState(address, ConnectState.CONNECTED);
                notifyState(address, ConnectState.PEN_INIT_COMPLETE);
            }
        });
        return mConnectState;
    }
}
