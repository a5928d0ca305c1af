/*
 * Stand-in for android-spinnerwheel's OnWheelClickedListener (antistatic.spinnerwheel): told
 * which item a tap on the wheel hit.
 */
package antistatic.spinnerwheel;

public interface OnWheelClickedListener {
    void onItemClicked(AbstractWheel wheel, int itemIndex);
}
