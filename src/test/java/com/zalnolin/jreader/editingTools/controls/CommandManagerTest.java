/*
 * Checks CommandManager's undo and redo over a history of three commands: adding a rectangle,
 * adding a text, then deleting the rectangle.
 */
package com.zalnolin.jreader.editingTools.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.zalnolin.jreader.editingTools.figures.DrawingRect;
import com.zalnolin.jreader.editingTools.figures.DrawingText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandManagerTest {

    @Test
    public void undoAndRedoWalkTheHistory() {
        CommandManager history = new CommandManager(400, 600);
        DrawingRect rect = new DrawingRect(Color.RED);
        DrawingText text = new DrawingText(16, Color.BLACK);
        history.addCommand(rect);
        history.addCommand(text);
        history.deleteFigure(rect);
        assertEquals(1, history.getFigures().size());

        history.undo(); // the rectangle comes back
        assertEquals(2, history.getFigures().size());
        history.undo();
        history.undo();
        // Undoing the text addition and then the rectangle addition leaves no figures and nothing
        // to undo.
        assertEquals(0, history.getFigures().size());
        assertFalse(history.canUndo());

        history.redo();
        assertEquals(1, history.getFigures().size());
        // Only the rectangle addition was redone, so the text addition and the deletion can still
        // be redone.
        assertTrue(history.canRedo());

        history.addCommand(text); // a new command drops what could be redone
        assertFalse(history.canRedo());
        // The history is now add rectangle, add text, and the figures are those two.
        assertEquals(2, history.getFigures().size());
    }
}
