/*
 * Plain holder for a list of children, each with an id, user name, nickname, school name and
 * avatar.
 */
package com.zendeza.cloud.model;

import java.util.List;

/**
 * 家长绑定的孩子列表
 */
public class Children {
    public List<Children_> children;

    public static class Children_ {
        public String id;
        public String userName;
        public String userNickName;
        public String schoolName;
        public String avatar;
    }
}
