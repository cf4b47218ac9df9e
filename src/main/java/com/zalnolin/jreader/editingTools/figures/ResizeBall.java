/*
 * Circular drag handle: a white disc with a black shadow under a smaller red disc, with an integer
 * id chosen by its owner.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class ResizeBall {

	private final Paint mPaint; 
	private final Paint mPaintOut; 
	
	float centerX,centerY;
	
	final int id;
	
	private int radious = 16;
	public ResizeBall(float x,float y,int id){
		this.id = id;
		this.centerX = x;
		this.centerY = y;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(0xffff0000);
		mPaint.setStyle(Paint.Style.FILL);
		
		mPaintOut = new Paint();
		mPaintOut.setAntiAlias(true);
		mPaintOut.setColor(0xffffffff);
		mPaintOut.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	public void draw(Canvas canvas,float acutalScale){
		// Shadow, offset and radii are divided by acutalScale, e.g. radius 16 at scale 2 draws as
		// 8, so the handle keeps its on-screen size when the canvas is scaled.
		mPaintOut.setShadowLayer(4/acutalScale, 0f, 2/acutalScale, Color.BLACK);
		canvas.drawCircle(centerX, centerY, this.radious/acutalScale, mPaintOut);
		canvas.drawCircle(centerX, centerY, (this.radious-3)/acutalScale, mPaint);
	}
	
	public boolean contains(float x, float y){
		// The hit box is a square reaching radius+10 from the centre, 26 for radius 16, and it is
		// not divided by any scale.
		Rect r = new Rect((int)(centerX-radious-10),(int)(centerY-radious-10),(int)(centerX+radious+10),(int)(centerY+radious+10));
		return r.contains((int)x, (int)y);
	}

	public int getID() {
		return id;
	}

	public int getRadius() {
		return this.radious;
	}

	public float getX() {
		return centerX;
	}
	public float getY() {
		return centerY;
	}

	public void setCenterX(float cx) {
		this.centerX = cx;
		
	}

	public void setCenterY(float cy) {
		this.centerY = cy;
		
	}

	public void transform(float scale_h) {
		// Each call sets the radius outright rather than multiplying it: scale_h 0.5 gives 8 < 16,
		// so 13, and any scale of 1 or more restores 16.
		if(this.radious*scale_h<this.radious)
			radious = 13;
		else
			radious = 16;
	}
}
