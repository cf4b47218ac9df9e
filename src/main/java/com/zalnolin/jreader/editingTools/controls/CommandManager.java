/*
 * Stores every change to a figure as a snapshot from getCopy, appended to currentStack. Undo moves
 * the last snapshot to redoStack and redo moves it back, while any new change empties redoStack.
 * getFigures rebuilds the visible set by replaying the stack, keeping the last snapshot per id and
 * dropping those marked deleted, and draw paints them scaled. The stored width and height are the
 * page size the coordinates belong to, so a new size rescales both stacks.
 */
package com.zalnolin.jreader.editingTools.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.zalnolin.jreader.editingTools.figures.DrawingObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The undo/redo history of one page's figures. Each command is a copy of a figure's state;
 * the page shows, per figure id, the latest state unless that state is deleted.
 */
public class CommandManager {
    private final ArrayList<DrawingObject> currentStack = new ArrayList<>();
    private final ArrayList<DrawingObject> redoStack = new ArrayList<>();
    private int width, height;

    public CommandManager(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void addCommand(DrawingObject figure) {
        // Copying means later edits to the live figure do not alter this history entry.
        currentStack.add(figure.getCopy(false));
        redoStack.clear();
    }

    public void deleteFigure(DrawingObject figure) {
        // A deletion is itself a snapshot with the deleted flag set, so undoing it brings back the
        // earlier state of that id.
        currentStack.add(figure.getCopy(true));
        redoStack.clear();
    }

    public boolean canUndo() {
        return !currentStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void undo() {
        if (!canUndo())
            return;
        DrawingObject command = currentStack.remove(currentStack.size() - 1);
        // A snapshot that is taken back leaves editable mode before it waits in redoStack.
        command.undo();
        redoStack.add(command);
    }

    public void redo() {
        if (!canRedo())
            return;
        currentStack.add(redoStack.remove(redoStack.size() - 1));
    }

    public List<DrawingObject> getFigures() {
        Map<Integer, DrawingObject> latest = new LinkedHashMap<>();
        for (DrawingObject command : currentStack) {
            // Removing before putting moves the id to the end of the insertion order, so figures
            // paint in the order of their latest change. For example, edits A1, B1, A2 paint B and
            // then A, with A on top.
            latest.remove(command.id);
            latest.put(command.id, command);
        }
        List<DrawingObject> figures = new ArrayList<>();
        for (DrawingObject figure : latest.values())
            if (!figure.deleted)
                figures.add(figure);
        return figures;
    }

    public void draw(Canvas canvas, float actualScale) {
        canvas.save();
        canvas.scale(actualScale, actualScale);
        for (DrawingObject figure : getFigures())
            figure.draw(canvas, actualScale);
        canvas.restore();
    }

    /** Rescales the figures when the page is shown at another size; returns the scale applied. */
    public PointF checkNeedToREcalculateCoordinates(Context context, int newWidth, int newHeight) {
        // With no known earlier size, or with the same size, coordinates stay as they are and the
        // new size is only recorded. For example, managers created with 0×0 take the first real
        // size.
        if (width <= 0 || height <= 0 || (width == newWidth && height == newHeight)) {
            width = newWidth;
            height = newHeight;
            return new PointF(1.0f, 1.0f);
        }
        // Example: going from 800×1000 to 1200×1500 gives a scale of (1.5, 1.5). It is applied to
        // every snapshot in both stacks so that undo and redo stay in the new coordinates.
        PointF scale = new PointF((float) newWidth / width, (float) newHeight / height);
        for (DrawingObject command : currentStack)
            command.transform(scale.x, scale.y);
        for (DrawingObject command : redoStack)
            command.transform(scale.x, scale.y);
        width = newWidth;
        height = newHeight;
        return scale;
    }
}
