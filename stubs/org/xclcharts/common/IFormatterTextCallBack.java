/*
 * Stand-in for XCL-Charts' IFormatterTextCallBack (org.xclcharts.common): turns an axis tick
 * value into its label.
 */
package org.xclcharts.common;

public interface IFormatterTextCallBack {
    String textFormatter(String value);
}
