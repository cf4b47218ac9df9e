/*
 * Wraps one section object of a nested table of contents as a list row, keeping a link to its
 * parent item, an expanded flag and a row view that is inflated on first use and then reused.
 * getNestedListFromSectionList flattens the section tree depth-first into one list in which each
 * parent comes before its descendants, and NLevelAdapter filters that list by walking each item's
 * parents and their isExpanded flags. toggle, open and close change the flag and redraw the arrow,
 * and clicking the arrow reports the item to the ExpandListener. The listener and expandSupport
 * are read only while the view is inflated, so both must be set before the first getView call.
 */
package com.syvirex.dmp.ui.controls.expandableListView;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.vReader.JavaScriptInterface;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;

public class NLevelItem implements NLevelListItem {

    /**
     * Null for top-level items; the row indentation and the bolding of the top ancestor both walk
     * this chain.
     */
    private final NLevelItem parent;
    private TextView textView;
    private ImageView imageView;
    /**
     * Null until the first getView or font call inflates the row; getView uses it to decide
     * whether to inflate.
     */
    private View rootView ;
    private final LayoutInflater inflater;
    private final Context context;
    private NLevelView nLevelView;
    private ExpandListener listener;
    private final JavaScriptInterface.HtmlSections wrappedObject;
    private boolean isExpanded = false;
    /**
     * Read only in getItemView, so changing it after the row is inflated does not change the
     * arrow's visibility.
     */
    private boolean expandSupport = true;


    /**
     * Constructor for item should take object which shall be wrapped, parent object.
     * @param wrappedObject object of class which we want to wrap in Item
     * @param parent parent object, which implements NLevelListItem interface
     * @param context to create view we need context
     */
    public NLevelItem(JavaScriptInterface.HtmlSections wrappedObject, NLevelItem parent, Context context) {
        this.wrappedObject = wrappedObject;
        this.parent = parent;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     *  Inflates the item view with its TextView and arrow ImageView
     */
    public View getItemView() {
        // Each call inflates a fresh row and replaces the cached views; getView calls this only
        // while rootView is still null.
        rootView = inflater.inflate(R.layout.list_item_expandable, null);
        textView =  (TextView) rootView.findViewById(R.id.textView);
        imageView = (ImageView) rootView.findViewById(R.id.arrow);
        String contentTitle;

        // these are tabs for sublements of content: 12 per parent level
        int paddingLeft = getCountOfParents() * 12;
        // An item with two ancestors gets 2 * 12 + 1 = 25 pixels of left padding, applied to both
        // the arrow frame and the text.
        FrameLayout framePadding = (FrameLayout) rootView.findViewById(R.id.arrowLayout);

        contentTitle = wrappedObject.getTitle();
        framePadding.setPadding(paddingLeft+1,0,0,0);
        textView.setPadding(paddingLeft+1,0,0,0);
        textView.setText(contentTitle);

        // The arrow appears only when the section reports child items and expand support is on;
        // otherwise it is GONE and takes no space.
        if ((wrappedObject.getHasItems() != null) && expandSupport) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        // Must come after the visibility is set, because setArrowDirection does nothing for an
        // arrow that is not VISIBLE.
        setArrowDirection();
        setListenerForImageView();
        return rootView;
    }

    /**
     * Returns 0 for a top-level item and 1 for its direct child.
     */
    private int getCountOfParents() {
        NLevelListItem item = this;
        int counter = 0;
        while ((item = item.getParent()) != null) {
            counter++;
        }
        return counter;
    }

    /**
     * Set listener.
     */
    private void setListenerForImageView() {
        // Does nothing without a listener, and a listener set later never reaches a row that is
        // already inflated.
        if (imageView != null && listener != null) {
            imageView.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    listener.onExpandItemClicked(NLevelItem.this);
                }
            });
        }
    }

    public void setDefaultFont() {
        // Inflates the row first if needed, so textView is not null when its typeface is changed.
        getView();
        textView.setTypeface(null, Typeface.NORMAL);
    }

    public void setSelectedFont() {
        getView();
        textView.setTypeface(null, Typeface.BOLD);
        // Also bolds the topmost ancestor but no ancestor in between, so selecting a third-level
        // item bolds it and its top-level item, not its second-level parent.
        if (parent != null) {
            NLevelItem temp = parent;
            while (temp.parent!= null) {
                temp = temp.parent;
            }
            temp.getView();
            temp.textView.setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    public View getView() {
        View alreadyInited = rootView;
        View view = alreadyInited != null ? alreadyInited : getItemView();
        return view;
    }

    @Override
    public void toggle() {
        isExpanded = !isExpanded;
        setArrowDirection();
    }

    @Override
    public void close() {
        isExpanded = false;
        setArrowDirection();
    }

    @Override
    public void open() {
        isExpanded = true;
        setArrowDirection();
    }


    private void setArrowDirection() {
        // Returns early before inflation, which is safe because getItemView calls this again once
        // the arrow exists.
        if ((imageView == null) || (imageView.getVisibility() != View.VISIBLE)) return;
        if (isExpanded) {
            imageView.setImageResource(R.drawable.fms_chevron_down);
        } else {
            imageView.setImageResource(R.drawable.fms_chevron_right);
        }
    }

    /**
     * Adds the item, then recurses into each child, so a section A with children B (which has
     * child C) and D gives the order A, B, C, D.
     */
    private static void attachItemToParent(DMPMainActivity mainActivity, NLevelItem parentItem, List<NLevelItem> list) {
        list.add(parentItem);
        if (parentItem.getWrappedObject().getHasItems() != null) {
            for (JavaScriptInterface.HtmlSections object : parentItem.getWrappedObject().getItemsList()) {
               final NLevelItem item = new NLevelItem(object, parentItem, mainActivity);
                attachItemToParent(mainActivity, item, list);
            }
        }
    }

    /**
     * Method to convert section to list of items
     * @param initiatedSectionList list of sections
     * @return list of items that can be settled
     */
    public static List<NLevelItem> getNestedListFromSectionList(DMPMainActivity mainActivity, ArrayList<JavaScriptInterface.HtmlSections> initiatedSectionList) {
        final List<NLevelItem> nLevelList = new ArrayList<>();
        // Null or empty input gives a new empty list, never null.
        if ((initiatedSectionList == null) || (initiatedSectionList.isEmpty())) {
            return nLevelList;
        }
        for (JavaScriptInterface.HtmlSections section: initiatedSectionList) {
            // Top-level sections get a null parent, which marks them as always shown by the
            // adapter's filter.
            final NLevelItem item = new NLevelItem(section,null, mainActivity);
            attachItemToParent(mainActivity, item, nLevelList);
        }
        return nLevelList;
    }


    @Override
    public NLevelListItem getParent() {
        return parent;
    }

    public JavaScriptInterface.HtmlSections getWrappedObject() {
        return wrappedObject;
    }

    @Override
    public boolean isExpanded() {return isExpanded;}

    public void setExpandListener(ExpandListener expandListener) {
        listener = expandListener;
    }

    public void setExpandSupport(boolean expandSupport) {
        this.expandSupport = expandSupport;
    }

}
