/*
 * Shows a list of specialties built from two resource arrays, identifier strings and drawables,
 * paired by index. Titles are looked up once in the constructor from the categories table of the
 * default content's database, so binding only reads arrays. A tap passes the identifier and title
 * at that position to the home fragment, which opens the category list.
 */
package com.syvirex.dmp.ui;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.fragments.DMPHomeFragment;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

public class DMPHomeFragmentSpecialtiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    DMPHomeFragment fragment;
    String[] uuids;
    String[] titles;
    TypedArray drawables;
    int count;
    DMPSQLiteDatabaseManager sqLiteDatabaseManager;

    public DMPHomeFragmentSpecialtiesAdapter(DMPHomeFragment fragment) {
        this.fragment = fragment;
        DMPApplication app = DMPApplication.getInstance();
        sqLiteDatabaseManager=
                DMPSQLiteDatabaseManager.getInstanceForContentId(app.getDefaultContentId());
        Resources res = app.getResources();
        uuids = res.getStringArray(R.array.specialty_uuids);
        drawables = res.obtainTypedArray(R.array.specialty_drawables);
        // Extra entries in the longer array are ignored; for example, 12 uuids and 10 drawables
        // give 10 rows.
        count = Math.min(uuids.length, drawables.length());
        titles = new String[count];

        for (int i = 0; i < count; i++) {
            String id = uuids[i];
            String idList[] = new String[ 1];
            idList[0] = id;
            // This placeholder stays when the cursor is null or the query returns no row.
            titles[i] = "???";
            // The identifier is bound as a query argument, and only the first matching row's title
            // is used.
            Cursor cursor = sqLiteDatabaseManager.executeRequest("select title from categories where identifier = ?", idList);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    titles[i] = cursor.getString(0);

                }
                // Closed on each pass of the loop, so no cursor is left open per specialty.
                cursor.close();
            }
        }

    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = fragment.getLayoutInflater();
        // Inflated without a parent, so the inflater does not apply layout params from the item
        // XML root.
        View view = inflater.inflate(R.layout.home_fragment_specialty, null);
        SpecialtyViewHolder holder = new SpecialtyViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SpecialtyViewHolder specialtyHolder = (SpecialtyViewHolder) holder;
        specialtyHolder.textView.setText(titles[position]);
        // Falls back to the search icon when the typed array entry has no resource.
        specialtyHolder.imageView.setImageResource(drawables.getResourceId(position, R.drawable.fms_search));

        specialtyHolder.rootView.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                // Uses the position captured at bind time; a new listener is set on each bind, so
                // a recycled holder clicks through to its current row.
                fragment.startCategoryListFragment(DMPApplication.getInstance().getDefaultContentId(), uuids[position], titles[position]);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class SpecialtyViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        ImageView imageView;
        FMSTextView textView;

        public SpecialtyViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            imageView = rootView.findViewById(R.id.imageView);
            textView = rootView.findViewById(R.id.textView);
        }
    }

}
