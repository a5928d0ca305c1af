/*
 * Stand-in for the smart pen SDK's connection states (com.smart.pen.core.symbol.ConnectState);
 * the values are the ones penwrapper.ConnectionState looks up.
 */
package com.smart.pen.core.symbol;

public enum ConnectState {
    NOTHING(0),
    CONNECTING(1),
    CONNECTED(2),
    PEN_INIT_COMPLETE(3),
    SERVICES_FAIL(4),
    CONNECT_FAIL(5),
    DISCONNECTED(6);

    private final int value;

    ConnectState(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
