/*
 * Holds the four edges as plain ints so a figure's bounds can be serialized, and converts them to
 * an android Rect on demand.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Rect;

import java.io.Serializable;

/**
 * A rectangle that can be saved with the figures (android.graphics.Rect is not Serializable).
 */
public class SerializableRect implements Serializable {
    private static final long serialVersionUID = 2L;

    private int left, top, right, bottom;

    public SerializableRect() {
    }

    public SerializableRect(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Rect getRect() {
        // Returns a new Rect on each call, so changing it leaves this object untouched.
        return new Rect(left, top, right, bottom);
    }

    public boolean contains(int x, int y) {
        // Empty or inverted rectangles contain nothing. The right and bottom edges are excluded,
        // so (0,0,10,10) contains (9,9) but not (10,5).
        return left < right && top < bottom && x >= left && x < right && y >= top && y < bottom;
    }
}
