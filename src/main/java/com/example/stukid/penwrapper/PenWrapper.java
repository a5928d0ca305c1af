package com.example.stukid.penwrapper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.smart.pen.core.common.Listeners;
import com.smart.pen.core.model.DeviceObject;
import com.smart.pen.core.model.PointObject;
import com.smart.pen.core.services.PenService;
import com.smart.pen.core.services.SmartPenService;
import com.smart.pen.core.symbol.ConnectState;
import com.smart.pen.core.symbol.SceneType;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps Smart Pen Service (Receive writing data and transfer to Point objects)
 */
public class PenWrapper {

    private static final String TAG = PenWrapper.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call. Only the context from that first call is kept.
     */
    private static PenWrapper instance;
    /**
     * Holds the result of bindService. It is cleared by unBindPenService, or by bindPenService
     * when the service is not running.
     */
    public boolean isBindPenService;
    private Context penAppCtx;
    private WrapperListeners.OnScanDeviceListener onWrapperScanDeviceListener;
    /**
     * These adapters turn library callbacks into wrapper types. They forward to listeners that
     * only the matching start or connect method sets.
     */
    private Listeners.OnScanDeviceListener onScanDeviceListener = new Listeners.OnScanDeviceListener() {
        @Override
        public void find(DeviceObject device) {
            BLEDevice bleDevice = new BLEDevice(device);
            onWrapperScanDeviceListener.find(bleDevice);
        }

        @Override
        public void complete(HashMap<String, DeviceObject> deviceMap) {
            // Keys are copied unchanged; only the values are wrapped.
            HashMap<String, BLEDevice> bleDeviceMap = new HashMap<>();
            for (Map.Entry<String, DeviceObject> entry : deviceMap.entrySet()) {
                BLEDevice bleDevice = new BLEDevice(entry.getValue());
                bleDeviceMap.put(entry.getKey(), bleDevice);
            }
            onWrapperScanDeviceListener.complete(bleDeviceMap);
        }
    };
    private WrapperListeners.OnConnectStateListener onWrapperConnectStateListener;
    private Listeners.OnConnectStateListener onConnectStateListener = new Listeners.OnConnectStateListener() {

        @Override
        public void stateChange(String address, ConnectState state) {
            // The wrapper state is looked up from the library state's integer value.
            ConnectionState wrapperState = ConnectionState.toConnectionState(state.getValue());  // auto translate value to enum type
            onWrapperConnectStateListener.stateChange(address, wrapperState);
        }
    };
    private WrapperListeners.OnPointChangeListener onWrapperPointChangeListener;
    private Listeners.OnPointChangeListener onPointChangeListener = new Listeners.OnPointChangeListener() {
        @Override
        public void change(PointObject pointObject) {
            Point point = new Point(pointObject);
            onWrapperPointChangeListener.change(point);
        }
    };
    /**
     * Smart Pen Processing Service
     */
    private PenService mPenService;
    /**
     * Created once and reused. onServiceDisconnected clears it, so the next bind creates a new
     * one.
     */
    private ServiceConnection mPenServiceConnection;
    private Intent mPenServiceIntent;

    // Use singleton mode to make sure only have one PenWrapper object in one process
    private PenWrapper(Context appContext) {
        penAppCtx = appContext;
        isBindPenService = false;
    }

    /**
     * Get PenWarpper Instance (Only one PenWarpper at same time)
     *
     * @param appContext
     */
    public static PenWrapper getInstance(Context appContext) {

        if (instance == null) {
            instance = new PenWrapper(appContext);
        }

        return instance;
    }

    /**
     * Start to scan device and invoke call back listener when found device
     *
     * @param onWrapperScanDeviceListener
     */
    public void startScanDevice(WrapperListeners.OnScanDeviceListener onWrapperScanDeviceListener) {

        this.onWrapperScanDeviceListener = onWrapperScanDeviceListener;
        // This is null until onServiceConnected runs. Calling it before then throws a
        // NullPointerException, as do stopScanDevice and the scene methods.
        PenService ps = getPenService();
        ps.scanDevice(this.onScanDeviceListener);
    }

    /**
     * Stop scan device (Stop scan device thread)
     */
    public void stopScanDevice() {
        mPenService.stopScanDevice();
    }

    /**
     * Connect device based on device address
     *
     * @param address                     This device BLE protocol address
     * @param onWrapperConnectStateListener This call back will be invoked when the event "connection state changed" triggered
     * @return Return the result about firstly execute connect (may not success)
     */
    public ConnectionState connectDevice(String address, WrapperListeners.OnConnectStateListener onWrapperConnectStateListener) {

        ConnectionState state;
        this.onWrapperConnectStateListener = onWrapperConnectStateListener;

        if (mPenService != null) {
            // The cast requires the bound service to be a SmartPenService.
            ConnectState connectState = ((SmartPenService) mPenService).connectDevice(onConnectStateListener, address);
            state = ConnectionState.toConnectionState(connectState.getValue());
        } else {
            // With no service, the listener is still stored but is never registered.
            state = ConnectionState.NOTHING;
        }

        return state;
    }

