/*
 * ArrayList subclass typed to asset categories, adding no behavior.
 */
package com.zalnolin.moblcontent.updates.model.categories;

import java.util.ArrayList;

public final class MCAssetCategories$1 extends ArrayList<MCAssetCategories> {
}
