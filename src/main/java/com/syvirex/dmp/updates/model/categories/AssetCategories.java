/*
 * Defines seven asset categories as single-bit flags, each paired with the name used in download
 * URLs and logs, and counts the progress steps an asset update reports. A category's flag is
 * active only when its name appears in the app's assets_categories_list string array. Otherwise
 * its value stays 0, and every flag test in AssetCategoriesHelper skips it.
 */
package com.syvirex.dmp.updates.model.categories;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;

import java.util.ArrayList;
import java.util.List;

public enum AssetCategories {

    AssetCategoryCSS(1 << 0, "css"),
    AssetCategoryThumbnail(1 << 1, "thumbnail"),
    AssetCategoryImage(1 << 2, "image"),
    AssetCategoryCalculator(1 << 3, "calculator"),
    AssetCategoryScript(1 << 4, "script"),
    AssetCategoryCache(1 << 5, "caches"),
    AssetCategoryTemplates(1 << 6, "templates");

    private final String name;
    /**
     * Stays 0 unless the constructor finds the name in the resource list; a 0 value makes the
     * category invisible to every bitmask test.
     */
    private int value = 0;

    AssetCategories(int flag, String name) {
        // Runs once per constant while the enum initializes, so the application instance and its
        // resources must already be available the first time the enum is touched.
        String nameOfCategories[] = DMPApplication.getInstance().getResources()
                                        .getStringArray(R.array.assets_categories_list);
        for (String nameOfCategory : nameOfCategories) {
            if (nameOfCategory.equals(name)) {
                this.value = flag;
                break;
            }
        }
        this.name = name;
    }

    static final List<AssetCategories> listCategoriesThatWillAppearInProgress = new ArrayList<AssetCategories>() {
        {
            add(AssetCategories.AssetCategoryThumbnail);
            add(AssetCategories.AssetCategoryImage);
            add(AssetCategories.AssetCategoryCalculator);
        }
    };

    /**
     * Each category counts once, and each category in the progress list counts again: 7 + 3 = 10.
     */
    public static int totalCountOfAssetsPartsForProgress() {
        return AssetCategories.values().length + listCategoriesThatWillAppearInProgress.size();
    }

    public boolean isItCategoryShowsProgress() {
        return listCategoriesThatWillAppearInProgress.contains(this);
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return this.value;
    }

}
