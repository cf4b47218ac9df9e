/*
 * A pager adapter with one page per entry in titles. Each page is a blank View that is added to
 * the container when created and removed when destroyed, and since the page view is itself the key
 * object, isViewFromObject compares by identity.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.content.Context;
import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public final class MCInstallProgressPageAdapter extends PagerAdapter {
    public final Context mContext;
    /**
     * Only its size is read, as the page count.
     */
    public final ArrayList titles;

    public MCInstallProgressPageAdapter(Context context, ArrayList titles) {
        new DataSetObservable();
        this.mContext = context;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = new View(mContext);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
