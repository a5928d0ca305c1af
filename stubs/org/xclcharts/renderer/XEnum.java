/*
 * Stand-in for XCL-Charts' XEnum (org.xclcharts.renderer): the drawing styles the radar chart
 * stand-in knows.
 */
package org.xclcharts.renderer;

public class XEnum {

    /** A series drawn as a filled area or as its outline. */
    public enum DataAreaStyle {
        FILL,
        STROKE
    }

    /** How a series marks its values: a filled dot or a ring. */
    public enum DotStyle {
        DOT,
        RING
    }

    public enum LineStyle {
        SOLID,
        DASH
    }
}
