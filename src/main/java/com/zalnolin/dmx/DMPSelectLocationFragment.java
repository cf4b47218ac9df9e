/*
 * Lists the profiles from the application as selectable locations. The constructor copies and
 * sorts the profiles once. onCreateView saves the inflater that location rows use. onViewCreated
 * installs a close button and the title, then attaches the shared adapter in location mode
 * (classId 0) with the activity.
 */
package com.zalnolin.dmx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.fragments.MCBaseFragment;
import com.google.android.gms.common.api.internal.zabu;
import com.google.gson.JsonObject;

import io.sentry.cache.CacheStrategyLambda0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DMPSelectLocationFragment extends MCBaseFragment {
	public LayoutInflater inflater;
	public ListView listView;
	public final ArrayList<JsonObject> locations;

	public DMPSelectLocationFragment() {
		super();

		final Set<JsonObject> profiles = ((MCApplication)FMSApplication.getInstance()).getProfiles();
		// Copies the set into a list so it can be sorted without touching the application's set.
		// Profiles added later are not picked up by this instance.
		locations = new ArrayList<>(profiles);

		Collections.sort(locations, new CacheStrategyLambda0(3));
	}

	@Override
	public final List getRightItems() {
		final List items = new ArrayList<>();
		// The only right-hand item is a close button.
		items.add(newCloseBarButtonItem(new DMPAuthenticationFragmentClosure(1, this)));
		return items;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Kept so the adapter can inflate rows; it must be set before the list asks for views.
		this.inflater = inflater;

		final View view = inflater.inflate(R.layout.fragment_select_location, container, false);

		return view;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		MCMainActivity activity = (MCMainActivity) getActivity();
		zabu navigationItem = getNavigationItem();
		List rightItems = getRightItems();
		/* Set the right bar items and refresh the navigation bars. */
		navigationItem.zad = new ArrayList<>(rightItems);
		((FMSNavigationController) navigationItem.zab).updateBars();
		navigationItem.setTitle(getString(R.string.dmp_select_location_title));

		listView = view.findViewById(R.id.listView);
		// classId 0 selects the location rows. The activity is passed as a plain Object and is
		// cast to MCMainActivity when a row is tapped.
		DMPSelectLocationFragment$1 adapter = new DMPSelectLocationFragment$1(this, activity, 0);
		listView.setAdapter(adapter);
	}
}
