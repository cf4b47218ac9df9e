/*
 * Shows a text-size setting as a seek bar next to a web preview rendered from a mustache template.
 * On view creation the bar is positioned from the stored font size and a listener is attached.
 * Each change writes the new size, updates the loaded preview through JavaScript and posts a
 * text-size-changed notification. The preview HTML is built once in loadContent from the default
 * content's template and the current settings. userSettings is fetched in onCreate, before the
 * view exists, so it is ready when onViewCreated reads it.
 */
package com.zalnolin.dmx;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuHostHelper;
import androidx.room.RoomOpenHelper;
import androidx.work.impl.WorkerWrapper$Builder;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.samskivert.mustache.Escapers;
import com.samskivert.mustache.Template;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DMXTextSizeSettingsFragment extends DMXBaseSettingsFragment {
    /**
     * Obtained in onCreate; read both when positioning the bar and when filling the template.
     */
    public WorkerWrapper$Builder userSettings;
    /**
     * Both views are looked up in onViewCreated and must be set before loadContent or the listener
     * uses them.
     */
    public FMSWebView webView;
    public SeekBar seekBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userSettings = WorkerWrapper$Builder.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_dmx_text_size_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        seekBar = view.findViewById(R.id.user_settings_seekbar);
        webView = view.findViewById(R.id.user_settings_webview);

        // Uses the first entry of the settings menu array as the fragment title; the navigation
        // bar title is set separately below.
        mFragmentTitle = getResources().getStringArray(R.array.menu_settings)[0];
        // Each seek bar step is 2 points of font size, starting at 12.
        final int progress = userSettings.getFontSize() > 0 ? (userSettings.getFontSize() - 12) / 2 : 0;
        // The progress is set before the listener is attached, so this initial positioning does
        // not write the setting or post a notification. A stored size of 18 gives (18 - 12) / 2 =
        // 3. An odd size such as 17 gives 2 and shows as 16. A non-positive size gives 0, which is
        // 12.
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Inverse of the mapping above: progress 3 gives 2 * 3 + 12 = 18.
                final int fontSize = (2 * progress) + 12;
                ((RoomOpenHelper) userSettings.mAppContext).set(fontSize);
                // Updates the already loaded preview in place by calling setFontSize in the page
                // rather than re-rendering the template.
                webView.evaluateJavascript("setFontSize(" + fontSize + ");", null);
                // Runs on every change, because fromUser is not checked.
                MenuHostHelper.getInstance().postNotification(new MenuHostHelper("DMXTextSizeSettingsFragment.textSizeChangedNotification", null, null, 21));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        // Needs webView, which is looked up above, so it must run after findViewById.
        loadContent();
        getNavigationItem().setTitle(getString(R.string.dmx_settings_title_text_size));
        // Adds the bottom inset to padding, so the content is not hidden under the system bar.
        FMSFragment.addBottomInsetsToViewPadding(view);
    }

    private void loadContent() {
        // The base URL points at the data directory, so relative resources in the rendered HTML
        // resolve against it.
        final String baseUrl = "file://" + MCStorageHelper.getvReaderDataPath() + "/";
        // The template comes from the templates category folder of the default content id.
        final File file = new File(MCStorageHelper.getInstance().getCategoryFolderForContentId(MCApplication.getInstance().getDefaultContentId(), MCAssetCategories.AssetCategoryTemplates), "textsize.mustache");
        final String mustache = FMSDate.stringFromFile(file);
        final Template template = Escapers.compiler().compile(mustache);
        final Map<String, Object> map = new HashMap();
        final String cssIdentifier = MCApplication.getInstance().getCSSIdForContentId(MCApplication.getInstance().getDefaultContentId());
        final String shortCode = MCApplication.getInstance().getString(R.string.mc_content_short_code);
        map.put("cssIdentifier", cssIdentifier);
        // Passed as a string. A stored size of 0 is rendered as "0", unlike the seek bar, which
        // maps it to 12.
        map.put("fontSize", "" + userSettings.getFontSize());
        map.put("shortCode", shortCode);
        // True only when the system night mode is UI_MODE_NIGHT_YES.
        map.put("isDarkMode", MCApplication.getInstance().systemDarkMode == Configuration.UI_MODE_NIGHT_YES);
        map.put("platform", "android");
        // Loads the rendered HTML as UTF-8 with no history URL.
        webView.loadDataWithBaseURL(baseUrl, template.execute(map), "text/html", "utf-8", null);
    }
}
