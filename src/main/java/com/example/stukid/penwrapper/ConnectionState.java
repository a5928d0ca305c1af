/*
 * Maps the SDK's integer connection states to named values and back.
 */
package com.example.stukid.penwrapper;

/**
 * Pen connection states; the values are the SDK ConnectState values
 */
public enum ConnectionState {
    NOTHING(0),
    CONNECTING(1),
    CONNECTED(2),
    PEN_INIT_COMPLETE(3),
    SERVICES_FAIL(4),
    CONNECT_FAIL(5),
    DISCONNECTED(6);

    private final int value;

    ConnectionState(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public static ConnectionState toConnectionState(int value) {
        // Lookup is by ordinal, so each value must equal its declaration position.
        return value >= 0 && value < ConnectionState.values().length ? ConnectionState.values()[value] : NOTHING;
    }
}
