/*
 * Relays Bluetooth pen connection states from the PenWrapper instance to an optional
 * OnStateChangeListener. When the services fail, the connection fails or the pen disconnects
 * unexpectedly, it brings the pen connection fragment back on screen. The wrapper is fetched in
 * onCreate and released in onDestroy. Teardown unbinds the pen service and disconnects a connected
 * pen, after first turning off reconnection so that a later DISCONNECTED state is ignored.
 */
package com.zendeza.cloud.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.example.stukid.penwrapper.ConnectionState;
import com.example.stukid.penwrapper.PenWrapper;
import com.example.stukid.penwrapper.WrapperListeners;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.listeners.OnStateChangeListener;
import com.zendeza.cloud.view.CloudToast;

/**
 * 连接笔的activity
 */
public class CloudPenActivity extends CloudSwipeActivity {
    public static final String TAG = CloudPenActivity.class.getSimpleName();
    protected PenWrapper mPenWrapper;
    /**
     * Cleared only in onDestroy. While it is true, a DISCONNECTED state shows a toast, notifies
     * the listener and reopens the connection fragment.
     */
    protected boolean mNeedReConnect = true;

    /**
     * Optional: every call on it is null-checked, so failures and disconnects still run reConnect
     * when no listener is set.
     */
    protected OnStateChangeListener mOnStateChangeListener;

    /**
     * States not named in the switch are ignored. On failures and disconnects the listener is
     * notified before reConnect, so it sees the state before the connection fragment is shown.
     */
    protected WrapperListeners.OnConnectStateListener mOnConnectStateListener
            = new WrapperListeners.OnConnectStateListener() {
        @Override
        public void stateChange(String device, ConnectionState state) {
            switch (state) {
                case PEN_INIT_COMPLETE:
                    if (mOnStateChangeListener != null) {
                        mOnStateChangeListener.onPenInitComplete();
                    }
                    break;
                case CONNECTED:
                    if (mOnStateChangeListener != null) {
                        mOnStateChangeListener.onConnected();
                    }
                    break;
                case SERVICES_FAIL:
                    if (mOnStateChangeListener != null) {
                        mOnStateChangeListener.onServiceFail();
                    }
                    reConnect();
                    break;
                case CONNECT_FAIL:
                    if (mOnStateChangeListener != null) {
                        mOnStateChangeListener.onConnectFail();
                    }
                    reConnect();
                    break;
                case DISCONNECTED:
                    if (mNeedReConnect) {
                        CloudToast.create(CloudPenActivity.this
                                , getString(R.string.disconnected),
                                2000).show();
                        if (mOnStateChangeListener != null) {
                            mOnStateChangeListener.onDisconnected();
                        }
                        reConnect();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands the wrapper the application context rather than this activity, whose lifetime is
        // shorter.
        mPenWrapper = PenWrapper.getInstance(CloudApplication.getInstance().getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPenWrapper.isBindPenService) {
            mPenWrapper.unBindPenService();
        }
        if (mPenWrapper.isConnected()) {
            // Must be cleared before disconnectDevice, so a DISCONNECTED state reported for this
            // teardown skips the toast, the listener and reConnect.
            mNeedReConnect = false;
            mPenWrapper.disconnectDevice();
        }
    }


    /**
     * 连接蓝牙失败或断开，跳转到连接页面并重新连接
     */
    private void reConnect() {
        // Releases the current service binding before the connection fragment is shown again.
        if (mPenWrapper.isBindPenService) {
            mPenWrapper.unBindPenService();
        }
        showPenConnectionFragment();
    }

    /**
     * 观察蓝牙连接状态
     *
     * @param onStateChangeListener 需要处理的监听器
     */
    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        mOnStateChangeListener = onStateChangeListener;
    }


    /**
     * Reuses the fragment found under the tag "PenConnectionFragment" when one exists: a hidden
     * one is shown, and onFragmentResume is called by hand because showing an existing fragment
     * does not rerun its resume lifecycle. Otherwise a new instance is added to R.id.container and
     * pushed onto the back stack under this class's TAG.
     */
    private void showPenConnectionFragment() {
        FragmentTransaction ft = getSupportFragmentTransaction();

        PenConnectionFragment fragment = (PenConnectionFragment) findFragment("PenConnectionFragment");
        if (fragment == null) {
            fragment = PenConnectionFragment.newInstance();
            ft.add(R.id.container, fragment
                    , "PenConnectionFragment")
                    .addToBackStack(TAG);
        } else {
            if (fragment.isHidden()) {
                ft.show(fragment);
            }
            fragment.onFragmentResume();
        }
        // Unlike commit, commitAllowingStateLoss does not throw when a state callback arrives
        // after the activity has saved its state.
        ft.commitAllowingStateLoss();
    }
}
