/*
 * Checks the letter-sorted name list. Names are turned into pinyin and bucketed by their first
 * letter, with '#' for everything else. PinyinComparator puts '#' last. The adapter finds the
 * first row of a letter. The side bar maps a touch height to one of 27 entries, shows that entry
 * in a dialog text view and tells its listener on each change.
 */
package com.zendeza.cloud.widgets.sortlistview;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortListTest {

    /**
     * Gives a model the first letter of its pinyin, upper-cased, or '#' when that letter is not A
     * to Z, as for a name that starts with a digit.
     */
    private static SortModel model(String name) {
        SortModel model = new SortModel();
        model.setName(name);
        String first = CharacterParser.getInstance().getSelling(name).substring(0, 1).toUpperCase();
        model.setSortLetters(first.matches("[A-Z]") ? first : "#");
        return model;
    }

    @Test
    public void namesSortByPinyinWithOthersLast() {
        assertEquals("zhangsan", CharacterParser.getInstance().getSelling("张三"));
        List<SortModel> list = new ArrayList<SortModel>();
        for (String name : new String[]{"8号", "张三", "李四", "Amy", "王五", "刘一"}) {
            list.add(model(name));
        }
        Collections.sort(list, new PinyinComparator());
        StringBuilder order = new StringBuilder();
        for (SortModel model : list) {
            order.append(model.getName()).append(' ');
        }
        // '#' items come after every letter, even though '#' sorts before 'A' in ASCII.
        assertEquals("Amy 李四 刘一 王五 张三 8号 ", order.toString());
        SortAdapter adapter = new SortAdapter(RuntimeEnvironment.getApplication(), list);
        // Returns the first position whose letter matches: L first appears at index 1, and a
        // letter that no item has gives -1.
        assertEquals(1, adapter.getPositionForSection('L'));
        assertEquals(-1, adapter.getPositionForSection('B'));
    }

    @Test
    public void sideBarReportsTheLetterTouched() {
        SideBar sideBar = new SideBar(RuntimeEnvironment.getApplication());
        TextView dialog = new TextView(RuntimeEnvironment.getApplication());
        sideBar.setTextView(dialog);
        final List<String> letters = new ArrayList<String>();
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                letters.add(s);
            }
        });
        // The height splits evenly over A to Z and then '#'. y 25 falls in the third entry, C. y
        // 28 is still C, so nothing new is reported. y 265 falls in the last entry, '#'.
        sideBar.layout(0, 0, 20, 270); // 27 letters, 10 px each
        long t = SystemClock.uptimeMillis();
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 25, 0));
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 28, 0));
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 265, 0));
        assertEquals("[C, #]", letters.toString());
        assertEquals("#", dialog.getText().toString());
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // Lifting the finger hides the dialog again.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 265, 0));
        assertEquals(View.INVISIBLE, dialog.getVisibility());
    }
}
