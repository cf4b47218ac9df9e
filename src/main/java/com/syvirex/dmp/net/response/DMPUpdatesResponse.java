/*
 * Describes an update reply: the content package's id, version, checksum, location and size, plus
 * per-category asset descriptors, a changes descriptor and named caches. Assets turns its six
 * optional fields into an EnumMap keyed by AssetCategories and skips those the reply left out, so
 * callers iterate only the assets actually offered.
 */
package com.syvirex.dmp.net.response;

import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceResponse;
import com.google.gson.annotations.SerializedName;

import java.util.EnumMap;
import java.util.Map;

public class DMPUpdatesResponse extends FMSWebserviceResponse {
    public static class Asset {
        public String location;
        public String checksum;
        public long size;
    }

    public static class Assets {
        public Asset thumbnail;
        public Asset image;
        public Asset css;
        public Asset calculator;
        public Asset script;
        public Asset templates;

        /**
         * Keys absent from the JSON leave fields null, and skipping them keeps null values out of
         * the map.
         */
        private void putIfNotNull(EnumMap<AssetCategories, Asset> map, AssetCategories index, Asset obj) {
            if (obj != null)
                map.put(index, obj);
        }

        /**
         * Builds a fresh map on each call, and EnumMap iterates in the enum's declaration order,
         * not in the order of the puts; if the reply carried only image and css, the map holds
         * exactly those two entries.
         */
        public EnumMap<AssetCategories, Asset> getAssetMap() {
            EnumMap<AssetCategories, Asset> map = new EnumMap<>(AssetCategories.class);
            putIfNotNull(map, AssetCategories.AssetCategoryThumbnail, thumbnail);
            putIfNotNull(map, AssetCategories.AssetCategoryImage, image);
            putIfNotNull(map, AssetCategories.AssetCategoryCSS, css);
            putIfNotNull(map, AssetCategories.AssetCategoryCalculator, calculator);
            putIfNotNull(map, AssetCategories.AssetCategoryScript, script);
            putIfNotNull(map, AssetCategories.AssetCategoryTemplates, templates);
            return map;
        }
    }

    /**
     * The JSON key differs from the field name, so Gson needs the explicit name here and on
     * updateStyle.
     */
    @SerializedName("contentid")
    public String contentId;
    public String version;
    public String checksum;
    public String location;
    public long size;
    @SerializedName("update-style")
    public String updateStyle;
    public Assets assets;
    public Asset changes;
    /**
     * Keyed by cache name as sent by the server, each value using the same location, checksum and
     * size shape as an asset.
     */
    public Map<String, Asset> caches;
}
