// Stand-in for Android-wheel's (kankan.wheel) AbstractWheelTextAdapter, which no Maven Central package
// serves: only the members the DMP program calls (no item views are built).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;

/**
 * Abstract wheel adapter giving the text of each item.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;

    private int textColor;
    private int textSize;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
        this.inflater = LayoutInflater.from(context);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * Returns the text of the item at index.
     */
    protected abstract CharSequence getItemText(int index);
}
