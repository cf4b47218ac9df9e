/*
 * Parses one home-button entry from JSON into public fields, resolving its identifier and icon
 * names against the application's resources. Missing text keys become empty strings through
 * optString, and missing flags default to false.
 */
package com.syvirex.dmp.ui;

import android.content.res.Resources;

import com.zalnolin.fmslib.FMSApplication;

import org.json.JSONObject;

public class DMPHomeButtonPlaceholder {
    public String title;
    public String identifier;
    public String contentId;
    public String pubtype;
    public String url;
    public String type;
    public int icon;
    public boolean isAFoldedCategory;

    public boolean requireAccount;
    public boolean showContentTypeInCategoryBrowser;

    public DMPHomeButtonPlaceholder(JSONObject json) {
        FMSApplication app = FMSApplication.getInstance();
        Resources resources = app.getResources();
        String packageName = app.getPackageName();

        this.contentId = json.optString("content-id");
        this.pubtype = json.optString("pubtype");
        this.url = json.optString("url");
        this.type = json.optString("type");
        this.title = json.optString("title");

        this.requireAccount = json.optBoolean("require-account", false);
        this.showContentTypeInCategoryBrowser = json.optBoolean("show-content-type-in-category-browser", false);

        String uuid = json.optString("uuid");
        // uuids with this prefix name a string resource holding the real identifier
        if (uuid.startsWith("uuid_home_button_")) {
            String stringResName = uuid;
            // If no string resource has this name, getIdentifier returns 0 and getString throws
            // Resources.NotFoundException, so a prefixed uuid without a matching resource aborts
            // construction.
            int resId = resources.getIdentifier(stringResName, "string", packageName);

            this.identifier = resources.getString(resId);
        }
        else {
            this.identifier = uuid;
        }

        String iconName = json.optString("icon");

        // An icon of 0 means no drawable. A name with no matching drawable also resolves to 0
        // through getIdentifier, so callers see both cases the same way.
        if (iconName.isEmpty()) {
            this.icon = 0;
        }
        else {
            this.icon = resources.getIdentifier(iconName, "drawable", packageName);
        }
    }

}
