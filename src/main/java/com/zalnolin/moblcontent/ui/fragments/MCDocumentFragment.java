/*
 * Shows one content document chosen by the "contentId" and "docId" arguments. It builds a document
 * model that fits the document's type and hands it to a controller that fills the inflated view.
 * onViewCreated picks an image, image-carousel, video-carousel or calculator document, attaches
 * either the calculator controller or the general document controller, passes on any search term
 * and starts loading. The controller is kept in mDocController for onDestroyView and onResume. The
 * orientation is recorded at creation and on each pause, so onResume can tell the device rotated
 * while paused and replay onConfigurationChanged.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCCalculatorDocument;
import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCImageCarouselDocument;
import com.zalnolin.moblcontent.data.MCImageDocument;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.controllers.MCDocumentCalculatorController;
import com.zalnolin.moblcontent.ui.controllers.MCDocumentController;
import com.zalnolin.moblcontent.utils.MCSettings;
import com.zalnolin.moblcontent.utils.MCStorageHelper;

import java.util.ArrayList;

/**
 * Fragment for showing a MobilContent document.
 */

public class MCDocumentFragment
    extends MCBaseFragment
{
    /**
     * Null until onViewCreated builds a document of a handled type. It stays null when the
     * arguments are incomplete or no document was built, which is why each later use checks it
     * first.
     */
    public MCDocumentController mDocController;

    /**
     * Orientation recorded in onCreate and refreshed in every onPause; onResume compares it with
     * the current configuration.
     */
    public int currentOrientation;

    @Override
    public boolean hidesBottomBarWhenPushed()
    {
        return true;
    }

    @Override
    public ArrayList getRightItems()
    {
        ArrayList items = new ArrayList<>();
        // The activity is cast once and captured by both click listeners. The DynaAI button is
        // added first when the setting allows it, then the classic search button; they open the
        // search fragment with true and false respectively.
        MCMainActivity fragmentActivity = (MCMainActivity)getFragmentActivity();
        if (MCSettings.getInstance().useDynaAI())
        {
            items.add(newDynaAIBarButtonItem(new FMSDebouncingOnClickListener()
            {
                @Override
                public void doClick(View v)
                {
                    fragmentActivity.showSearchFragment(true);
                }
            }));
        }
        items.add(newClassicSearchBarButtonItem(new FMSDebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                fragmentActivity.showSearchFragment(false);
            }
        }));
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentOrientation = MCApplication.getInstance().getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_document_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Both keys are required; if either is missing, the view stays as inflated and no
        // controller is created.
        if (args != null && args.containsKey("contentId") && args.containsKey("docId"))
        {
            int docId = args.getInt("docId");
            String contentId = args.getString("contentId");
            MCDocumentId documentId = new MCDocumentId(contentId, docId);

            // Carousel ids are optional; a missing or empty list makes images fall back to a
            // single image document.
            @SuppressWarnings("unchecked") ArrayList<Integer> carouselDocumentIds = (ArrayList<Integer>)args.get("MCDocumentFragment.carouselDocumentIds");
            MCDocument doc = null;
            // Document types: 2 = image, 64 = video, 3 = calculator
            if (documentId.getType() == 2) {
                // A carousel is built only when its template exists in storage and there are ids
                // to show. The second constructor argument is 0 here for images and 1 in the video
                // branch.
                if (MCStorageHelper.getInstance().templateExists("images.mustache") && carouselDocumentIds != null && carouselDocumentIds.isEmpty() == false) {
                    doc = new MCImageCarouselDocument(documentId, 0);
                    ((MCImageCarouselDocument)doc).setDocumentIds(carouselDocumentIds);
                    ((MCImageCarouselDocument)doc).init();
                } else {
                    doc = new MCImageDocument(documentId);
                    ((MCImageDocument)doc).fillFullArticleViewData();
                }
            } else if (documentId.getType() == 64) {
                // Videos have no single-document fallback: without the template or the ids, doc
                // stays null, so mDocController ends up null and nothing is loaded.
                if (MCStorageHelper.getInstance().templateExists("videos.mustache")  && carouselDocumentIds != null && carouselDocumentIds.isEmpty() == false) {
                    doc = new MCImageCarouselDocument(documentId, 1);
                    ((MCImageCarouselDocument)doc).setDocumentIds(carouselDocumentIds);
                    ((MCImageCarouselDocument)doc).init();
                }
            } else if (documentId.getType() == 3) {
                doc = new MCCalculatorDocument(documentId);
                ((MCCalculatorDocument)doc).fillFullArticleViewData();
            }

            // Calculator documents (type 3) get the calculator controller; every other built
            // document gets the general controller.
            if (doc != null) {
                if (documentId.getType() == 3) {
                    mDocController = new MCDocumentCalculatorController(this, view, doc);
                }
                else {
                    mDocController = new MCDocumentController(this, view, doc);
                }
            }
            else {
                mDocController = null;
            }

            if (mDocController != null)
            {
                // The search term is set before loadContent so that the first load can use it.
                if (args.containsKey("searchTerm"))
                {
                    mDocController.searchTerm = args.getString("searchTerm");
                }
                mDocController.loadContent();
            }
            // Non-calculator documents hide the calculator disclaimer and the document title bar.
            // Calculators keep both, take the title text from the controller's document and set
            // the fragment title.
            if (documentId.getType() != 3) {
                view.findViewById(R.id.dmxCalculatorDisclaimerView).setVisibility(View.GONE);
                view.findViewById(R.id.document_root_titlebar).setVisibility(View.GONE);
            }
            if (documentId.getType() == 3) {
                FMSTextView titleTextView = (FMSTextView)view.findViewById(R.id.document_title_textview);
                titleTextView.setText(((MCDocument)mDocController.document).title);
                setTitle("Calculator");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The controller was built on the view being destroyed, so its teardown runs here, after
        // the base class has handled the view.
        if (mDocController != null) {
            mDocController.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mDocController != null && mDocController.searchTerm != null)
        {
            mDocController.searchTerm = mDocController.searchTerm;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the orientation on pause lets onResume detect a rotation that happened while the
        // fragment was not in the foreground.
        currentOrientation = MCApplication.getInstance().getResources().getConfiguration().orientation;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller is resumed before any orientation replay below.
        if (mDocController!=null)
        {
            ((MCDocumentController)mDocController).onResume();
        }
        Configuration currentConfiguration = MCApplication.getInstance().getResources().getConfiguration();
        // Example: paused in portrait and resumed in landscape, the two values differ, so
        // onConfigurationChanged is called with the current configuration.
        if (currentOrientation != currentConfiguration.orientation)
        {
            onConfigurationChanged(currentConfiguration);
        }
    }
}
