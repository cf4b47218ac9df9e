/*
 * Gson model for the updates reply: the main download's size, checksum and location, a changes
 * asset, six fixed asset slots and a map of named caches. Assets can turn its filled slots into an
 * EnumMap keyed by MCAssetCategories for callers that loop over categories.
 */
package com.zalnolin.moblcontent.net.response;

import androidx.annotation.Keep;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceResponse;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.google.gson.annotations.SerializedName;

import java.util.EnumMap;
import java.util.Map;

@Keep
public class MCUpdatesResponse extends FMSWebserviceResponse {
    public String version;

    @SerializedName("contentid")
    public String contentId;

    @SerializedName("update-style")
    public String updateStyle;

    public long size;

    public String checksum;

    public String location;

    public Asset changes;

    public Assets assets;

    /**
     * Keyed by whatever names the reply sends, unlike the fixed slots in Assets.
     */
    public Map<String, Asset> caches;

    @Keep
    public static class Asset {
        public long size;

        public String checksum;

        public String location;
    }

    @Keep
    public static class Assets {
        public Asset thumbnail;

        public Asset image;

        public Asset css;

        public Asset calculator;

        public Asset script;

        public Asset templates;

        /**
         * Skips null so the map holds only the categories the reply actually sent.
         */
        private void putIfNotNull(EnumMap<MCAssetCategories, Asset> map, MCAssetCategories category, Asset asset) {
            if (asset != null) {
                map.put(category, asset);
            }
        }

        /**
         * Built fresh on each call; e.g. a reply with only css and image gives a two-entry map,
         * iterated in the enum's declaration order rather than the order of the calls below.
         */
        public EnumMap<MCAssetCategories, Asset> getAssetMap() {
            EnumMap<MCAssetCategories, Asset> assetMap = new EnumMap<>(MCAssetCategories.class);
            putIfNotNull(assetMap, MCAssetCategories.AssetCategoryThumbnail, thumbnail);
            putIfNotNull(assetMap, MCAssetCategories.AssetCategoryImage, image);
            putIfNotNull(assetMap, MCAssetCategories.AssetCategoryCSS, css);
            putIfNotNull(assetMap, MCAssetCategories.AssetCategoryCalculator, calculator);
            putIfNotNull(assetMap, MCAssetCategories.AssetCategoryScript, script);
            putIfNotNull(assetMap, MCAssetCategories.AssetCategoryTemplates, templates);

            return assetMap;
        }
    }
}
