/*
 * Checks that a vertical wheel over three strings reports the item it is set to and tells its
 * changing listeners the old and new index.
 */
package antistatic.spinnerwheel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

@RunWith(RobolectricTestRunner.class)
public class WheelVerticalViewTest {
    @Test
    public void reportsTheItemItIsSetTo() {
        Context context = RuntimeEnvironment.getApplication();
        WheelVerticalView wheel = new WheelVerticalView(context);
        wheel.setViewAdapter(new ArrayWheelAdapter<>(context, new String[] {"A", "B", "C"}));
        // An array, so the lambda can write into it; it keeps the last change reported.
        int[] change = new int[2];
        wheel.addChangingListener((w, oldValue, newValue) -> {
            change[0] = oldValue;
            change[1] = newValue;
        });
        // The wheel starts at item 0, so moving to 2 should report the pair (0, 2).
        wheel.setCurrentItem(2);
        assertEquals(2, wheel.getCurrentItem());
        assertArrayEquals(new int[] {0, 2}, change);
    }
}
