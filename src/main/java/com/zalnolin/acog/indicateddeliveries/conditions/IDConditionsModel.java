package com.zalnolin.acog.indicateddeliveries.conditions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conditions tree (files/id/id_conditions.json): categories, each holding the conditions (documents)
 * with the suggested delivery timing as a gestational age range.
 */
public class IDConditionsModel {

    /** One row of the tree: a category or a condition. */
    public static class Item {
        public final String id;
        public final String title;
        public final boolean document;
        /** Suggested timing, in days of gestational age (conditions only). */
        public final int fromDays;
        public final int toDays;

        Item(String id, String title, boolean document, int fromDays, int toDays) {
            this.id = id;
            this.title = title;
            this.document = document;
            this.fromDays = fromDays;
            this.toDays = toDays;
        }
    }

    private final List<String> objectIDTree = new ArrayList<>();
    private final Map<String, Item> items = new HashMap<>();

    public IDConditionsModel(String json) throws JSONException {
        // Expected shape: categories[] of {id, title, conditions[] of {id, title, from:[weeks,
        // days], to:[weeks, days]}}. Any missing key throws JSONException.
        JSONArray categories = new JSONObject(json).getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            // Each category is added before its conditions, so in the row order a header comes
            // right before its own conditions.
            add(new Item(category.getString("id"), category.getString("title"), false, 0, 0));
            JSONArray conditions = category.getJSONArray("conditions");
            for (int j = 0; j < conditions.length(); j++) {
                JSONObject condition = conditions.getJSONObject(j);
                add(new Item(condition.getString("id"), condition.getString("title"), true,
                        toDays(condition.getJSONArray("from")), toDays(condition.getJSONArray("to"))));
            }
        }
    }

    private static int toDays(JSONArray weeksAndDays) throws JSONException {
        // [36, 6] gives 36 * 7 + 6 = 258 days.
        return weeksAndDays.getInt(0) * 7 + weeksAndDays.getInt(1);
    }

    private void add(Item item) {
        objectIDTree.add(item.id);
        // With a repeated id, the tree lists it twice but the map keeps only the last item, so
        // both rows show that item.
        items.put(item.id, item);
    }

    /** The ids of the rows in the order shown. */
    public List<String> getObjectIDTree() {
        // This returns the model's own list, not a copy. Adapter positions index into it.
        return objectIDTree;
    }

    public Item getItem(String id) {
        return items.get(id);
    }

    /** Whether the id is a condition (a document), not a category. */
    public boolean isItemDocument(String id) {
        Item item = items.get(id);
        // An unknown id counts as not a condition.
        return item != null && item.document;
    }
}
