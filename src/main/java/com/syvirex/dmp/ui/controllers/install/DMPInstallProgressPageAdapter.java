/*
 * Feeds a ViewPager with install progress pages, one per DMPInstallProgressPageItem, each showing
 * that item's text and image. instantiateItem inflates the page, adds it to the pager and returns
 * the view itself as the page key. That is why isViewFromObject compares by identity and
 * destroyItem removes that same view.
 */
package com.syvirex.dmp.ui.controllers.install;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.syvirex.dmp.R;

import java.util.ArrayList;
import java.util.List;

public class DMPInstallProgressPageAdapter extends PagerAdapter {

    private final Context mContext;

    /**
     * The list is kept by reference, so getCount reflects its current size.
     */
    private final List<DMPInstallProgressPageItem> titles;

    public DMPInstallProgressPageAdapter(Context context, List<DMPInstallProgressPageItem> prompts) {
        this.mContext = context;
        this.titles = prompts;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The layout is inflated without attaching, because it is added explicitly to the
        // collection below.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.install_progress_item, collection, false);
        TextView itemText = (TextView) layout.findViewById(R.id.progress_item_text);
        ImageView image = (ImageView) layout.findViewById(R.id.progress_item_image);

        itemText.setText(titles.get(position).getText());
        image.setImageResource(titles.get(position).getImageRes());

        collection.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches only the exact view that instantiateItem returned for it.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The page title reuses the item's display text.
        return titles.get(position).getText();
    }

}
