/*
 * Builds the tree for TreeListViewAdapter in three passes. First every bean becomes a Node by
 * reflection. Then the nodes are keyed by id in list order and linked to their parents. Finally
 * the roots are walked depth-first to produce the flat list, setting the initial expansion on the
 * way. filterVisibleNode is run on that full list whenever expansion changes, and it also
 * refreshes each shown node's icon.
 */
package com.zendeza.cloud.widgets.tree;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a flat list of beans into tree nodes in display order, and picks the nodes to show.
 * <p>
 * Beans are read by their fields: {@code _id} (or {@code id}), {@code parentId} and {@code name},
 * and, where the bean has them, {@code type} and {@code point}.
 */
public class TreeHelper {

    /**
     * Returns all nodes in depth-first order (each parent before its children, siblings in list
     * order); nodes up to the given level are expanded: 0 leaves all collapsed, 1 opens the roots.
     */
    public static <T> List<Node> getSortedNodes(List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        List<Node> result = new ArrayList<Node>();
        if (datas == null) {
            return result;
        }
        // The linked map keeps the beans' order, which fixes the order of roots and siblings. A
        // repeated id keeps its first bean and drops the rest.
        Map<String, Node> byId = new LinkedHashMap<String, Node>();
        for (T data : datas) {
            Node node = convertToNode(data);
            if (!byId.containsKey(node.getId())) {
                byId.put(node.getId(), node);
            }
        }
        List<Node> roots = new ArrayList<Node>();
        for (Node node : byId.values()) {
            // A null parent id, a parent id not found in the list, or a node naming itself as
            // parent makes the node a root.
            Node parent = node.getpId() == null ? null : byId.get(node.getpId());
            if (parent != null && parent != node) {
                node.setParent(parent);
                parent.getChildren().add(node);
            } else {
                roots.add(node);
            }
        }
        for (Node root : roots) {
            // Roots start at level 1 here, so defaultExpandLevel 2 expands the roots and their
            // children.
            addNode(result, root, defaultExpandLevel, 1);
        }
        return result;
    }

    /**
     * The nodes to show: roots, and nodes whose ancestors are all expanded. Icons follow the
     * expand state.
     */
    public static List<Node> filterVisibleNode(List<Node> nodes) {
        List<Node> result = new ArrayList<Node>();
        if (nodes == null) {
            return result;
        }
        for (Node node : nodes) {
            if (node.isVisible()) {
                setNodeIcon(node);
                result.add(node);
            }
        }
        return result;
    }

    private static void addNode(List<Node> nodes, Node node, int defaultExpandLevel, int currentLevel) {
        nodes.add(node);
        // Example: with defaultExpandLevel 1, a root (currentLevel 1) is expanded and its children
        // (currentLevel 2) stay closed.
        if (defaultExpandLevel >= currentLevel) {
            node.setExpand(true);
        }
        for (Node child : node.getChildren()) {
            addNode(nodes, child, defaultExpandLevel, currentLevel + 1);
        }
    }

    private static void setNodeIcon(Node node) {
        if (node.isLeaf()) {
            node.setIcon(-1);
        } else {
            // Uses the platform arrow drawables: up for an expanded node, down for a collapsed
            // one.
            node.setIcon(node.isExpand() ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        }
    }

    private static Node convertToNode(Object data) throws IllegalAccessException {
        // A missing _id field falls back to id. If both are absent the id becomes the string
        // "null", so all such beans share one key and only the first is kept.
        Object id = read(data, "_id");
        if (id == null) {
            id = read(data, "id");
        }
        Object pId = read(data, "parentId");
        Object name = read(data, "name");
        Node node = new Node(String.valueOf(id), pId == null ? null : String.valueOf(pId),
                name == null ? "" : String.valueOf(name));
        Object type = read(data, "type");
        // type and point are used only when the field holds a Number such as an Integer or a Long;
        // otherwise they stay 0.
        if (type instanceof Number) {
            node.setType(((Number) type).intValue());
        }
        Object point = read(data, "point");
        if (point instanceof Number) {
            node.setPoint(((Number) point).intValue());
        }
        return node;
    }

    private static Object read(Object data, String fieldName) throws IllegalAccessException {
        // Walks up the class chain so that inherited fields are found. A field declared in the
        // nearest class wins.
        for (Class<?> c = data.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                // This lets private fields be read.
                field.setAccessible(true);
                return field.get(data);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
