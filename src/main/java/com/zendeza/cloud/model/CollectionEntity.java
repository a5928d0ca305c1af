/*
 * Plain holder for a paper favourites list: a count and each favourite's target id and subject
 * code.
 */
package com.zendeza.cloud.model;

import java.util.List;

/**
 * 试卷收藏列表
 */
public class CollectionEntity {
    public int count;
    public List<Favorite> favorites;

    public static class Favorite {
        public String targetId;
        public String subjectCode;
    }
}
