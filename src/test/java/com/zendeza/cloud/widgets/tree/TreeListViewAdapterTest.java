/*
 * Checks the tree adapter on a small file tree given out of order. It links children to parents,
 * flattens the nodes depth first and shows only the children of expanded nodes. It expands and
 * collapses by visible position. It spreads a point edit to the leaves while keeping the static
 * total of selected points in step.
 */
package com.zendeza.cloud.widgets.tree;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zendeza.cloud.view.tree.bean.FileBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TreeListViewAdapterTest {

    /** 1 (children 11, 12 (child 121)), 2; the list gives a child before its parent. */
    private TreeListViewAdapter<FileBean> adapter(int expandLevel) throws Exception {
        // Parent id 0, which no bean has, makes 1 and 2 roots.
        List<FileBean> beans = Arrays.asList(new FileBean(121, 12, "121", "", 0),
                new FileBean(1, 0, "1", "", 0), new FileBean(11, 1, "11", "", 0),
                new FileBean(12, 1, "12", "", 0), new FileBean(2, 0, "2", "", 0));
        // getConvertView only hands back the recycled view, because these tests never draw rows.
        return new TreeListViewAdapter<FileBean>(new ListView(RuntimeEnvironment.getApplication()),
                RuntimeEnvironment.getApplication(), beans, expandLevel) {
            @Override
            public View getConvertView(Node node, int position, View convertView, ViewGroup parent) {
                return convertView;
            }
        };
    }

    private static List<String> ids(List<Node> nodes) {
        List<String> ids = new ArrayList<String>();
        for (Node node : nodes) {
            ids.add(node.getId());
        }
        return ids;
    }

    @Test
    public void nodesAreInTreeOrderAndOnlyExpandedOnesShowTheirChildren() throws Exception {
        // mAllNodes holds every node depth first, while getNodes holds only the visible ones.
        // Expand level 0 shows just the roots; level 1 also shows their children. Levels count
        // from 0 at the roots, so 121 is at level 2.
        assertEquals(Arrays.asList("1", "11", "12", "121", "2"), ids(adapter(0).mAllNodes));
        assertEquals(Arrays.asList("1", "2"), ids(adapter(0).getNodes()));
        assertEquals(Arrays.asList("1", "11", "12", "2"), ids(adapter(1).getNodes()));
        assertEquals(2, adapter(0).mAllNodes.get(3).getLevel());
    }

    @Test
    public void expandAndCollapse() throws Exception {
        TreeListViewAdapter<FileBean> adapter = adapter(0);
        // Positions index the visible list, so they shift as rows appear: after opening 1,
        // position 2 is node 12.
        adapter.expandOrCollapse(0);
        assertEquals(Arrays.asList("1", "11", "12", "2"), ids(adapter.getNodes()));
        adapter.expandOrCollapse(2);
        assertEquals(Arrays.asList("1", "11", "12", "121", "2"), ids(adapter.getNodes()));
        adapter.expandOrCollapse(3); // a leaf: nothing changes
        assertEquals(5, adapter.getCount());
        adapter.expandOrCollapse(0); // closes the subtree too
        assertEquals(Arrays.asList("1", "2"), ids(adapter.getNodes()));
        // Opening 1 again shows only 11 and 12, because the collapse also closed 12.
        adapter.expand((Node) adapter.getItem(0));
        assertEquals(Arrays.asList("1", "11", "12", "2"), ids(adapter.getNodes()));
    }

    @Test
    public void pointChangesKeepTheTotalOfTheQuestions() throws Exception {
        TreeListViewAdapter<FileBean> adapter = adapter(0);
        Node group = adapter.getNodes().get(0);
        Node leaf = group.getChildren().get(0);
        // mTotalSelectedPoint is static and shared by every adapter, so it is reset before
        // counting.
        TreeListViewAdapter.mTotalSelectedPoint = 0;
        leaf.setPoint(1);
        // With true, the leaf's point is added to the total: 0 + 1 = 1.
        adapter.setChildrenPoint(leaf, true);
        assertEquals(1, TreeListViewAdapter.mTotalSelectedPoint);
        adapter.setEditScore(group, 3); // 11: 1 -> 3, 121: 0 -> 3 (12 is a group)
        // The total moves by each leaf's change: 1 + (3 - 1) + (3 - 0) = 6.
        assertEquals(6, TreeListViewAdapter.mTotalSelectedPoint);
        assertEquals(3, group.getChildren().get(1).getChildren().get(0).getPoint());
    }
}
