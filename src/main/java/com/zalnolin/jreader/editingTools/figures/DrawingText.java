/*
 * Holds a single line of text drawn with its baseline starting at (b_x, b_y) using a serializable
 * paint. In edit mode it outlines the text's box and places one ResizeBall at the box's bottom
 * centre, created on the first edit-mode draw. The box width comes from the measured glyph bounds
 * and its height from the paint's ascent and descent. Dragging that ball vertically changes text
 * size and baseline together, and shiftPosition and transform move the text, the handle and
 * edittextYtop in step. The string is set from outside through setValue and cleared on touchDown.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

public class DrawingText extends DrawingObject {
	private static final long serialVersionUID = 4L;

	private float b_x, b_y;
	
	public SerializablePaint paint ;
	
	/**
	 * A y coordinate stored for callers through setEditTexxtYCoordinate; shifts, scaling and
	 * handle drags keep it in step with the text.
	 */
	private float edittextYtop;
	
	private String value = "";
	
	private transient ResizeBall centerBottom;
	
	public DrawingText(int size,int color) {
		paint = new SerializablePaint(SerializablePaint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(size);
		paint.setStyle(Paint.Style.FILL);
		
	}
	@Override
	public void draw(Canvas canvas, float actualScale) {
		canvas.drawText(this.value, this.b_x, this.b_y, paint);
		
		if(this.editableFigureModeOn){
			this.makeEffects(mPhase);
			mPhase += addPart;
			
			
			editablePaint.setPathEffect(editableModeEffect);
			
			editablePaint.setStrokeWidth(5/actualScale);
			
			Rect clock = new Rect();
			// Only the first value.length() characters are measured, so the appended "==" never
			// adds to the width.
			paint.getTextBounds(value+"==", 0, value.length(), clock);
			// ascent() is negative, so b_y+ascent is the top of the box above the baseline and
			// b_y+descent is its bottom.
			Rect r = new Rect((int)b_x, (int)(b_y+paint.ascent()), (int)(b_x+clock.width()), (int)(b_y+paint.descent()));
			
			if(this.centerBottom==null)
				this.centerBottom = new ResizeBall((b_x+b_x+clock.width())/2,r.bottom,1);
			
			canvas.drawRect(r, editablePaint);
			centerBottom.draw(canvas, actualScale);
		}
	}
	
	@Override
	public void touchDown(float x, float y,int size,int color) {
		paint.setColor(color);
		paint.setTextSize(size);
		
		b_y = y;
		b_x = x;
		
		// Each touch-down starts a new empty string at the touched point, with the given colour
		// and size.
		this.setValue("");
	}

	public float getCurrentSize(){
		return paint.getTextSize();
	}

	public int getTextColor(){
		return this.paint.getColor();
	}
	
	public float getTextSize(){
		return paint.getTextSize();
	}
	
	public float getEditTexxtYTop(){
		return this.edittextYtop;
	}

	public Paint getPaint(){
		return paint;
	}
	
	public float getStartX(){
		return b_x;
	}
	public float getStartY(){
		return b_y;
	}
	public String getValue(){
		return value;
	}

	public void setEditTexxtYCoordinate(float y) {
		this.edittextYtop = y;
	}

	public void setDrawingYCoordinate(float value2) {
		this.b_y = value2;
		
	}
	
	@Override
	public void undo() {}

	@Override
	public void transform(float scale_w, float scale_h) {
		// Text size follows the vertical scale only, e.g. size 30 with scale_h 1.5 becomes 45.
		paint.setTextSize(paint.getTextSize()*scale_h);
		
		b_x*=scale_w;
		b_y*=scale_h;

		edittextYtop*=scale_h;
		
		if(this.centerBottom!=null){
			Rect clock = new Rect();
			paint.getTextBounds(value+"==", 0, value.length(), clock);
			Rect r = new Rect((int)b_x, (int)(b_y+paint.ascent()), (int)(b_x+clock.width()), (int)(b_y+paint.descent()));
			
			this.centerBottom.setCenterX((b_x+b_x+clock.width())/2);
			this.centerBottom.setCenterY(r.bottom);
		}
		
		editablePaint.setStrokeWidth(5/scale_h);
	}

	@Override
	public boolean isInsideFigure(int x, int y) {
		Rect clock = new Rect();
		paint.getTextBounds(value, 0, value.length(), clock);
		 
		Rect r = new Rect((int)b_x, (int)(b_y+paint.ascent()), (int)(b_x+clock.width()), (int)(b_y+paint.descent()));
		
		return r.contains(x, y);
	}

	@Override
	public void shiftPosition(int newX, int newY) {
		b_x+=newX;
		b_y+=newY;
		this.edittextYtop+=newY;
		
		Rect clock = new Rect();
		paint.getTextBounds(value, 0, value.length(), clock);
		
		if(this.centerBottom!=null){
			Rect r = new Rect((int)b_x, (int)(b_y+paint.ascent()), (int)(b_x+clock.width()), (int)(b_y+paint.descent()));
			this.centerBottom.setCenterX((b_x+b_x+clock.width())/2);
			this.centerBottom.setCenterY(r.bottom);
		}
	}

	@Override
	public int getIdOfREsizableCircle(float x, float y) {
		if(centerBottom!=null)
			if(centerBottom.contains(x, y))
				return centerBottom.getID();
		return -1;
	}

	@Override
	public void changeCoordinates(int id_res_circle, float x, float y) {
		// Only the vertical drag counts, and the handle id and x are ignored. E.g. baseline 100,
		// size 30, drag to y=120: delta is 20, so the size becomes 50 and the baseline 120.
		float delta = y-b_y;
		
		paint.setTextSize(paint.getTextSize()+(delta));
		b_y+=delta;
		
		Rect clock = new Rect();
		
		paint.getTextBounds(this.value+"==", 0, this.value.length(), clock);
		Rect r = new Rect((int)b_x, (int)(b_y+paint.ascent()), (int)(b_x+clock.width()), (int)(b_y+paint.descent()));

		if(centerBottom!=null){
			this.centerBottom.setCenterX((b_x+b_x+clock.width())/2);
			this.centerBottom.setCenterY(r.bottom);
		}
		
		clock = new Rect();
		paint.getTextBounds(value, 0, value.length(), clock);
		
		Rect r2 = new Rect((int)b_x, (int)(b_y+paint.ascent()), (int)(b_x+clock.width()), (int)(b_y+paint.descent()));
		
		Log.v("r2 top = ", ""+r2.top);
		
		// edittextYtop is moved to the top of the resized text box.
		this.edittextYtop = r2.top;
	}

	public void setValue(String value2) {
		value = value2;
	}
	
	@Override
	public Point getDeletePopupCoordinates() {
		Rect clock = new Rect();
		paint.getTextBounds(value, 0, value.length(), clock);
		Rect r = new Rect((int)b_x, (int)(b_y+paint.ascent()), (int)(b_x+clock.width()), (int)(b_y+paint.descent()));
		// The popup goes at the top-left corner of the text box.
		return new Point(r.left,r.top);
	}

	@Override
	public DrawingObject getCopy(boolean isRedo) {
		DrawingText d = new DrawingText((int)paint.getTextSize(), paint.getColor());
		
		d.deleted = isRedo;
		d.id = this.id;
		
		d.b_x = this.b_x;
		d.b_y = this.b_y;
		
		// The copy gets its own paint built from this one, while editablePaint stays the same
		// object for both.
		d.paint = new SerializablePaint(paint);
		
		d.editablePaint = this.editablePaint;
		
		d.editableFigureModeOn = this.editableFigureModeOn;
		
		d.value = this.value;
		d.edittextYtop = edittextYtop;
		
		return d;
	}

	@Override
	public String toString(){
		return "Figure:  Text "+this.id+" coord= "+b_x+","+b_y
		+",size="+paint.getTextSize()+"val="+
		value +"";
	}

}
