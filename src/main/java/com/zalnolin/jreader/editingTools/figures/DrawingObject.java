package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;

import java.io.Serializable;

/**
 * A figure drawn on a page. In editable mode it is outlined by a moving dashed frame with resize balls.
 * The command history keeps copies of figures (getCopy); a copy marked deleted hides the figure with its id.
 */
public abstract class DrawingObject implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Ids count up per process. The counter is static, so it is not saved with the figures.
     */
    private static int lastId = 0;

    public int id;
    public boolean deleted = false;
    public boolean editableFigureModeOn = false;
    protected SerializablePaint editablePaint;
    /**
     * Path effects are not Serializable, so this field is transient and makeEffects rebuilds it.
     */
    protected transient PathEffect editableModeEffect;
    protected transient float mPhase = 0;
    protected static final float addPart = 1;

    public DrawingObject() {
        id = ++lastId;
        // The frame of editable mode is a dark gray anti-aliased stroke.
        editablePaint = new SerializablePaint(Paint.ANTI_ALIAS_FLAG);
        editablePaint.setColor(Color.DKGRAY);
        editablePaint.setStyle(Paint.Style.STROKE);
    }

    protected void makeEffects(float phase) {
        // Dashes are 10 on and 5 off. Shifting the phase slides them along the outline, which
        // animates the frame.
        editableModeEffect = new DashPathEffect(new float[]{10, 5}, phase);
    }

    public abstract void draw(Canvas canvas, float actualScale);

    public abstract boolean isInsideFigure(int x, int y);

    public abstract void touchDown(float x, float y, int size, int color);

    public void touchMove(float x, float y) {
    }

    public void touchUP(float x, float y) {
    }

    public abstract void transform(float scale_w, float scale_h);

    public abstract void shiftPosition(int newX, int newY);

    public abstract int getIdOfREsizableCircle(float x, float y);

    public abstract void changeCoordinates(int id_res_circle, float x, float y);

    public abstract Point getDeletePopupCoordinates();

    public abstract DrawingObject getCopy(boolean isRedo);

    /** The figure's state was taken back: it leaves editable mode. */
    public void undo() {
        editableFigureModeOn = false;
    }
}
