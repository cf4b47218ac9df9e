// Stand-in for the gesture listener that R8 merged into Android-wheel's (kankan.wheel) WheelScroller,
// which no Maven Central package serves: the constructor the DMP program calls; gestures keep the
// default (unhandled) answers.
package kankan.wheel.widget;

import android.view.GestureDetector;

public class WheelScrollerClosure2 extends GestureDetector.SimpleOnGestureListener {

    private final int variant;
    private final Object owner;

    public WheelScrollerClosure2(int variant, Object owner) {
        this.variant = variant;
        this.owner = owner;
    }
}
