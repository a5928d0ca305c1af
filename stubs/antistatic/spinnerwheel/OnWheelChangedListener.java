/*
 * Stand-in for android-spinnerwheel's OnWheelChangedListener (antistatic.spinnerwheel), a
 * library that no registry serves: told when the wheel's current item changes.
 */
package antistatic.spinnerwheel;

public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