    /**
     * Disconnect the connected device
     */
    public void disconnectDevice() {
        if (mPenService != null) {
            mPenService.disconnectDevice();
        }
    }

    /**
     * Whether it is connected
     *
     * @return Return the result whether it is connected
     */
    public boolean isConnected() {

        return (mPenService != null)
                && mPenService.checkDeviceConnect() == ConnectState.CONNECTED;
    }

    /**
     * Listen point change action
     *
     * @param onWrapperPointChangeListener
     */
    public void startListenPointChange(WrapperListeners.OnPointChangeListener onWrapperPointChangeListener) {

        this.onWrapperPointChangeListener = onWrapperPointChangeListener;
        // A listener stored while the service is null is not attached. The call has to be repeated
        // after the service connects.
        if (mPenService != null) mPenService.setOnPointChangeListener(onPointChangeListener);
    }

    /**
     * Stop listen point change
     */
    public void stopListenPointChange() {
        if (mPenService != null) mPenService.setOnPointChangeListener(null);
    }

    /**
     * Get scene width
     *
     * @return Scene of width
     */
    public int getSceneWidth() {
        return getPenService().getSceneWidth();
    }

    /**
     * Get scene height
     *
     * @return Scene of height
     */
    public int getSceneHeight() {
        return getPenService().getSceneHeight();
    }

    public PenService getPenService() {
        return mPenService;
    }

    /**
     * Get current used scene type
     *
     * @return Current scene type
     */
    public WrapperSceneType getSceneType() {
        return WrapperSceneType.toSceneType(mPenService.getSceneType().getValue());
    }

    /**
     * The scene means the paper or panel and has custom according to user defined, this method is setting the scene type
     *
     * @param type The scene type to use
     */
    public void setSceneType(WrapperSceneType type) {
        mPenService.setSceneType(SceneType.toSceneType(type.getValue()));
    }

    /**
     * Get the intent used to start and bind the pen service, created on first use
     *
     * @param service The fully-qualified name of the implement PenService
     * @return The intent of the pen service, or null if the name is not supported
     */
    public Intent getPenServiceIntent(String service) {
        // The intent is cached after the first match, so later calls ignore the service argument.
        // Other names return null until a match occurs.
        if (null == mPenServiceIntent) {
            if ("com.smart.pen.core.services.SmartPenService".equals(service))
                mPenServiceIntent = new Intent(penAppCtx, SmartPenService.class);
        }
        return mPenServiceIntent;
    }

    private ServiceConnection getPenServiceConnection() {

        if (mPenServiceConnection == null) {

            mPenServiceConnection = new ServiceConnection() {

                /**
                 * 这个call back当成功绑定服务之后就会触发
                 */
                public void onServiceConnected(ComponentName className, IBinder rawBinder) {

                    Log.v(TAG, "service connected");

                    // The cast requires an in-process service whose binder is a
                    // PenService.LocalBinder.
                    mPenService = ((PenService.LocalBinder) rawBinder).getService();
                }

                /**
                 * 这个call back会在与服务意外断开时触发
                 */
                public void onServiceDisconnected(ComponentName classname) {

                    Log.v(TAG, "service disconnected");

                    mPenService = null;
                    // With the connection cleared, unBindPenService only resets the flag and does
                    // not call unbindService.
                    mPenServiceConnection = null;
                }
            };
        }

        return mPenServiceConnection;
    }

    private void startPenService(String service) {
        penAppCtx.startService(getPenServiceIntent(service));
    }

    private void stopPenService(String service) {
        penAppCtx.stopService(getPenServiceIntent(service));
    }

    /**
     * 判断服务是否还在运行
     *
     * @param penServiceClassName
     */
    private boolean isServiceRunning(String penServiceClassName) {

        ActivityManager manager;
        boolean isRunning = false;

        manager = (ActivityManager) penAppCtx.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            // Class names must match exactly.
            if (service.service.getClassName().compareTo(penServiceClassName) == 0) {

                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    /**
     * 绑定服务，服务未运行时先启动服务
     */
    public void bindPenService(String penServiceClassName) {

        // Start service
        if (!isServiceRunning(penServiceClassName)) {
            // A service that is not running has no live binding, so the flag is cleared to force a
            // rebind.
            isBindPenService = false;
            // Starting the service explicitly keeps it alive after unbinding until stopService is
            // called.
            startPenService(penServiceClassName);
        }

        // Bind service
        if (!isBindPenService) {
            // True means only that the bind request was accepted. mPenService is set later, in
            // onServiceConnected.
            isBindPenService = penAppCtx.bindService(getPenServiceIntent(penServiceClassName),
                    getPenServiceConnection(),
                    Context.BIND_AUTO_CREATE);
            // This is logged whatever bindService returned.
            Log.v(TAG, "Service bound.");
        }
    }

    /**
     * 解绑服务
     */
    public void unBindPenService() {

        if (isBindPenService) {

            if (mPenServiceConnection != null) {
                penAppCtx.unbindService(mPenServiceConnection);
            }
            isBindPenService = false;
        }
    }
}
