/*
 * Stand-in for android-spinnerwheel's OnWheelScrollListener (antistatic.spinnerwheel): told when
 * a drag of the wheel starts and ends.
 */
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
