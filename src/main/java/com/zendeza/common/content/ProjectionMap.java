/*
 * Insertion-ordered column-to-expression map, filled only through its Builder so every value is
 * already in the "expression AS column" form a query projection needs.
 */
package com.zendeza.common.content;

import java.util.LinkedHashMap;

/**
 * Column name to SQL expression map for {@link android.database.sqlite.SQLiteQueryBuilder#setProjectionMap}.
 * Keeps the order the columns were added in, so a null projection returns them in that order.
 */
public class ProjectionMap extends LinkedHashMap<String, String> {

    /**
     * Private so that only Builder creates instances.
     */
    private ProjectionMap() {
    }

    public static class Builder {

        private final ProjectionMap mMap = new ProjectionMap();

        /**
         * Maps {@code column} to {@code expression}; when they differ the expression is selected
         * "AS" the column, so the cursor still carries the column's name.
         */
        public Builder add(String column, String expression) {
            // add("_id", "_id") stores "_id"; add("title", "notes.title") stores "notes.title AS
            // title". Adding the same column again replaces its value but keeps its first
            // position.
            mMap.put(column, column.equals(expression) ? column : expression + " AS " + column);
            return this;
        }

        /**
         * Returns the builder's own map, so later add calls on the same builder change it too.
         */
        public ProjectionMap build() {
            return mMap;
        }
    }
}
