/*
 * Shows the text size setting with a seek bar and a live web view preview. The seek bar starts
 * from the stored font size. The preview is built from textsize.mustache in the default content's
 * templates folder. That template is parsed one character at a time, any unfinished delimiter is
 * flushed back as text, and it is rendered with the CSS id, font size, short code and dark mode
 * flag. The HTML loads with the reader data folder as its base URL.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.amplitude.api.MiddlewareRunner;
import com.amplitude.api.Plan;
import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMPAuthenticationFragmentClosure;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.google.android.gms.tasks.zzr;
import com.google.android.material.datepicker.CalendarStyle;
import com.samskivert.mustache.Escapers;
import com.samskivert.mustache.Mustache$Compiler;
import com.samskivert.mustache.Mustache$Delims;
import com.samskivert.mustache.Mustache$Parser;
import com.samskivert.mustache.Template;
import com.samskivert.mustache.Template$Segment;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class  MCTextSizeSettingsFragment extends MCBaseFragment {

    /**
     * Shared with MCTextSizeSeekBarListener, which writes the new font size here.
     */
    public CalendarStyle mUserSettings;

    public SeekBar mFontSizeSeekBar;
    public FMSWebView mExampleWebView;

    public MCTextSizeSettingsFragment() {}

    @Override
    public final boolean hidesBottomBarWhenPushed() {
        return true;
    }

    public final List getRightItems() {
        final List rightItems = new ArrayList<>();
        rightItems.add(this.newCloseBarButtonItem(new DMPAuthenticationFragmentClosure(21, this)));
        return rightItems;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserSettings = CalendarStyle.getInstance$1();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_text_size_settings, container, false);

        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFontSizeSeekBar = view.findViewById(R.id.user_settings_seekbar);
        mExampleWebView = view.findViewById(R.id.user_settings_webview);

        mFragmentTitle = getResources().getStringArray(R.array.menu_settings)[0];

        // Seek bar steps are 2pt each, starting at 12pt
        int progress = (mUserSettings.getFontSize() > 0 ? ((mUserSettings.getFontSize() - 12) / 2) : 0);
        // A size of zero or less counts as unset and starts at 12pt. Odd sizes round down: 15
        // gives progress 1, which is 14pt.
        mFontSizeSeekBar.setProgress(progress);
        mFontSizeSeekBar.setOnSeekBarChangeListener(new MCTextSizeSeekBarListener(this));

        // The trailing slash lets relative links in the rendered page resolve inside the reader
        // data folder.
        String vReaderPath = "file://" + MiddlewareRunner.getvReaderDataPath() + "/";

        WebView webview = mExampleWebView;

        MiddlewareRunner middlewareRunner = MiddlewareRunner.getInstance();
        MCApplication mcApplication = (MCApplication) FMSApplication.getInstance();
        String contentId = mcApplication.getDefaultContentId();
        File dir = middlewareRunner.getCategoryFolderForContentId(contentId, MCAssetCategories.AssetCategoryTemplates);
        File file = new File(dir, "textsize.mustache");
        String templateString = Plan.stringFromFile(file);
        Mustache$Compiler compiler = Escapers.compiler();
        StringReader stringReader = new StringReader(templateString);
        Template compiledTemplate = null;
        Mustache$Parser parser = new Mustache$Parser(compiler);
        parser.source = stringReader;
        // Feeds the parser one character at a time until read returns -1. Each newline (char 10)
        // raises parser.line.
        while (true) {
            int reader = 0;
            try {
                reader = parser.source.read();
            } catch (IOException e) {
                // A StringReader over an in-memory string has nothing to fail on while open, but
                // read still declares IOException, so it is rethrown unchecked.
                throw new io.realm.internal.IOException(e);
            }
            if (reader == -1) {
                break;
            }
            parser.parseChar((char) reader);
            if (reader == 10) {
                parser.line = parser.line + 1;
            }
        }
        // Flush any partially parsed delimiter back into the text buffer
        int t = parser.state;
        Mustache$Delims d = parser.delims;
        StringBuilder buf = parser.text;
        // A start2 of zero means a one-character start delimiter, so only start1 is put back.
        if (t != 1) {
            if (t == 2) {
                buf.insert(0, d.start1);
                if (d.start2 != 0) {
                    buf.insert(1, d.start2);
                }
                buf.append(d.end1);
            } else if (t == 3) {
                buf.insert(0, d.start1);
                if (d.start2 != 0) {
                    buf.insert(1, d.start2);
                }
            }
        } else {
            buf.append(d.start1);
        }
        // Text left after the last tag becomes the final segment before the segment list is
        // finished.
        parser.accum.addTextSegment(buf);
        zzr accum = parser.accum;
        Template$Segment[] segments = accum.finish();
        Escapers.trim(segments, true);
        compiledTemplate = new Template(segments, compiler);

        // These keys must match the tag names in the template. fontSize is passed as a string and
        // isDarkMode as a boolean.
        HashMap<String, Object> hashMap = new HashMap();
        String cssId = mcApplication.getCSSIdForContentId(contentId);
        String shortCode = mcApplication.getString(R.string.mc_content_short_code);

        hashMap.put("cssIdentifier", cssId);
        hashMap.put("fontSize", mUserSettings.getFontSize() + "");
        hashMap.put("shortCode", shortCode);

        // Dark mode is on only when the stored system mode equals UI_MODE_NIGHT_YES.
        boolean isDarkMode = mcApplication.systemDarkMode == Configuration.UI_MODE_NIGHT_YES;
        hashMap.put("isDarkMode", isDarkMode);

        String data = compiledTemplate.execute(hashMap);

        webview.loadDataWithBaseURL(vReaderPath, data, "text/html", "utf-8", null);

        getNavigationItem().setTitle(getString(R.string.hamburger_text_size));
    }
}
