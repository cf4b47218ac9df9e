/*
 * Lets the user choose a reading font size with a SeekBar and shows the result live in a WebView
 * sample. Each SeekBar step is 2 points above a 12-point minimum. Every change is saved to
 * DMPUserSettings and pushed into the page through a setFontSize JavaScript call. The sample page
 * is rendered from the textsize.mustache template in the default content's templates folder, using
 * the CSS id, the saved size, a short code and a dark-mode flag.
 */
package com.syvirex.dmp.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * UI that allows the user to change
 * the reading font size.
 */

public class DMPTextSizeSettingsFragment extends DMPBaseFragment {
    /**
     * Progress 0 maps to this size, and each step adds 2, so progress 3 means 18.
     */
    public static final int SMALLEST_FONT_SIZE = 12;

    SeekBar mFontSizeSeekBar;
    FMSWebView mExampleWebView;
    public DMPUserSettings mUserSettings;
    protected View mInflateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserSettings = DMPUserSettings.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inf, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inf, container, savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        return inflater.inflate(R.layout.fragment_text_size_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFontSizeSeekBar = view.findViewById(R.id.user_settings_seekbar);
        mExampleWebView = view.findViewById(R.id.user_settings_webview);

        setFragmentTitle(getResources().getStringArray(R.array.menu_settings)[0]);

        int progress = 0;
        // A stored size of 0 or less counts as unset and gives progress 0. Integer division
        // truncates, so 18 gives (18-12)/2 = 3 and 17 gives 2.
        if (mUserSettings.getFontSize() > 0) {
            progress = (mUserSettings.getFontSize() - SMALLEST_FONT_SIZE) / 2;
        }
        mFontSizeSeekBar.setProgress(progress);

        // The listener is attached after the initial setProgress, so restoring the saved value
        // neither writes it back nor calls into the page.
        mFontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The fromUser flag is ignored, so any progress change saves the size and calls
            // setFontSize in the page. The page must define that function for the preview to
            // change.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int progressToFontSize = SMALLEST_FONT_SIZE + (progress * 2);
                mUserSettings.setFontSize(progressToFontSize);
                mExampleWebView.evaluateJavascript("setFontSize(" + progressToFontSize + ");", null);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // intentional override
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // intentional override
            }
        });

        // The trailing slash makes relative references in the rendered HTML resolve inside the
        // reader data folder.
        String baseURL = "file://" + DMPStorageHelper.getvReaderDataPath() + "/";

        mExampleWebView.loadDataWithBaseURL(baseURL, getHTML(), "text/html", "utf-8", null);
        getNavigationItem().setTitle(getString(R.string.hamburger_text_size));
    }

    /**
     * Reads and compiles the template for each call and returns the rendered HTML string. Any
     * failure to read the file or compile it is not caught here.
     */
    private String getHTML() {
        DMPStorageHelper storage = DMPStorageHelper.getInstance();
        DMPApplication application = DMPApplication.getInstance();

        String contentId = application.getDefaultContentId();

        // Retrieve the text size template
        File popupTemplateFile = new File(storage.getCategoryFolderForContentId(contentId, AssetCategories.AssetCategoryTemplates), "textsize.mustache");
        String popupTemplate = FMSFile.stringFromFile(popupTemplateFile);
        // Compile the template
        Template template = Mustache.compiler().compile(popupTemplate);
        // Prepare the context with template information
        HashMap<String, Object> context = new HashMap<String, Object>();
        String cssId = application.getCSSIdForContentId(contentId);
        String shortCode = application.getString(R.string.dmp_content_short_code);

        // Dark mode is passed to the template only when the app resource allows it and the system
        // is in night mode.
        boolean isDarkMode = application.getResources().getBoolean(R.bool.dmp_supports_dark_mode) && application.getSystemDarkMode() == Configuration.UI_MODE_NIGHT_YES;
        context.put("cssIdentifier", cssId);
        // The size is passed as a string. An unset size of 0 reaches the template as "0", while
        // the SeekBar shows progress 0.
        context.put("fontSize", "" + mUserSettings.getFontSize());
        context.put("shortCode", shortCode);
        context.put("isDarkMode", isDarkMode);
        // Render the template
        return template.execute(context);
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> buttons = new ArrayList<>();
        // The close button assumes the host activity is a DMPMainActivity, and the cast fails
        // otherwise.
        buttons.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                ((DMPMainActivity)getActivity()).handleHamburgerClose();
            }
        }));

        return buttons;
    }

    @Override
    public boolean hidesBottomBarWhenPushed()
    {
        return true;
    }
}
