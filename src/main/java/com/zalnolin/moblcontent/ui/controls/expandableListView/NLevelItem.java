/*
 * Wraps one HtmlSections node as a row in the expandable tree. getNestedListFromSectionList
 * flattens the section tree depth-first into a list where each row follows its parent and links to
 * it, and NLevelAdapter.filterItems then walks those links. getView builds the row's cell once and
 * indents it by depth. setArrowDirection keeps the chevron in step with isExpanded.
 */
package com.zalnolin.moblcontent.ui.controls.expandableListView;

import android.view.View;
import android.widget.ImageView;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXDynaAIHistoryView$1;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.ui.FMSTableViewCell;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.controllers.JavaScriptInterface;
import com.zalnolin.moblcontent.ui.fragments.MCDocumentIndexFragment;

import java.util.ArrayList;
import java.util.Iterator;

public final class NLevelItem implements NLevelListItem {
    public final MCMainActivity context;
    public ImageView disclosureIndicator;
    /**
     * NLevelAdapter.filterItems reads this field directly. Change it through close, or call
     * setArrowDirection afterwards, so the chevron matches.
     */
    public boolean isExpanded = false;
    /**
     * Must be set before the first getView call, because the disclosure click handler is attached
     * only while the cell is being built.
     */
    public MCDocumentIndexFragment listener;
    /**
     * Null for top-level rows; it is fixed for the item's lifetime.
     */
    public final NLevelItem parent;
    public FMSTableViewCell tableViewCell;
    public FMSTextView textView;
    public final JavaScriptInterface.HtmlSections wrappedObject;

    public NLevelItem(JavaScriptInterface.HtmlSections htmlSections, NLevelItem nLevelItem, MCMainActivity mCMainActivity) {
        this.wrappedObject = htmlSections;
        this.parent = nLevelItem;
        this.context = mCMainActivity;
    }

    @Override // com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelListItem
    public final NLevelListItem getParent() {
        return this.parent;
    }

    @Override // com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelListItem
    public final void close() {
        this.isExpanded = false;
        setArrowDirection();
    }

    @Override // com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelListItem
    public final FMSTableViewCell getView() {
        // The cell is built once and cached. Later calls return it unchanged, so the title and
        // indicator reflect the section as it was on the first call.
        if (this.tableViewCell == null) {
            MCMainActivity mCMainActivity = this.context;
            FMSTableViewCell fMSTableViewCell = new FMSTableViewCell(mCMainActivity, null);
            this.tableViewCell = fMSTableViewCell;
            this.textView = fMSTableViewCell.getTextView();
            this.disclosureIndicator = this.tableViewCell.getDisclosureIndicator();
            JavaScriptInterface.HtmlSections htmlSections = this.wrappedObject;
            String title = htmlSections.getTitle();
            // Nesting depth decides the indent and bolds top-level items
            int i = 0;
            // Depth counts parent links: a row under a top-level row gets i = 1 and so 10 dp of
            // left padding, while a top-level row gets none.
            for (NLevelItem nLevelItem = this; nLevelItem.parent != null; i++) {
                nLevelItem = nLevelItem.parent;
            }
            int dpToPx = FMSDate.dpToPx(mCMainActivity, i * 10);
            this.textView.setPadding(dpToPx, 0, 0, 0);
            int i2 = 0;
            if (i == 0) {
                i2 = 1;
            }
            this.textView.setTypeface(null, i2);
            this.tableViewCell.setText(title);
            this.tableViewCell.setDisclosureIndicatorVisible(htmlSections.hasItems());
            // Runs after the indicator's visibility is set, because setArrowDirection does nothing
            // while the indicator is hidden.
            setArrowDirection();
            if (this.disclosureIndicator != null && this.listener != null) {
                this.disclosureIndicator.setOnClickListener(new DMXDynaAIHistoryView$1(this, 15));
            }
        }
        return this.tableViewCell;
    }

    /**
     * Adds the row, then recurses into its sections in order, which gives pre-order. For A with
     * children B and C, and D under B, the list becomes A, B, D, C.
     */
    public static void attachItemToParent(MCMainActivity mCMainActivity, NLevelItem nLevelItem, ArrayList<NLevelListItem> arrayList) {
        arrayList.add(nLevelItem);
        JavaScriptInterface.HtmlSections htmlSections = nLevelItem.wrappedObject;
        if (htmlSections.hasItems()) {
            Iterator<JavaScriptInterface.HtmlSections> it = htmlSections.getItemsList().iterator();
            while (it.hasNext()) {
                attachItemToParent(mCMainActivity, new NLevelItem(it.next(), nLevelItem, mCMainActivity), arrayList);
            }
        }
    }

    public static ArrayList<NLevelListItem> getNestedListFromSectionList(MCMainActivity mCMainActivity, ArrayList<JavaScriptInterface.HtmlSections> arrayList) {
        ArrayList<NLevelListItem> arrayList2 = new ArrayList<>();
        // Null or empty input returns a new, empty list.
        if (arrayList != null && !arrayList.isEmpty()) {
            Iterator<JavaScriptInterface.HtmlSections> it = arrayList.iterator();
            while (it.hasNext()) {
                attachItemToParent(mCMainActivity, new NLevelItem(it.next(), null, mCMainActivity), arrayList2);
            }
        }
        return arrayList2;
    }

    public final void setArrowDirection() {
        // Skips when the cell is not built yet or the indicator is hidden. Otherwise it shows the
        // up chevron when expanded and the down chevron when not, tinted with the secondary text
        // color.
        if (this.disclosureIndicator != null && this.disclosureIndicator.getVisibility() == 0) {
            if (this.isExpanded) {
                this.disclosureIndicator.setImageResource(R.drawable.fms_chevron_up);
            } else {
                this.disclosureIndicator.setImageResource(R.drawable.fms_chevron_down);
            }
            this.disclosureIndicator.setColorFilter(this.context.getColor(R.color.fmsSecondaryTextColor));
        }
    }
}
