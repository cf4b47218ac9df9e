/*
 * Hosts one document and hands loading and lifecycle work to a controller built for its document
 * id. onViewCreated builds the controller from the contentId and docId arguments, applies an
 * optional search term and loads the content. The lifecycle methods then forward resume,
 * configuration changes and view destruction to the controller. The fragment also records the
 * orientation on pause and replays a configuration change on resume if the orientation differs.
 */
package com.syvirex.dmp.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.controllers.vReader.DMPDocumentController;
import com.syvirex.dmp.ui.controllers.vReader.DMPDocumentControllerFactory;

public class DMPDocumentFragment extends DMPBaseFragment {

    private DMPDocumentController mDocController;
    /**
     * Orientation taken at creation and at each pause, compared in onResume.
     */
    private int currentOrientation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentOrientation = DMPApplication.getInstance().getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_document_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //contentId and docId must be passed in the arguments, otherwise nothing is loaded.
        Bundle currentBundle = this.getArguments();
        if (currentBundle != null) {
            if (currentBundle.containsKey("contentId") && currentBundle.containsKey("docId")) {
                int docId = getArguments().getInt("docId");
                String contentId = getArguments().getString("contentId");
                DMPDocumentId docIdTemp = new DMPDocumentId(contentId, docId);

                // The factory picks the controller for this document id; the search term is set
                // before loadContent so the first load can use it.
                mDocController = new DMPDocumentControllerFactory().createControllerForDocumentId(this, view, docIdTemp);
                if (getArguments().containsKey("searchTerm")) {
                    mDocController.setSearchValue(getArguments().getString("searchTerm"));
                }
                mDocController.loadContent();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The controller is null when the arguments lacked contentId or docId, hence the null
        // checks here and below.
        if (this.mDocController != null) {
            mDocController.onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.mDocController != null) {
            mDocController.onResume();
        }

        //Apply an orientation change that happened while the fragment was paused
        Configuration newConfig = DMPApplication.getInstance().getResources().getConfiguration();
        // Only a differing orientation triggers the replay; a resume with an unchanged orientation
        // does not call it.
        if(currentOrientation != newConfig.orientation) {
            onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recorded on pause so that onResume can tell whether the orientation changed while the
        // fragment was paused.
        currentOrientation = DMPApplication.getInstance().getResources().getConfiguration().orientation;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDocController != null) {
            // The controller is destroyed together with the view, after the superclass has handled
            // the view's destruction.
            mDocController.onDestroy();
        }
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
