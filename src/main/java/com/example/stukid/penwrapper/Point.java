/*
 * Copies one SDK point into plain fields and scales its raw coordinates to any display window on
 * request.
 */
package com.example.stukid.penwrapper;

import com.smart.pen.core.model.PointObject;

/**
 * A pen point (wraps the SDK's PointObject), in scene units
 */
public class Point {

    /**
     * True while the pen tip is down, so the point continues a stroke
     */
    public boolean isRoute;
    public BatteryState battery;
    private final int x;
    private final int y;
    private final int sceneWidth;
    private final int sceneHeight;

    public Point(PointObject pointObject) {
        isRoute = pointObject.isRoute;
        battery = pointObject.isLowBattery ? BatteryState.LOW : BatteryState.NORMAL;
        x = pointObject.originalX;
        y = pointObject.originalY;
        sceneWidth = pointObject.sceneWidth;
        sceneHeight = pointObject.sceneHeight;
    }

    /**
     * @param showWidth Width of the window the scene is shown in
     * @return The x coordinate scaled to that window
     */
    public int getSceneX(int showWidth) {
        // Multiplies before dividing to keep precision: x 1050 in a 2100-wide scene on a 1080-wide
        // window gives 540. A zero scene width gives 0 instead of dividing by zero.
        return sceneWidth > 0 ? x * showWidth / sceneWidth : 0;
    }

    /**
     * @param showHeight Height of the window the scene is shown in
     * @return The y coordinate scaled to that window
     */
    public int getSceneY(int showHeight) {
        // The same scaling for y: 1485 of 2970 on a 1527-high window gives 763.
        return sceneHeight > 0 ? y * showHeight / sceneHeight : 0;
    }
}
