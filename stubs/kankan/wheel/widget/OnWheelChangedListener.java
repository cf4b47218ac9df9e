// Stand-in for Android-wheel's (kankan.wheel) OnWheelChangedListener, which no Maven Central package serves.
package kankan.wheel.widget;

/**
 * Wheel changed listener interface.
 */
public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
