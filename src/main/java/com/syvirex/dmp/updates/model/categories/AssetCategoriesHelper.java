/*
 * Converts between an int bitmask and the set of AssetCategories whose flags it contains, and
 * supplies the masks for each operating mode. The masks are built from each category's runtime
 * value, so a category switched off by the resource list (value 0) drops out of every mask and
 * every set. Callers use forOperatingMode to decide which categories to download, and
 * assetCategoryByValue to map an asset's stored category number back to a constant.
 */
package com.syvirex.dmp.updates.model.categories;

import java.util.EnumSet;
import java.util.Set;

public class AssetCategoriesHelper {

    private final Set<AssetCategories> assetCategories;
    private final int intValue;

    /**
     * With every category enabled this is 1|2|4|8|16|32|64 = 127; the static initializer reads the
     * enum values, so it reflects the resource list at class load.
     */
    public static int ALL_CATEGORIES =
            AssetCategories.AssetCategoryCSS.getValue() |
                    AssetCategories.AssetCategoryThumbnail.getValue() |
                    AssetCategories.AssetCategoryImage.getValue() |
                    AssetCategories.AssetCategoryCalculator.getValue() |
                    AssetCategories.AssetCategoryCache.getValue() |
                    AssetCategories.AssetCategoryTemplates.getValue() |
                    AssetCategories.AssetCategoryScript.getValue();
    /**
     * Same as ALL_CATEGORIES without the image bit: 127 - 4 = 123 when every category is enabled.
     */
    public static int CATEGORIES_WITHOUT_IMAGE =
            AssetCategories.AssetCategoryCSS.getValue() |
                    AssetCategories.AssetCategoryThumbnail.getValue() |
                    AssetCategories.AssetCategoryCalculator.getValue() |
                    AssetCategories.AssetCategoryTemplates.getValue() |
                    AssetCategories.AssetCategoryCache.getValue() |
                    AssetCategories.AssetCategoryScript.getValue();

    public static int CATEGORIES_NONE = 0b00000000000000000000000000000000;

    public AssetCategoriesHelper(int flag) {

        this.intValue = flag;
        this.assetCategories = EnumSet.noneOf(AssetCategories.class);

        // A category is added when any of its bits overlap the flag, and value-0 categories never
        // pass. Example: flag 6 (2|4) yields thumbnail and image.
        for (AssetCategories category : AssetCategories.values()) {
            if ((category.getValue() & flag) != 0) {
                this.assetCategories.add(category);
            }
        }
    }

    public static AssetCategoriesHelper forOperatingMode(int operatingMode) {
        // Only operating mode 3 includes image assets
        return operatingMode == 3
                ? new AssetCategoriesHelper(AssetCategoriesHelper.ALL_CATEGORIES)
                : new AssetCategoriesHelper(AssetCategoriesHelper.CATEGORIES_WITHOUT_IMAGE);
    }

    /**
     * Scans the enabled categories in declaration order and returns the one whose value equals the
     * argument exactly; a combined mask such as 3, a 0, or an unknown number returns null.
     */
    public static AssetCategories assetCategoryByValue(int value) {
        AssetCategories category = null;
        AssetCategoriesHelper allCategories =
                new AssetCategoriesHelper(AssetCategoriesHelper.ALL_CATEGORIES);
        for (AssetCategories itemCategory : allCategories.getAssetCategories()) {
            if (itemCategory.getValue() == value) {
                category = itemCategory;
                break;
            }
        }
        return category;
    }

    /**
     * True for image and thumbnail, the categories downloaded as plain files named by asset id;
     * every other category is handled as a zip tracked by an assetId.sentinel file.
     */
    public static boolean isCategoryCheckedByName(AssetCategories assetCategory) {
        return assetCategory.equals(AssetCategories.AssetCategoryImage) ||
                assetCategory.equals(AssetCategories.AssetCategoryThumbnail);
    }

    public boolean isFlagSet(AssetCategories type) {
        return this.assetCategories.contains(type);
    }

    /**
     * Returns the internal set itself rather than a copy.
     */
    public Set<AssetCategories> getAssetCategories() {
        return this.assetCategories;
    }

    public int getIntValue() {
        return this.intValue;
    }
}
