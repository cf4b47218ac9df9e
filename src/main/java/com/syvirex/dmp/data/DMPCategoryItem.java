/*
 * Holds a category's title, its numeric id and an optional description, which stays null when the
 * two-argument constructor is used; toString returns the title, so widgets that render items
 * through toString show it.
 */
package com.syvirex.dmp.data;

public final class DMPCategoryItem {
    public int category_id;
    public String title;
    public String description;

    public DMPCategoryItem(String title, int category_id) {
        this.title = title;
        this.category_id = category_id;
    }

    public DMPCategoryItem(String title, int category_id, String description) {
        this(title, category_id);
        this.description = description;
    }

    public int getCategory_id() {
        return this.category_id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public final String toString() {
        return this.title;
    }
}
