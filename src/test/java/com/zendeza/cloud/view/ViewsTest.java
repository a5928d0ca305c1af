/*
 * Checks three custom views under Robolectric. ContentView switches between its own content, a
 * loading state and an error state, and passes error taps to its listener. CheckedImageView
 * reports its checked state both to its drawables and to its listener. CloudToast shows text and
 * can cancel every toast it made. The ContentView test finds the state views by child index, so it
 * depends on onFinishInflate adding them after the two children added before it.
 */
package com.zendeza.cloud.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void contentViewShowsOneStateAndHandsErrorTapsToItsListener() {
        ContentView contentView = new ContentView(mContext);
        View content = new View(mContext);
        View goneContent = new View(mContext);
        goneContent.setVisibility(View.GONE);
        contentView.addView(content);
        contentView.addView(goneContent);
        // Called by hand because nothing is inflated here; it is this call that adds the state
        // views the helper below counts.
        contentView.onFinishInflate();
        final List<View> clicked = new ArrayList<>();
        contentView.setContentListener(new ContentView.ContentListener() {
            @Override
            public void onErrorClick(View view) {
                clicked.add(view);
            }
        });
        assertTrue(contentView.isContentShown());

        contentView.showLoadingView();
        assertFalse(contentView.isContentShown());
        // The content is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, content.getVisibility());
        assertEquals(1, visibleStateViews(contentView).size());

        // The tip is set before the error view is shown; the single visible state view is the
        // TextView that shows it.
        contentView.setErrorViewTips("出错了");
        contentView.showErrorView();
        List<View> shown = visibleStateViews(contentView);
        assertEquals(1, shown.size());
        assertEquals("出错了", ((TextView) shown.get(0)).getText().toString());
        shown.get(0).performClick();
        // The listener receives the tapped error view itself as its argument.
        assertEquals(shown, clicked);

        // Showing the content again makes only the formerly visible children VISIBLE, so
        // goneContent stays GONE and every state view is hidden.
        contentView.showContentView();
        assertTrue(contentView.isContentShown());
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, goneContent.getVisibility());
        assertEquals(0, visibleStateViews(contentView).size());
    }

    /**
     * Scans from index 2 on. Adding more content children before onFinishInflate would move the
     * state views and need this start index changed.
     */
    private static List<View> visibleStateViews(ContentView contentView) {
        List<View> views = new ArrayList<>();
        // The two content views were added first; the state views follow them.
        for (int i = 2; i < contentView.getChildCount(); i++) {
            if (contentView.getChildAt(i).getVisibility() == View.VISIBLE) {
                views.add(contentView.getChildAt(i));
            }
        }
        return views;
    }

    @Test
    public void checkedImageViewShowsItsStateAndTellsOnlyChanges() {
        CheckedImageView view = new CheckedImageView(mContext);
        final List<Boolean> changes = new ArrayList<>();
        view.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkable checkable, boolean isChecked) {
                changes.add(isChecked);
            }
        });
        // The second setChecked(true) changes nothing, so the listener hears exactly two changes:
        // true here, then false from toggle.
        view.setChecked(true);
        view.setChecked(true);
        // The checked state has to appear in getDrawableState so that a state-list drawable can
        // show it.
        assertTrue(hasCheckedState(view.getDrawableState()));
        view.toggle();
        assertFalse(view.isChecked());
        assertFalse(hasCheckedState(view.getDrawableState()));
        assertEquals(List.of(true, false), changes);
    }

    private static boolean hasCheckedState(int[] states) {
        for (int state : states) {
            if (state == android.R.attr.state_checked) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cloudToastShowsItsTextUntilAllAreCancelled() {
        // A 2000 ms duration is stored as LENGTH_SHORT, and the toast's view is a plain TextView
        // holding the text.
        CloudToast.create(mContext, "提交成功", 2000).show();
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("提交成功", ((TextView) toast.getView()).getText().toString());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());

        // Toasts that were already shown are still reached here, so CloudToast must keep hold of
        // them after show.
        CloudToast.cancelAllCloudToasts();
        assertTrue(shadowOf(toast).isCancelled());
    }
}
