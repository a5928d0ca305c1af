/*
 * Drives PenWrapper end to end against a SmartPenService run by Robolectric: binding to the
 * service, scanning until exactly one device is found, connecting to it, and receiving a fed pen
 * point through the point listener. Each step posts its callbacks to the main looper, so the test
 * idles the looper before checking what arrived.
 */
package com.example.stukid.penwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.smart.pen.core.model.PointObject;
import com.smart.pen.core.services.SmartPenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PenWrapperTest {
    @Test
    public void scanConnectAndWriteWithThePen() {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the service and runs its onCreate, so it is ready before the wrapper binds.
        SmartPenService service = Robolectric.setupService(SmartPenService.class);
        // Makes a bind to this component return this instance's binder, so the wrapper talks to
        // the service the test feeds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SmartPenService.class), service.onBind(null));
        PenWrapper wrapper = PenWrapper.getInstance(app);
        wrapper.bindPenService("com.smart.pen.core.services.SmartPenService");
        // Runs the queued connection callback, so the wrapper holds the service before scanning.
        shadowOf(Looper.getMainLooper()).idle();

        final List<BLEDevice> found = new ArrayList<>();
        wrapper.startScanDevice(new WrapperListeners.OnScanDeviceListener() {
            @Override
            public void complete(HashMap<String, BLEDevice> deviceList) {
            }

            @Override
            public void find(BLEDevice device) {
                found.add(device);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The scan is expected to find exactly one device.
        assertEquals(1, found.size());

        List<ConnectionState> states = new ArrayList<>();
        // connectDevice answers CONNECTING right away; CONNECTED arrives later through the
        // listener.
        assertEquals(ConnectionState.CONNECTING,
                wrapper.connectDevice(found.get(0).getAddress(), (address, state) -> states.add(state)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(states.contains(ConnectionState.CONNECTED));
        assertTrue(wrapper.isConnected());

        List<Point> points = new ArrayList<>();
        wrapper.startListenPointChange(points::add);
        // The point enters through the service, the same way a real pen's data would.
        service.feedPoint(new PointObject(1050, 400, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Scaled to the wrapper's own scene width and height, the point reads back as the raw 1050
        // and 400 that were fed in.
        assertEquals(1050, points.get(0).getSceneX(wrapper.getSceneWidth()));
        assertEquals(400, points.get(0).getSceneY(wrapper.getSceneHeight()));
        // isRoute carries the true flag given with the point.
        assertTrue(points.get(0).isRoute);
    }
}
