package com.zalnolin.moblcontent.data;

public final class MCCategoryItem {
    public int category_id;
    public String title;
    public String description;

    @Override
    public final String toString() {
        return this.title;
    }
}
