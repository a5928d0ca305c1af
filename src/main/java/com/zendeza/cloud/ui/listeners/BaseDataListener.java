/*
 * A base class for data callbacks with an empty default, so subclasses override only the events
 * they need.
 */
package com.zendeza.cloud.ui.listeners;

import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.User;

import java.util.List;

public abstract class BaseDataListener {

    /**
     * 查询班级信息结束
     */
    public void onQueryClazzInfoFinish(User user, List<Clazz> classes) {
    }

}
