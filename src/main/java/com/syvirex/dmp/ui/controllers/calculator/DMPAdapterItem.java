package com.syvirex.dmp.ui.controllers.calculator;

public final class DMPAdapterItem {
    public final String title;
    public final int id;

    public DMPAdapterItem(String title, int id) {
        this.title = title;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    // the calculator list is sectioned by the first letter of the title
    public String getFieldForSections() {
        // The whole title is returned. Taking its first letter is not done here.
        return title;
    }

    // the calculator id, which names the calculator's file
    public int getFileName() {
        return id;
    }
}
