/*
 * Turns an int bitmask into the set of enabled asset categories whose flag bits it contains. It
 * also finds the category for a single flag and picks a mask for an operating mode.
 */
package com.zalnolin.moblcontent.updates.model.categories;

import java.util.EnumSet;

public final class MCAssetCategoriesHelper
{
	public final int intValue;
	public final EnumSet<MCAssetCategories> assetCategories;

	/**
	 * Decodes the mask bit by bit: 6 yields Thumbnail and Image if both are enabled. Disabled
	 * categories have value 0, so they never match.
	 */
	public MCAssetCategoriesHelper(int value) {
		this.assetCategories = EnumSet.noneOf(MCAssetCategories.class);
		this.intValue = value;

		for(MCAssetCategories assetCategory : MCAssetCategories.values()) {
			if ((assetCategory.value & value) != 0) {
				assetCategories.add(assetCategory);
			}
		}
	}

	/**
	 * Returns null for 0, for a value with several bits set, or for a disabled category; 4 gives
	 * AssetCategoryImage only when "image" is enabled.
	 */
	public static MCAssetCategories assetCategoryByValue(int value) {
		for( MCAssetCategories asset : new MCAssetCategoriesHelper(ALL_CATEGORIES).assetCategories ) {
			if( asset.value == value ) return asset;
		}

		return null;
	}

	/**
	 * Only mode 3 includes images; every other mode uses the mask without them.
	 */
	public static MCAssetCategoriesHelper forOperatingMode(int mode) {
		if (mode == 3) {
			return new MCAssetCategoriesHelper(ALL_CATEGORIES);
		} else {
			return new MCAssetCategoriesHelper(CATEGORIES_WITHOUT_IMAGE);
		}
	}

	/**
	 * Equals 127 when all seven categories are enabled; a disabled one adds 0.
	 */
	public static final int ALL_CATEGORIES =
		MCAssetCategories.AssetCategoryCSS.value |
		MCAssetCategories.AssetCategoryThumbnail.value |
		MCAssetCategories.AssetCategoryImage.value |
		MCAssetCategories.AssetCategoryCalculator.value |
		MCAssetCategories.AssetCategoryCache.value |
		MCAssetCategories.AssetCategoryTemplates.value |
		MCAssetCategories.AssetCategoryScript.value;
	/**
	 * Equals 123, all flags but image's 4, when every category is enabled.
	 */
	public static final int CATEGORIES_WITHOUT_IMAGE =
		MCAssetCategories.AssetCategoryCSS.value |
		MCAssetCategories.AssetCategoryThumbnail.value |
		MCAssetCategories.AssetCategoryCalculator.value |
		MCAssetCategories.AssetCategoryTemplates.value |
		MCAssetCategories.AssetCategoryCache.value |
		MCAssetCategories.AssetCategoryScript.value;
}
