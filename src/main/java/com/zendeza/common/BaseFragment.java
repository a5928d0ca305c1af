/*
 * Fragment base that adds shortcuts to the hosting activity, a main-thread handler and keyboard
 * helpers, plus screen-level hooks: onFragmentResume/onFragmentPause fire with onResume/onPause
 * only while the fragment is not hidden. onActivityBackPressed walks back one step at a time and
 * relies on popBackStack to resume the screen that a pop shows again. FragmentRunnable lets posted
 * work check that its fragment is still added before it runs.
 */
package com.zendeza.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zendeza.common.content.UiHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment base: activity/view helpers, a UI-thread handler, back handling and the
 * onFragmentResume/onFragmentPause hooks. Those run with onResume/onPause while the fragment is
 * not hidden; an activity that shows a hidden fragment again calls onFragmentResume itself, and so
 * does a back step that shows it again (popBackStack).
 */
public class BaseFragment extends Fragment implements ActivityContext {

    /**
     * Posts to the main looper whatever thread builds the fragment; mHandler is the same object,
     * typed as a plain Handler.
     */
    protected final UiHandler mUiHandler = new UiHandler();
    protected final Handler mHandler = mUiHandler;

    @Override
    public Context getActivityContext() {
        // Null while the fragment is not attached.
        return getActivity();
    }

    /**
     * Needs an attached fragment: getActivity() is dereferenced directly.
     */
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    public FragmentManager getSupportFragmentManager() {
        return getActivity().getSupportFragmentManager();
    }

    /**
     * The app's preferences, the same as {@link BaseApplication#getPreferences()}.
     */
    public SharedPreferences getPreferences() {
        return BaseApplication.getInstance().getPreferences();
    }

    /**
     * Unchecked cast: a T that doesn't match the view fails with ClassCastException at the caller.
     * getView() is only non-null between onCreateView and onDestroyView.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return (T) getView().findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment is not on screen, so its screen-level hooks are skipped; showing it
        // again is reported by whoever shows it.
        if (!isHidden()) {
            onFragmentResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden()) {
            onFragmentPause();
        }
    }

    public void onFragmentResume() {
    }

    public void onFragmentPause() {
    }

    /**
     * Back pressed while this fragment is shown.
     *
     * @return whether it was handled here; the default handles nothing
     */
    public boolean onFragmentBackPressed() {
        return false;
    }

    /**
     * True only during the nested activity.onBackPressed call below; it ends the recursion when
     * the activity's back handling calls this method again.
     */
    private boolean mLeaving;

    /**
     * The activity's own back step: pops the back stack (see popBackStack), or when it is empty
     * goes back from the activity; an activity whose back asks this screen again is finished.
     *
     * @return whether there was an activity to go back in
     */
    public boolean onActivityBackPressed() {
        FragmentActivity activity = getActivity();
        // Not attached: nothing to go back in.
        if (activity == null) {
            return false;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            popBackStack(fm);
        } else if (mLeaving) {
            activity.finish();
        } else {
            mLeaving = true;
            // The finally resets the flag even when onBackPressed throws, so the next back press
            // starts fresh.
            try {
                activity.onBackPressed();
            } finally {
                mLeaving = false;
            }
        }
        return true;
    }

    /**
     * Pops the back stack; a screen that this shows again is resumed (onFragmentResume), as the
     * activities resume a screen that they show again.
     */
    public static void popBackStack(FragmentManager fm) {
        // Hidden fragments are collected before the pop, because afterwards the ones the pop
        // showed again are no longer hidden and can't be told apart.
        List<Fragment> hidden = new ArrayList<>();
        for (Fragment fragment : fm.getFragments()) {
            // Null entries in the fragment list are skipped.
            if (fragment != null && fragment.isHidden()) {
                hidden.add(fragment);
            }
        }
        // Runs the pop synchronously, so isVisible below already reflects it.
        fm.popBackStackImmediate();
        for (Fragment fragment : hidden) {
            // Only fragments that were hidden and are visible now were shown again by the pop;
            // those still hidden get no callback.
            if (fragment instanceof BaseFragment && fragment.isVisible()) {
                ((BaseFragment) fragment).onFragmentResume();
            }
        }
    }

    public void showKeyBoard(EditText editText) {
        // The field takes focus first, since the input method is shown for the focused view.
        editText.requestFocus();
        getInputMethodManager().showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void hideKeyBoard() {
        FragmentActivity activity = getActivity();
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus == null) {
            // Without a focused view, the fragment's root view supplies the window token; when
            // there is neither, nothing is hidden.
            focus = getView();
        }
        if (focus != null) {
            getInputMethodManager().hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Whether an input method is serving a text field of this app.
     */
    public boolean isKeyBoardShown() {
        // False when detached; the short-circuit keeps getInputMethodManager from being called
        // without an activity.
        return getActivity() != null && getInputMethodManager().isAcceptingText();
    }

    /**
     * Needs an attached fragment, like the callers above.
     */
    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Work for a fragment, posted for later: {@link #go()} runs only if the fragment is still
     * added to its activity when the runnable's turn comes.
     */
    public abstract static class FragmentRunnable implements Runnable {

        /**
         * Used only in the skip message in the log.
         */
        private final String mName;
        private final Fragment mFragment;

        public FragmentRunnable(String name, Fragment fragment) {
            mName = name;
            mFragment = fragment;
        }

        /**
         * final, so a subclass can't bypass the isAdded check; its work goes in go().
         */
        @Override
        public final void run() {
            if (mFragment.isAdded()) {
                go();
            } else {
                Log.d("FragmentRunnable", mName + " skipped: fragment is gone");
            }
        }

        public abstract void go();
    }
}
