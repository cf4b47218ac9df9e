/*
 * Click listener whose action depends on classId: 0 and 1 do nothing, and any other value logs a
 * search-bar tap at error level.
 */
package com.zalnolin.dmx;

import android.view.View;

import com.zalnolin.fmslib.FMSLog;

public final class DMXHomeFragmentLambda4 implements View.OnClickListener
{
    private final int classId;

    public DMXHomeFragmentLambda4(final int classId)
    {
        this.classId = classId;
    }

    private final void handleClick(final View view) {
    }

    @Override public final void onClick(View view)
    {
        switch (this.classId)
        {
            case 0:
            {
                break;
            }
            case 1:
            {
                break;
            }
            default:
            {
                // This only logs; no navigation happens here.
                FMSLog.e("Tap on the search bar.");
                return;
            }
        }
    }
}
