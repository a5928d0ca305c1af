/*
 * Defines ten distinct int codes, 0 through 9, arranged in blank-line groups; the class holds only
 * constants, so callers compare or store these values directly.
 */
package com.zendeza.cloud.util;

public class BonusPointType {

    public static final int CREATE_CLASS = 0;
    public static final int LOGIN_EVERYDAY = 1;

    public static final int ASSIGN_HOMEWORK = 2;
    public static final int ASSIGN_MESSAGE = 3;
    public static final int ASSIGN_PAPER= 4;
    public static final int REMIND_EXERCISE = 5;

    public static final int CORRECT_MESSAGE = 6;
    public static final int CORRECT_PAPER = 7;
    public static final int SINGLE_EXERCISE_REPORT = 8;
    public static final int CLASS_REPORT = 9;

}
