package com.zalnolin.jreader.controls;

import android.content.Context;

/**
 * Holds whether the reader is in annotation (editing) mode; the tool bar's close button leaves it.
 */
public class EditToolBarManager {
    private static EditToolBarManager instance;

    private boolean editingMode = false;

    private EditToolBarManager(Context context) {
    }

    /**
     * One instance per process; only the first call's context reaches the constructor.
     */
    public static synchronized EditToolBarManager getInstance(Context context) {
        if (instance == null)
            instance = new EditToolBarManager(context);
        return instance;
    }

    public void changeEditingMode() {
        editingMode = !editingMode;
    }
}
