/*
 * Scene types with numeric codes, converted from and to the pen library's scene type by number.
 */
package com.example.stukid.penwrapper;

public enum WrapperSceneType {
    NOTHING(0),
    A4(1),
    A5(2),
    A4_horizontal(3),
    A5_horizontal(4),
    CUSTOM(5);

    private final int value;

    WrapperSceneType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public static WrapperSceneType toSceneType(int value) {
        // Indexing values() relies on codes 0 to 5 matching declaration order, so 7 or -1 returns
        // NOTHING.
        return value >= 0 && value < WrapperSceneType.values().length ? WrapperSceneType.values()[value] : NOTHING;
    }
}
