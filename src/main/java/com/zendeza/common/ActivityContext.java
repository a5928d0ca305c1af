/*
 * Lets code that lives inside an activity hand out that activity as a Context.
 */
package com.zendeza.common;

import android.content.Context;

/**
 * Something that lives inside an activity and can hand out that activity as a Context.
 */
public interface ActivityContext {

    Context getActivityContext();
}
