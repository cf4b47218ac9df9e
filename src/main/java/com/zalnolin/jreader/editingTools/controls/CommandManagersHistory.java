/*
 * Keeps a process-wide list of CommandManager, indexed by page and created lazily with the size
 * last given to setWidthHeight. It also remembers the drawing tool, colour and size last passed to
 * saveDrawingState.
 */
package com.zalnolin.jreader.editingTools.controls;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

/**
 * The figure histories of the open document, one CommandManager per page, and the drawing tool in use.
 */
public class CommandManagersHistory {
    public static final ArrayList<CommandManager> commandManagers = new ArrayList<>();
    private static CommandManagersHistory instance;

    public final Context mContext;
    private int width, height;
    private int drawingTool = 1;
    private int drawingColor = Color.GREEN;
    private int drawingSize = 16;

    private CommandManagersHistory(Context context) {
        // The application context is kept, so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized CommandManagersHistory getInstance(Context context) {
        if (instance == null)
            instance = new CommandManagersHistory(context);
        return instance;
    }

    public CommandManager getCommandManager(int page) {
        // Fills every missing index up to page, so asking for page 5 on an empty list creates six
        // managers. Pages asked for before setWidthHeight get 0×0, which CommandManager replaces
        // with the first size it is checked against.
        while (commandManagers.size() <= page)
            commandManagers.add(new CommandManager(width, height));
        return commandManagers.get(page);
    }

    public void setWidthHeight(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void saveDrawingState(int tool, int color, int size) {
        drawingTool = tool;
        drawingColor = color;
        drawingSize = size;
    }
}
