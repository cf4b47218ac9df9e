/*
 * Lists the asset categories, each with a bit flag and a folder/path name. A category is enabled
 * only when its name appears in the app's asset categories resource. Three categories are also
 * kept in a list.
 */
package com.zalnolin.moblcontent.updates.model.categories;

import android.content.Context;

import com.syvirex.dmp.R;
import com.zalnolin.moblcontent.MCApplication;

public enum MCAssetCategories {
	AssetCategoryCSS(1, "css"),
	AssetCategoryThumbnail(2, "thumbnail"),
	AssetCategoryImage(4, "image"),
	AssetCategoryCalculator(8, "calculator"),
	AssetCategoryScript(16, "script"),
	AssetCategoryCache(32, "caches"),
	AssetCategoryTemplates(64, "templates");

	/**
	 * Thumbnail, image and calculator, in that order.
	 */
	public static final MCAssetCategories$1 listCategoriesThatWillAppearInProgress;

	static {
		MCAssetCategories$1 list = new MCAssetCategories$1();
		list.add(AssetCategoryThumbnail);
		list.add(AssetCategoryImage);
		list.add(AssetCategoryCalculator);
		listCategoriesThatWillAppearInProgress = list;
	}

	// Stays 0 unless the category is listed in the app's asset categories
	public int value = 0;

	public final String name;

	/**
	 * Enum constants are built when the class is first used, so the application instance and its
	 * resources must already be available then.
	 */
	MCAssetCategories(int value, String name) {
		Context context = MCApplication.getInstance();
		String[] categories = context.getResources().getStringArray(R.array.assets_categories_list);

		for( String category: categories ) {
			if( category.equals(name) ) {
				this.value = value;
				break;
			}
		}

		this.name = name;
	}
}
