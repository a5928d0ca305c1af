/*
 * Stand-in for the smart pen SDK's pen point (com.smart.pen.core.model.PointObject): a position
 * of the pen tip in scene units (the paper measured by the pen), whether the tip is down and
 * whether the pen's battery is low. PenService fills in the scene size when it hands a point on.
 */
package com.smart.pen.core.model;

public class PointObject {
    public int originalX;
    public int originalY;
    /** True while the tip touches the paper (a stroke is being drawn). */
    public boolean isRoute;
    public boolean isLowBattery;
    public int sceneWidth;
    public int sceneHeight;

    public PointObject(int originalX, int originalY, boolean isRoute) {
        this.originalX = originalX;
        this.originalY = originalY;
        this.isRoute = isRoute;
    }
}
