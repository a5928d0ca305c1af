/*
 * Read-only holder exposing one question's tikuId through a getter.
 */
package com.zendeza.cloud.model;

/**
 * 口算闯关的一道题
 */
public class PassQuestion {
    private String tikuId;

    public String getTikuId() {
        return tikuId;
    }
}
