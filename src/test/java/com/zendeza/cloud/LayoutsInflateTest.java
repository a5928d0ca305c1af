/*
 * Inflates every layout resource the app has, including those its libraries bring in, under a
 * ContextThemeWrapper with AppTheme. A layout whose views need a theme attribute or a class that
 * cannot be loaded fails the test. Each failure is rethrown as an AssertionError that names the
 * layout field and keeps the original exception as its cause.
 */
package com.zendeza.cloud;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {
    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws IllegalAccessException {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // getFields lists the public static int fields of R.layout, one per layout id, and
        // getInt(null) reads each static value.
        for (Field field : R.layout.class.getFields()) {
            try {
                // attached to a parent, so that <merge> roots of the libraries' layouts inflate too
                inflater.inflate(field.getInt(null), new FrameLayout(context), true);
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + field.getName(), e);
            }
        }
    }
}
