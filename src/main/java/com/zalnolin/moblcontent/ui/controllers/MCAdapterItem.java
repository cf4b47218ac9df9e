package com.zalnolin.moblcontent.ui.controllers;

public final class MCAdapterItem {
    public final String title;
    public final int id;

    public MCAdapterItem(String title, int id) {
        this.title = title;
        this.id = id;
    }
}
