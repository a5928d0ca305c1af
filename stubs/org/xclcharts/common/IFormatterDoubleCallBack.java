/*
 * Stand-in for XCL-Charts' IFormatterDoubleCallBack (org.xclcharts.common): turns a data value
 * into the label drawn beside its dot.
 */
package org.xclcharts.common;

public interface IFormatterDoubleCallBack {
    String doubleFormatter(Double value);
}
