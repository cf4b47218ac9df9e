/*
 * Browses a content database's category tree one level per fragment and, at a category with no
 * children, lists that category's documents. onViewCreated chooses the content and the parent
 * category from the arguments and calls updateListWithNewParentId, which loads the child
 * categories and falls back to showDocumentsListForCategory when there are none. Both loaders
 * share one recycler adapter and set isDocumentList. onClick reads that flag to either push a new
 * instance of this fragment for the tapped category or open the tapped document. A search button
 * in the bar opens the app's search screen.
 */
package com.syvirex.dmp.ui.fragments;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCategoryItem;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.categories.DMPCategoriesTreeRecyclerAdapter;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DMPCategoryTreeListFragment extends DMPBaseFragment implements DMPCategoriesTreeRecyclerAdapter.RecyclerViewCategoryClickListener {

    View mInflateView;
    RecyclerView recyclerView;
    String contentId;
    private LinearLayoutManager mLayoutManager;
    private DMPCategoriesTreeRecyclerAdapter mAdapter;
    private FMSActivityIndicator activityIndicator;
    /**
     * True while the adapter holds documents rather than categories; set by whichever loader ran
     * last.
     */
    boolean isDocumentList = false;
    DMPSQLiteDatabaseManager sqLiteDatabaseManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mInflateView = inflater.inflate(R.layout.fragment_category_tree_list, container, false);

        return mInflateView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = mInflateView.findViewById(R.id.categories_tree_recycler_view);

        DMPApplication application = DMPApplication.getInstance();
        // Default content, replaced below by a "contentId" argument when one is given.
        contentId = application.getDefaultContentId();

        int parentId;
        String title = "";
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            contentId = bundle.getString("contentId",contentId);
            // The database manager must be set before any of the queries below, including the
            // identifier lookup.
            sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
            if (bundle.containsKey("identifier")) {
                String uuid = this.getArguments().getString("identifier");
                // A category given by its identifier string is resolved to its numeric id; an
                // identifier with no match yields -1.
                parentId = getCategoryIdByUUID(uuid);
                title = this.getArguments().getString("title");
            } else if (bundle.containsKey("category_id")) {
                parentId = bundle.getInt("category_id");
                title = this.getArguments().getString("title");
            } else { //if this is the top level list
                // Category 1 is used as the top of the tree; no title is set for it.
                parentId = 1;
            }
        } else {
            parentId = 1;
            sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
        }

        setTitle(title);

        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(), mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Runs after the layout manager is set, so an adapter created inside is attached to a
        // configured RecyclerView.
        updateListWithNewParentId(parentId);
    }

    /**
     * Returns the category_id of the first matching row, or -1 when no row matches or no cursor is
     * returned.
     */
    private int getCategoryIdByUUID(String uuid) {
        int categoryId = -1;
        String[] parameters = new String[]{uuid};
        String query = "SELECT category_id FROM categories WHERE identifier = ?";
        Cursor cursor = sqLiteDatabaseManager.executeRequest(query, parameters);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                categoryId = cursor.getInt(0);
            }
            cursor.close();
        }

        return categoryId;
    }

    /**
     * Loads the direct children of parentId, sorted by title. An empty result and a missing cursor
     * both lead to the document list for parentId instead.
     */
    private void updateListWithNewParentId(Integer parentId) {
        int errOccurs = 0;
        Cursor cursor;
        ArrayList<DMPCategoryItem> items = new ArrayList<>();
        String[] paramaters = new String[]{parentId.toString()};
        String query = "SELECT category_id, title FROM categories WHERE parent_id = ? order by title";
        cursor = sqLiteDatabaseManager.executeRequest(query, paramaters);


        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    int category_id = cursor.getInt(cursor.getColumnIndex("category_id"));
                    DMPCategoryItem item = new DMPCategoryItem(title, category_id);
                    items.add(item);
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            } else {
                // No child categories: this flag sends control to the document list.
                errOccurs = 1; // no results from query
            }
            cursor.close();
        } else {
            errOccurs = 1;
        }

        if (errOccurs == 0) {
            // An attached adapter receives the new data; otherwise the first load creates and
            // attaches it.
            if (recyclerView.getAdapter() != null) {
                mAdapter.setmDataSet(items);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter = new DMPCategoriesTreeRecyclerAdapter(items, this);
                recyclerView.setAdapter(mAdapter);
            }
            isDocumentList = false;
        } else {
            showDocumentsListForCategory(parentId);
        }
    }

    private void showDocumentsListForCategory(Integer parentId) {
        // Both %s are filled with the same column name from the string resources. A document's
        // article id is its type shifted left 24 bits OR its document id: type 2 with document_id
        // 5 gives 2 << 24 | 5 = 33554437. Documents are matched to the category by their string
        // id, ignoring case, and the ? binds the category id.
        @SuppressLint("StringFormatInvalid") final String format = "SELECT a.article_id, a.title, a.topic_leader_text, d.%s FROM article a, document d\n" +
                "WHERE a.article_id IN (\n" +
                "SELECT TYPE << 24 | document.document_id FROM document, category_documents\n" +
                "WHERE lower(document.%s) = lower(category_documents.document_id) AND category_documents.parent_id = ?)\n" +
                "AND (a.article_id = (d.type <<24 | d.document_id))\n" +
                "ORDER BY a.title;";
        final DMPApplication application = DMPApplication.getInstance();
        final String stringIdName = application.getString(R.string.dmp_document_string_id_name);
        String queryDocs = String.format(format, stringIdName, stringIdName);
        ArrayList<DMPCategoryItem> items = new ArrayList<>();
        String[] paramaters = new String[]{parentId.toString()};
        Cursor cursor = sqLiteDatabaseManager.executeRequest(queryDocs, paramaters);

        // Documents whose string id is in this set are left out of the list.
        final Set<String> exclusions = application.getCategoryExclusions();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws if the configured column name is not in the
                    // result.
                    final String stringId = cursor.getString(cursor.getColumnIndexOrThrow(stringIdName));
                    if (!exclusions.contains(stringId)) {
                        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                        int article_id = cursor.getInt(cursor.getColumnIndexOrThrow("article_id"));
                        String topicLeaderText = cursor.getString(cursor.getColumnIndexOrThrow("topic_leader_text"));

                        // The three-argument item stores the article id in the field where
                        // categories store their category id; onClick reads it back with
                        // getCategory_id.
                        DMPCategoryItem item = new DMPCategoryItem(title, article_id, topicLeaderText);
                        items.add(item);
                    }
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
            cursor.close();
        }

        // Unlike the category loader, this one also replaces the list when the result is empty,
        // leaving the list empty.
        if (recyclerView.getAdapter() != null) {
            mAdapter.setmDataSet(items);
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new DMPCategoriesTreeRecyclerAdapter(items, this);
            recyclerView.setAdapter(mAdapter);
        }
        isDocumentList = true;
    }

    @Override
    public void onClick(View view, int position) {
        DMPMainActivity context = (DMPMainActivity) getActivity();
        if (context != null) {
            // Created on the first tap and shown before navigating; viewDidDisappear hides it.
            if (activityIndicator == null) {
                activityIndicator = new FMSActivityIndicator(context);
            }
            activityIndicator.show();

            DMPCategoryItem item = mAdapter.getItem(position);
            if (item == null) {
                return;
            }

            if (!isDocumentList) { //if this is categories list
                final FMSNavigationController navigationController = getNavigationController();
                if (navigationController != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", item.getTitle());
                    bundle.putString("contentId", contentId);
                    bundle.putInt("category_id", item.getCategory_id());
                    // The new fragment receives category_id, so its onViewCreated takes the
                    // category_id branch, and the same contentId, so it reads the same database.
                    final DMPCategoryTreeListFragment fragment = (DMPCategoryTreeListFragment) newInstance(DMPCategoryTreeListFragment.class, "", bundle);
                    navigationController.push(fragment, true);
                }
            } else { //if this is document list
                // For documents, getCategory_id returns the article id set in
                // showDocumentsListForCategory.
                DMPDocumentId documentId = new DMPDocumentId(contentId, item.getCategory_id());
                context.openDocumentWithAnchorTitleAndSearchTerm(documentId, null, item.getTitle(), null, false, null);
            }
        }
    }


    @SuppressLint("MissingSuperCall")
    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);

        if (activityIndicator != null) {
            // Hides the indicator shown by onClick once this screen is no longer visible.
            activityIndicator.hide();
        }
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        final List<FMSBarButtonItem> list = new ArrayList<>();
        // A debounced search button that asks the main activity to show the search screen,
        // provided the fragment is still attached.
        list.add(newSearchBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                final DMPMainActivity activity = (DMPMainActivity) getActivity();
                if (activity != null) {
                    activity.showSearchFragment();
                }
            }
        }));
        return list;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
