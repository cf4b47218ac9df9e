// Stand-in for Android-wheel's (kankan.wheel) WheelViewAdapter, which no Maven Central package serves:
// only the members the DMP program calls.
package kankan.wheel.widget.adapters;

/**
 * Wheel items adapter interface.
 */
public interface WheelViewAdapter {

    /**
     * Gets items count
     */
    int getItemsCount();
}
