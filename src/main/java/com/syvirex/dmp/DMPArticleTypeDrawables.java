/*
 * Resolves article-type names to drawables through a name-to-resource-ID map built once, on the
 * first getInstance call, from two resource arrays paired by index. drawableForType looks up the
 * ID and loads the drawable, giving null for unknown types or unloadable resources.
 */
package com.syvirex.dmp;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class DMPArticleTypeDrawables {

    private static DMPArticleTypeDrawables instance;

    private HashMap<String, Integer> map = new HashMap<>();

    private DMPArticleTypeDrawables()
    {
        Resources res = DMPApplication.getInstance().getResources();

        String[] types = res.getStringArray(R.array.dmp_article_type_names);
        TypedArray drawables = res.obtainTypedArray(R.array.dmp_article_type_drawables);

        // Entries pair by position and stop at the shorter array, so extra names or drawables are
        // ignored; a repeated name keeps its last drawable.
        int count = Math.min(types.length, drawables.length());
        for (int i = 0; i < count; i++) {
            String type = types[i];
            int id = drawables.getResourceId(i, 0);

            // getResourceId yields the default 0 for entries that are not resource references, and
            // such types stay unmapped.
            if (id != 0) {
                map.put(type, id);
            }
        }

        drawables.recycle();
    }

    public static DMPArticleTypeDrawables getInstance()
    {
        if (instance == null) {
            instance = new DMPArticleTypeDrawables();
        }

        return instance;
    }

    public Drawable drawableForType(String type)
    {
        Integer i = map.get(type);
        if (i == null) {
            return null;
        }

        Resources res = DMPApplication.getInstance().getResources();
        try {
            return res.getDrawable(i, null);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
