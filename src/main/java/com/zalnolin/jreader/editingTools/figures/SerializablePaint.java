/*
 * Paint subclass that survives Java serialization by writing a fixed set of attributes by hand in
 * writeObject and setting them again in readObject. Round cap, round join, fill style and the
 * corner-path radius are kept in fields because they are recorded only through this class's own
 * setters.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.CornerPathEffect;
import android.graphics.Paint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializablePaint extends Paint implements Serializable {

	private static final long serialVersionUID = -123L;

	private int pathEffect = 0;
	private boolean capRound = false, joinRound = false,styleFill = false;

	public SerializablePaint(int renderFlags) {
		super(renderFlags);
	}

	public SerializablePaint(){}
	
	public SerializablePaint(SerializablePaint paint){
		super(paint);
	}
	
	public void setStyleFill(){
		this.setStyle(Paint.Style.FILL);
		styleFill = true;
	}
	
	/**
	 * The int is the corner radius for CornerPathEffect; it is stored so readObject can rebuild
	 * the effect.
	 */
	public void setPathEffect(int arg) {
		pathEffect = arg;
		super.setPathEffect(new CornerPathEffect(pathEffect));
	}
	
	/**
	 * The write order is colour, alpha, stroke width, path-effect radius, cap, join and fill
	 * flags, then text size; readObject reads in exactly this order, so the two must change
	 * together.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// default serialization 
		oos.defaultWriteObject();
		oos.writeInt(this.getColor());
		oos.writeInt(this.getAlpha());
		
		oos.writeFloat(this.getStrokeWidth());

		oos.writeInt(pathEffect);
	
		oos.writeBoolean(capRound);
		
		oos.writeBoolean(joinRound);
		
		oos.writeBoolean(styleFill);
		
		// A text size of -1 is written as 1, and readObject treats 1 as "leave the default size".
		if(this.getTextSize()!=-1)
			oos.writeFloat(this.getTextSize());
		else
			oos.writeFloat(1);
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		this.setColor(ois.readInt());
		this.setAlpha(ois.readInt());
		this.setStrokeWidth(ois.readFloat());
		
		this.pathEffect = ois.readInt();
		// The effect is rebuilt even when the stored radius is 0.
		super.setPathEffect(new CornerPathEffect(pathEffect));
		
		boolean isRound = ois.readBoolean();
		if(isRound){
			this.setStrokeCap(Cap.ROUND);
			this.capRound  = true;
			}
		
		isRound = ois.readBoolean();
		if(isRound){
			joinRound = true;
			this.setStrokeJoin(Join.ROUND);
		}
		
		boolean tmpStyleFill = ois.readBoolean();
		if(tmpStyleFill){
			this.setStyle(Paint.Style.FILL);
			styleFill = true;
		}else{
			this.setStyle(Paint.Style.STROKE);
			styleFill = false;
		}
		
		float size = ois.readFloat();
		if(size!=1)
			this.setTextSize(size);
		
		// Anti-aliasing is always switched on after reading.
		this.setAntiAlias(true);
	}

	public void setStrokeJoinRound(Join round) {
		joinRound = true;
		super.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setStrokeCapRound(
			android.graphics.Paint.Cap round) {
		super.setStrokeCap(Cap.ROUND);
		capRound = true;
	}
}
