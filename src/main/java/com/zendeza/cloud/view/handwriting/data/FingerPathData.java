/*
 * Plain data holder; the points are flattened, so n points take 2n floats.
 */
package com.zendeza.cloud.view.handwriting.data;

/**
 * The points of a finger stroke, as x,y pairs, and the pen colour they were drawn in.
 */
public class FingerPathData {
    public float[] fingerPath;
    public int penColor;
}
