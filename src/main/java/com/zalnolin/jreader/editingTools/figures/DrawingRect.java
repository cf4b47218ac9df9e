/*
 * Draws a half-transparent filled rectangle between an anchor corner (b_x, b_y), fixed at
 * touch-down, and a moving corner (currX, currY), updated by touchMove and touchUP. Each draw
 * sorts the two corners into rect, paints the drawable, and in edit mode adds a stroked outline
 * and four corner ResizeBall handles. The handles are created lazily on the first edit-mode draw.
 * Until then the hit-test, drag, shift and scale methods skip them. Dragging a handle with
 * changeCoordinates rewrites the corner fields directly, and shiftPosition and transform move the
 * fields and handles together.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class DrawingRect extends DrawingObject {
	private static final long serialVersionUID = 3L;

	/**
	 * Transient, so it is null after deserialization; draw rebuilds it with the same paint
	 * settings the constructor uses.
	 */
	private transient ShapeDrawable rectangle;
	/**
	 * Rebuilt from the two corners on every draw, and isInsideFigure tests against it, so hit
	 * tests follow the last drawn frame.
	 */
	private SerializableRect rect;


	private float currX =1,currY =1;
	private float b_x, b_y;
	/**
	 * Only used to size the placeholder rect that touchDown builds; the next draw replaces it with
	 * one built from the corners.
	 */
	private float w = 70,h = 50;
	
	private int color;
	/**
	 * Ids and positions: rightTop 1 at (b_x,b_y), leftTop 2 at (currX,b_y), leftBottom 3 at
	 * (currX,currY), rightBottom 4 at (b_x,currY).
	 */
	private transient ResizeBall leftTop,leftBottom,rightTop,
	rightBottom;
	
	public DrawingRect(int color){
		super();
		this.color = color;
		
		this.rect = new SerializableRect();
		this.rectangle = new ShapeDrawable(new RectShape());

		rectangle.getPaint().setColor(color);
		// setColor also sets the alpha from the colour's top byte, so setAlpha must come after it
		// to keep the fill at half opacity.
		rectangle.getPaint().setAlpha(127);
		rectangle.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		rectangle.getPaint().setStrokeWidth(3);
		
		this.editablePaint.setStrokeWidth(3);
		
	}
	@Override
	public void draw(Canvas canvas,float actualScale){
		boolean x_oriented = false, y_oriented = false;
	
		// The four branches always pass the smaller x and y first; e.g. b=(100,50), curr=(40,200)
		// gives x_oriented false and y_oriented true, so the rect gets (40,50,100,200).
		if(b_x - currX <0){
			x_oriented = true;
		}
		if(b_y - currY <0){
			y_oriented = true;
		}
		if(!x_oriented && !y_oriented)
			this.rect.set((int)currX, (int)currY, (int)b_x, (int)b_y);
		else if(!x_oriented)
			this.rect.set((int)currX, (int)b_y, (int)b_x, (int)currY);
		else if(!y_oriented)
			this.rect.set((int)b_x, (int)currY, (int)currX, (int)b_y);
		else
			this.rect.set((int)b_x, (int)b_y, (int)currX, (int)currY);


		// the drawable is transient and has to be rebuilt after deserialization
		if(rectangle==null){
			this.rectangle = new ShapeDrawable(new RectShape());

			rectangle.getPaint().setColor(color);
			rectangle.getPaint().setAlpha(127);
			rectangle.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
			rectangle.getPaint().setStrokeWidth(3);
		}

		this.rectangle.setBounds(this.rect.getRect());
		
		this.rectangle.draw(canvas);
		
		if(this.editableFigureModeOn){
			// Handles are made here on the first edit-mode draw, at the corner positions listed on
			// the field.
			if(this.leftTop==null||this.leftBottom==null||this.rightTop==null||this.rightBottom==null){
				this.rightTop = new ResizeBall(b_x,b_y,1);
				this.leftTop = new ResizeBall(currX,b_y,2);
				this.leftBottom = new ResizeBall(currX,currY,3);
				this.rightBottom = new ResizeBall(b_x,currY,4);
			}
			this.makeEffects(mPhase);
			// mPhase grows by addPart on each edit-mode draw, so makeEffects gets a new phase
			// every frame.
			mPhase += addPart;
			
			editablePaint.setPathEffect(editableModeEffect);
			// The outline width shrinks as the scale grows, e.g. actualScale 2 gives 2.5.
			editablePaint.setStrokeWidth(5/actualScale);
			canvas.drawRect(this.rect.getRect(),
					editablePaint);
			
			leftTop.draw(canvas, actualScale);
			leftBottom.draw(canvas, actualScale);
			rightTop.draw(canvas, actualScale);
			rightBottom.draw(canvas, actualScale);
					//draw for resizeBall
		}
	}
	
	@Override
	public boolean isInsideFigure(int c_x,int c_y){
		return this.rect.contains(c_x,c_y);
	}
	
	@Override
	public void touchDown(float c_x, float c_y,int size,int color) {
		this.rectangle.getPaint().setColor(color);
		this.rectangle.getPaint().setAlpha(127);
		
		// Both corners start at the touch point, so the shape has no size until touchMove or
		// touchUP moves currX/currY; the size argument is ignored.
		this.rect = new SerializableRect((int) c_x, (int) c_y, (int) w, (int) h);
		b_x = c_x;b_y = c_y;
		this.currX =c_x;this.currY = c_y;
	}

	@Override
	public String toString() {
		return "Figure:  Rect" + b_x + ", " + b_y + ", " + currX + ", " + currY;
	}

	@Override
	public void touchMove(float c_x, float c_y) {

		currX = c_x;
		currY = c_y;

	}

	@Override
	public void touchUP(float c_x, float c_y) {

		currX = c_x;
		currY = c_y;
	}

	@Override
	public void transform(float scale_w, float scale_h) {
		b_x*=scale_w;
		b_y*=scale_h;
		
		currX*=scale_w;
		currY*=scale_h;
		
		editablePaint.setStrokeWidth(5/currY);
		
		if(this.leftTop==null||this.leftBottom==null||rightTop==null||rightBottom==null)
			return;
		
		rightTop.setCenterX(b_x);
		rightTop.setCenterY(b_y);
		
		leftTop.setCenterX(currX);
		leftTop.setCenterY(b_y);
		
		leftBottom.setCenterX(currX);
		leftBottom.setCenterY(currY);
		
		rightBottom.setCenterX(b_x);
		rightBottom.setCenterY(currY);
		
		// Handles only switch their radius here: 13 when scale_h is below 1, otherwise 16.
		this.leftTop.transform(scale_h);
		this.leftBottom.transform(scale_h);
		this.rightTop.transform(scale_h);
		this.rightBottom.transform(scale_h);
	}

	@Override
	public void shiftPosition(int newX, int newY) {
		b_x += newX;
		b_y += newY;
		currX += newX;
		currY += newY;
		
		if(this.leftTop==null||this.leftBottom==null||rightTop==null||rightBottom==null)
			return;
		
		rightTop.setCenterX(b_x);
		rightTop.setCenterY(b_y);
		
		leftTop.setCenterX(currX);
		leftTop.setCenterY(b_y);
		
		leftBottom.setCenterX(currX);
		leftBottom.setCenterY(currY);
		
		rightBottom.setCenterX(b_x);
		rightBottom.setCenterY(currY);
	}

	@Override
	public int getIdOfREsizableCircle(float x, float y){
		// -1 means no handle was hit. Handles are checked in a fixed order, so where hit boxes
		// overlap the first match wins.
		if(this.leftTop==null||this.leftBottom==null||rightTop==null||rightBottom==null)
			return -1;
		if(this.leftTop.contains(x,y))
			return leftTop.getID();
		if(this.leftBottom.contains(x,y))
			return leftBottom.getID();
		if(this.rightTop.contains(x,y))
			return rightTop.getID();
		if(this.rightBottom.contains(x,y))
			return rightBottom.getID();
		return -1;
	}

	@Override
	public void changeCoordinates(int id_res_circle, float x, float y) {
		if(this.leftTop==null||this.leftBottom==null||rightTop==null||rightBottom==null)
			return;
		// The dragged handle takes the new point, the two neighbouring handles slide along the
		// shared edge, and the opposite handle stays put, so the shape keeps four right-angled
		// corners.
		if(rightTop.getID()==id_res_circle){
			b_x = x;
			b_y = y;
			
			rightTop.setCenterX(x);
			rightTop.setCenterY(y);
			
			leftTop.setCenterY(y);
		
			rightBottom.setCenterX(x);
		}else if(leftTop.getID()==id_res_circle){
			currX = x;
			b_y = y;
			
			leftTop.setCenterX(x);
			leftTop.setCenterY(y);
			
			rightTop.setCenterY(y);
			
			leftBottom.setCenterX(x);
		}else if(leftBottom.getID() == id_res_circle){
			currX = x;
			currY = y;
			
			leftBottom.setCenterX(x);
			leftBottom.setCenterY(y);
			
			leftTop.setCenterX(x);
			
			rightBottom.setCenterY(y);
		}else if(rightBottom.getID()==id_res_circle){
			b_x = x;
			currY = y;
			
			rightBottom.setCenterX(x);
			rightBottom.setCenterY(y);
			
			rightTop.setCenterX(x);
			
			leftBottom.setCenterY(y);
		}

	}

	@Override
	public Point getDeletePopupCoordinates() {
		// Centre of the two corners, e.g. (40,50) and (100,200) give (70,125).
		return new Point((int)((currX+b_x)/2),(int)((currY+b_y)/2));
	}

	@Override
	public DrawingObject getCopy(boolean isRedo) {
		// The id is kept, so the copy and the original share an id. The handles are not copied and
		// are rebuilt on the copy's first edit-mode draw.
		DrawingRect d = new DrawingRect(color);
		
		d.deleted = isRedo;
		d.id = this.id;
		
		d.b_x = this.b_x;
		d.b_y = this.b_y;
		
		d.color = this.color;
		
		d.currX = this.currX;
		d.currY = this.currY;
		
		d.editablePaint = this.editablePaint;
		d.editableFigureModeOn = this.editableFigureModeOn;
		d.h = this.h;
		
		d.rect = this.rect;
		d.rectangle = this.rectangle;
		
		d.w = this.w;
		return d;
	}

}
