/*
 * Shows what lies under one category: its subcategories from the categories table, or, if it has
 * none, the articles of the documents linked to it, minus the application's excluded ids.
 * onViewCreated resolves the content id and category id from mArguments, through an identifier
 * lookup, an explicit category_id, or the default root id 1. It then runs the queries and either
 * fills the RecyclerView or shows noItemsLayout. isDocumentList records whether the rows are
 * articles or categories. getRightItems adds a search button, and viewDidDisappear hides
 * activityIndicator when one is set.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amplitude.api.DeviceInfo;
import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXDynaAIHistoryView$1;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCCategoryItem;
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager;
import com.zalnolin.moblcontent.ui.controllers.MCCategoriesTreeRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashSet;

public class MCCategoryTreeListFragment extends MCBaseFragment {
    public String contentId;
    public MCSQLiteDatabaseManager sqLiteDatabaseManager;
    public RecyclerView recyclerView;
    public MCCategoriesTreeRecyclerAdapter mAdapter;
    public RelativeLayout noItemslayout;
    /**
     * True when the rows are articles, in which case each item's category_id field holds an
     * article_id.
     */
    public boolean isDocumentList = false;
    public DeviceInfo activityIndicator;
    public View mInflateView;

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    public MCCategoryTreeListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mInflateView = inflater.inflate(R.layout.fragment_category_tree_list, container, false);
        return mInflateView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) mInflateView.findViewById(R.id.categories_tree_recycler_view);
        noItemslayout = (RelativeLayout) mInflateView.findViewById(R.id.noItemsLayout);
        // Holds the category id that both queries below use as parent_id.
        final Integer[] category_id = new Integer[1];
        String title = "";
        // The default content id applies unless the arguments carry a contentId of their own.
        contentId = MCApplication.getInstance().getDefaultContentId();
        if( mArguments != null ) {
            contentId = mArguments.getString("contentId", contentId);
            sqLiteDatabaseManager = MCSQLiteDatabaseManager.getInstanceForContentId( contentId );
            if ( mArguments.containsKey( "identifier" ) ) {
                String[] sqlArgs = new String[]{ mArguments.getString( "identifier" ) };
                // Resolves a string identifier to its numeric category id.
                String sqlQuery = "SELECT category_id FROM categories WHERE identifier = ?";
                Cursor cursor = sqLiteDatabaseManager.executeRequest( sqlQuery, sqlArgs );
                // -1 is kept when no row matches, and both later queries then run with parent_id
                // -1.
                category_id[0] = -1;
                if ( cursor != null ) {
                    if ( cursor.moveToNext() ) {
                        category_id[0] = cursor.getInt( 0 );
                    }
                    cursor.close();
                }
                title = mArguments.getString( "title" );
            }
            else if( mArguments.containsKey( "category_id" ) ) {
                category_id[0] = mArguments.getInt( "category_id" );
                title = mArguments.getString( "title" );
            }
            else {
                // The root category is used, and the title stays empty.
                category_id[0] = 1; // Default category ID
            }
        }
        else {
            sqLiteDatabaseManager = MCSQLiteDatabaseManager.getInstanceForContentId( contentId );
            category_id[0] = 1; // Default category ID
        }

        setTitle(title);

        // set a LinearLayoutManager to handle Android
        // RecyclerView behavior
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The id is passed as a bound string argument to parent_id.
        String[] sqlArgs = new String[] { category_id[0].toString() };
        String sqlQuery = "SELECT category_id, title FROM categories WHERE parent_id = ? order by title";
        ArrayList<MCCategoryItem> categories = new ArrayList<>();
        // Becomes false only when the first query returns a row, and that row is always added to
        // categories.
        boolean noCategories = true;
        Cursor cursor = sqLiteDatabaseManager.executeRequest( sqlQuery, sqlArgs );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                noCategories = false;
                String title1;
                int category_id1;
                do {
                    title1 = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    category_id1 = cursor.getInt(cursor.getColumnIndexOrThrow("category_id"));

                    MCCategoryItem item = new MCCategoryItem();
                    item.title = title1;
                    item.category_id = category_id1;
                    item.description = null;
                    categories.add(item);

                    cursor.moveToNext();
                }
                while (!cursor.isAfterLast());
            }
            cursor.close();
        }
        if( noCategories ) {
            MCApplication mcApplication = MCApplication.getInstance();
            // Article ids pack the document type into the high bits: type << 24 | document_id, so
            // type 2 with document 5 gives 2 * 16777216 + 5 = 33554437. The inner select finds
            // documents linked to the category by a case-insensitive syvirex_id match, and the
            // outer join keeps the article whose packed id matches its document.
            String sqlQuery_1 = "SELECT a.article_id, a.title, a.topic_leader_text, d.syvirex_id FROM article a, document d\n" +
                    "WHERE a.article_id IN (\n" +
                    "SELECT TYPE << 24 | document.document_id FROM document, category_documents\n"+
                    "WHERE lower(document.syvirex_id) = lower(category_documents.document_id) AND category_documents.parent_id = ?)\n" +
                    "AND (a.article_id = (d.type <<24 | d.document_id))\n" +
                    "ORDER BY a.title;";

            ArrayList<MCCategoryItem> documents = new ArrayList<>();
            final Cursor cursor1 = sqLiteDatabaseManager.executeRequest(sqlQuery_1, new String[]{ category_id[0].toString() });
            // Exclusions are matched against syvirex_id exactly as the column returns it.
            HashSet<String> exclusionIds = mcApplication.getCategoryExclusions();
            if (cursor1 != null) {
                if (cursor1.moveToFirst()) {
                    String title1;
                    int article_id;
                    String topicLeaderText;
                    do {
                        String eid = cursor1.getString(cursor1.getColumnIndexOrThrow("syvirex_id"));
                        if( !exclusionIds.contains(eid) ) {
                            title1 = cursor1.getString(cursor1.getColumnIndexOrThrow("title"));
                            article_id = cursor1.getInt(cursor1.getColumnIndexOrThrow("article_id"));
                            topicLeaderText = cursor1.getString(cursor1.getColumnIndexOrThrow("topic_leader_text"));
                            MCCategoryItem item = new MCCategoryItem();
                            item.title = title1;
                            // The article id goes into category_id, so readers of the item must
                            // check isDocumentList to know which kind of id it is.
                            item.category_id = article_id;
                            item.description = topicLeaderText;
                            documents.add(item);
                        }
                        cursor1.moveToNext();
                    } while (!cursor1.isAfterLast());
                }
                cursor1.close();
            }

            // Empty also covers the case where every linked document was excluded.
            if(documents.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                noItemslayout.setVisibility(View.VISIBLE);
            }
            else {
                // An adapter that is already attached is reused by swapping its dataSet and
                // notifying it, rather than by creating a new adapter.
                if(recyclerView.getAdapter() != null) {
                    mAdapter.dataSet = documents;
                    mAdapter.notifyDataSetChanged();
                }
                else {
                    // specify an adapter
                    mAdapter = new MCCategoriesTreeRecyclerAdapter(documents, this);
                    recyclerView.setAdapter(mAdapter);
                }
            }
            // Set even when the document list came out empty.
            isDocumentList = true;
        }
        else if (categories.isEmpty()){
            recyclerView.setVisibility(View.GONE);
            noItemslayout.setVisibility(View.VISIBLE);
            isDocumentList = false;
        }
        else {
            if(recyclerView.getAdapter() != null) {
                mAdapter.dataSet = categories;
                mAdapter.notifyDataSetChanged();
            }
            else {
                // specify an adapter
                mAdapter = new MCCategoriesTreeRecyclerAdapter(categories, this);
                recyclerView.setAdapter(mAdapter);
            }
            isDocumentList = false;
        }
    }

    @Override
    public ArrayList<FMSBarButtonItem> getRightItems() {
        final ArrayList<FMSBarButtonItem> buttons = new ArrayList<>();
        // Built with this fragment and the value 19.
        DMXDynaAIHistoryView$1 listener = new DMXDynaAIHistoryView$1(this, 19);
        buttons.add(new FMSBarButtonItem( getActivity(), getActivity().getResources().getDrawable( R.drawable.fms_search ), listener) );
        return buttons;
    }

    @Override
    public void viewDidDisappear(boolean animated) {
        // Null-checked because this fragment does not assign activityIndicator.
        if(activityIndicator != null) {
            activityIndicator.hide();
        }
    }
}
