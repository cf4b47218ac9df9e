// Stand-in for the JitPack library myinnos AlphabetIndex-Fast-Scroll-RecyclerView (not served by Maven Central):
// a plain RecyclerView that keeps the index bar settings the DMP program makes; it draws no index bar.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class IndexFastScrollRecyclerView extends RecyclerView {

    private int indexBarTextColor;
    private float indexBarTransparentValue;
    private boolean indexBarStrokeVisibility = true;
    private int previewColor;
    private int previewTextColor;

    public IndexFastScrollRecyclerView(Context context) {
        super(context);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIndexBarTextColor(int color) {
        indexBarTextColor = color;
    }

    public void setIndexBarTransparentValue(float value) {
        indexBarTransparentValue = value;
    }

    public void setIndexBarStrokeVisibility(boolean shown) {
        indexBarStrokeVisibility = shown;
    }

    public void setPreviewColor(int color) {
        previewColor = color;
    }

    public void setPreviewTextColor(int color) {
        previewTextColor = color;
    }
}
