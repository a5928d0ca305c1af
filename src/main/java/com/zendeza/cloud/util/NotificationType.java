/*
 * Notification type codes, with a mapper from exercise types to those codes.
 */
package com.zendeza.cloud.util;

public class NotificationType
{
    public static final int NOTIFY_EXERCISE_HOMEWORK = 0;
    public static final int NOTIFY_EXERCISE_MESSAGE = 1;
    public static final int NOTIFY_EXERCISE_EXAM = 2;
    public static final int NOTIFY_TEACHER_JOIN = 3;

    /**
     * Maps exercise type 0, 1 or 2 to the equal notification code; any other value, including 3,
     * gives -1, so NOTIFY_TEACHER_JOIN is never returned.
     */
    public static int getType(int exerType)
    {
        switch (exerType)
        {
            case 0:
                exerType = NOTIFY_EXERCISE_HOMEWORK;
                break;

            case 1:
                exerType = NOTIFY_EXERCISE_MESSAGE;
                break;

            case 2:
                exerType = NOTIFY_EXERCISE_EXAM;
                break;

            default:
                exerType = -1;
                break;
        }

        return exerType;
    }

}
