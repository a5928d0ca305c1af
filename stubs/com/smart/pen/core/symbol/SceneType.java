/*
 * Stand-in for the smart pen SDK's scene types (com.smart.pen.core.symbol.SceneType): the paper
 * the pen writes on; the values are the ones penwrapper.WrapperSceneType uses.
 */
package com.smart.pen.core.symbol;

public enum SceneType {
    NOTHING(0),
    A4(1),
    A5(2),
    A4_horizontal(3),
    A5_horizontal(4),
    CUSTOM(5);

    private final int value;

    SceneType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public static SceneType toSceneType(int value) {
        return value >= 0 && value < SceneType.values().length ? SceneType.values()[value] : NOTHING;
    }
}
