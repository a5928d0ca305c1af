/*
 * Two-level battery flag that Point sets from the SDK's low-battery bit.
 */
package com.example.stukid.penwrapper;

/**
 * Battery level reported with each pen point
 */
public enum BatteryState {
    NORMAL,
    LOW
}
