/*
 * Stand-in for the smart pen SDK's pen service (com.smart.pen.core.services.PenService): the
 * real one drives a Bluetooth pen, which is a device and is not rebuilt. This one is a local
 * service that PenWrapper starts and binds; its scan finds one stand-in pen, the connection to
 * it is made by SmartPenService, and the points that a test or a run feeds it with feedPoint
 * are handed on to the point listener, on the main thread, as the pen's would be.
 */
package com.smart.pen.core.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.smart.pen.core.common.Listeners;
import com.smart.pen.core.model.DeviceObject;
import com.smart.pen.core.model.PointObject;
import com.smart.pen.core.symbol.ConnectState;
import com.smart.pen.core.symbol.SceneType;

import java.util.HashMap;

public abstract class PenService extends Service {

    /** The one pen that a scan finds. */
    public static final DeviceObject STAND_IN_PEN = new DeviceObject("Smart Pen", "00:11:22:33:44:55");
    /** A4 paper in scene units (tenths of a millimetre). */
    private static final int A4_WIDTH = 2100;
    private static final int A4_HEIGHT = 2970;

    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected ConnectState mConnectState = ConnectState.NOTHING;
    protected Listeners.OnConnectStateListener mOnConnectStateListener;
    protected String mConnectedAddress;
    private Listeners.OnPointChangeListener mOnPointChangeListener;
    private SceneType mSceneType = SceneType.A4;
    private Runnable mScan;

    public class LocalBinder extends Binder {
        public PenService getService() {
            return PenService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void scanDevice(final Listeners.OnScanDeviceListener listener) {
        stopScanDevice();
        mScan = new Runnable() {
            @Override
            public void run() {
                mScan = null;
                listener.find(STAND_IN_PEN);
                HashMap<String, DeviceObject> deviceMap = new HashMap<>();
                deviceMap.put(STAND_IN_PEN.address, STAND_IN_PEN);
                listener.complete(deviceMap);
            }
        };
        // The SDK's scan searches over Bluetooth and reports pens as they answer; here the one pen
        // and the finished map both arrive on the next turn of the main looper, never inside
        // scanDevice itself, and a stopScanDevice before then drops them both.
        mHandler.post(mScan);
    }

    public void stopScanDevice() {
        if (mScan != null) {
            mHandler.removeCallbacks(mScan);
            mScan = null;
        }
    }

    public void disconnectDevice() {
        if (mConnectedAddress != null) {
            String address = mConnectedAddress;
            mConnectedAddress = null;
            mConnectState = ConnectState.DISCONNECTED;
            notifyState(address, ConnectState.DISCONNECTED);
        }
    }

    public ConnectState checkDeviceConnect() {
        return mConnectState;
    }

    protected void notifyState(String address, ConnectState state) {
        if (mOnConnectStateListener != null) {
            mOnConnectStateListener.stateChange(address, state);
        }
    }

    public void setOnPointChangeListener(Listeners.OnPointChangeListener listener) {
        mOnPointChangeListener = listener;
    }

    /** Hands a point of the connected pen on to the point listener. */
    public void feedPoint(final PointObject point) {
        point.sceneWidth = getSceneWidth();
        point.sceneHeight = getSceneHeight();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnectedAddress != null && mOnPointChangeListener != null) {
                    mOnPointChangeListener.change(point);
                }
            }
        });
    }

    public int getSceneWidth() {
        return isLandscape() ? sceneLongSide() : sceneShortSide();
    }

    public int getSceneHeight() {
        return isLandscape() ? sceneShortSide() : sceneLongSide();
    }

    private boolean isLandscape() {
        return mSceneType == SceneType.A4_horizontal || mSceneType == SceneType.A5_horizontal;
    }

    private boolean isA5() {
        return mSceneType == SceneType.A5 || mSceneType == SceneType.A5_horizontal;
    }

    private int sceneShortSide() {
        return isA5() ? A4_HEIGHT / 2 : A4_WIDTH;
    }

    private int sceneLongSide() {
        return isA5() ? A4_WIDTH : A4_HEIGHT;
    }

    public SceneType getSceneType() {
        return mSceneType;
    }

    public void setSceneType(SceneType type) {
        mSceneType = type;
    }
}
