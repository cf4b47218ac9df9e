/*
 * Supplies the shared navigation bar and toolbar for the indicated-deliveries screens that extend
 * it. The right side of the navigation bar gets one overflow button. Its popup menu opens one of
 * five bundled HTML documents through the main activity and logs a telemetry event naming that
 * document. The bottom toolbar carries Home, which pops the navigation stack back to its root,
 * then a flexible space and Feedback, and viewDidAppear makes sure that toolbar is visible. The
 * menu and Feedback actions cast the host activity to DMPMainActivity, so subclasses must be
 * hosted by that activity.
 */
package com.zalnolin.acog.indicateddeliveries.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.zalnolin.acog.indicateddeliveries.utils.TelemetryEventsUtility;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;

import java.util.ArrayList;
import java.util.List;

public class IDBaseFragment extends DMPBaseFragment {

    /*
     * Base Fragment Methods
     */

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the navigation item title
        if (getNavigationController() != null) {
            // The navigation item is only touched when a navigation controller is present, so a
            // fragment shown outside one skips setting the title.
            getNavigationItem().setTitle(getString(R.string.id_title));
        }
    }

     /*
     * Navigation bar and toolbar items
     */

    @Override
    protected List<FMSBarButtonItem> getRightItems() {

        List<FMSBarButtonItem> itemArray = new ArrayList<>();
        FMSBarButtonItem menuButton = newVerticalMoreBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The activity is fetched at click time rather than when the button is built, so
                // it is the fragment's current host.
                final DMPMainActivity mainActivity = (DMPMainActivity) getActivity();
                PopupMenu popup = new PopupMenu(mainActivity, v);
                // Each menu id maps to an asset file under files/id and its menu title string; an
                // id outside the five makes the click do nothing. Returning false reports the
                // click as not consumed.
                popup.setOnMenuItemClickListener(menuItem -> {
                    int id = menuItem.getItemId();
                    if (id == R.id.about) {
                        mainActivity.showIDAboutFragment("file:///android_asset/files/id/id_about.html", getString(R.string.id_menu_about), false, false);
                        TelemetryEventsUtility.addShowedDocumentEvent(TelemetryEventsUtility.vShowedDocumentAbout);
                    } else if (id == R.id.acknowledgements) {
                        mainActivity.showIDAboutFragment("file:///android_asset/files/id/id_acknowledgements.html", getString(R.string.id_menu_acknowledgements), false, false);
                        TelemetryEventsUtility.addShowedDocumentEvent(TelemetryEventsUtility.vShowedDocumentAcknowledgements);
                    } else if (id == R.id.disclaimer) {
                        mainActivity.showIDAboutFragment("file:///android_asset/files/id/id_disclaimer.html", getString(R.string.id_menu_disclaimer), false, false);
                        TelemetryEventsUtility.addShowedDocumentEvent(TelemetryEventsUtility.vShowedDocumentDisclaimer);
                    } else if (id == R.id.help) {
                        mainActivity.showIDAboutFragment("file:///android_asset/files/id/id_help.html",getString(R.string.id_menu_help), false, false);
                        TelemetryEventsUtility.addShowedDocumentEvent(TelemetryEventsUtility.vShowedDocumentHelp);
                    } else if (id == R.id.definition) {
                        mainActivity.showIDAboutFragment("file:///android_asset/files/id/id_definition_of_term.html", getString(R.string.id_menu_definition), false, false);
                        TelemetryEventsUtility.addShowedDocumentEvent(TelemetryEventsUtility.vShowedDocumentTerms);
                    }
                    return false;
                });

                // The menu is inflated only on click, so a fresh popup with its items is built for
                // every tap of the overflow button.
                popup.getMenuInflater().inflate(R.menu.id_menu, popup.getMenu());
                popup.show();
            }
        });
        itemArray.add(menuButton);

        return itemArray;
    }

    @Override
    public ArrayList<FMSBarButtonItem> getToolbarItems() {
        ArrayList<FMSBarButtonItem> toolbarItems = new ArrayList<FMSBarButtonItem>();
        final DMPMainActivity mainActivity = (DMPMainActivity) getActivity();
        // Without an attached activity no items can be built, and an empty list is returned
        // instead.
        if (mainActivity != null) {
            FMSBarButtonItem homeButton = new FMSBarButtonItem( mainActivity,
                    mainActivity.getResources().getDrawable(R.drawable.fms_home), "Home", new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(final View v) {
                    FMSNavigationController navController = getNavigationController();
                    // popToRootFragment is skipped when the fragment is no longer inside a
                    // navigation controller.
                    if (navController != null) {
                        navController.popToRootFragment(true);
                    }
                }
            });

            FMSBarButtonItem flexibleSpace = FMSBarButtonItem.newFlexibleSpaceItem(mainActivity);



            FMSBarButtonItem feedbackButton = new FMSBarButtonItem( mainActivity,
                    mainActivity.getResources().getDrawable(R.drawable.fms_feedback), "Feedback", new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(final View v) {
                    mainActivity.sendIDFeedback();
                }
            });

            // Add the items to the array
            toolbarItems.add(homeButton);
            // Order matters here: the flexible space sits between Home and Feedback and separates
            // the two buttons on the toolbar.
            toolbarItems.add(flexibleSpace);
            toolbarItems.add(feedbackButton);
        }
        return  toolbarItems;
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        // The toolbar is shown again on every appearance, so coming back to this screen from one
        // that hid it restores Home and Feedback.
        FMSNavigationController navController = getNavigationController();
        if (navController != null) {
            navController.setToolbarHidden(false);
        }
    }

}
