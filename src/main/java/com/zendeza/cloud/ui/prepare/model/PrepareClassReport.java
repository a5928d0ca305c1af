/*
 * Wraps a status code, a message and a ClassReportResult payload in a Serializable envelope;
 * toString nests the result's own toString.
 */
package com.zendeza.cloud.ui.prepare.model;

import java.io.Serializable;

public class PrepareClassReport implements Serializable{

    public int code;
    public String msg;
    public ClassReportResult result;

    @Override
    public String toString()
    {
        return "PrepareClassReport{" + "code=" + code + ", msg='" + msg + '\'' + ", result=" + result + '}';
    }
}
