/*
 * A Position built from the point's y coordinate that also keeps the full point for printing,
 * hashing and equality.
 */
package com.mc.api.util;

import java.awt.Point;

/** As position used position in y direction */
public class XYPosition extends Position {

	private final Point point;

	public XYPosition(Point point){
		super(point.y);
		this.point = point;
	}

	public XYPosition(int x, int y) {
		this(new Point(x,y));
	}

	public Point getPoint() {
		// Returns a copy, so callers cannot change the stored point.
		return new Point(point);
	}

	@Override
	public String toString() {
		return "[" + point.x + "," + point.y + "]";
	}
	
	@Override
	public int hashCode() {
		return hash(point);
	}

	@Override
	public boolean equals(Object object){
		if(object instanceof XYPosition)
			return equals(point, ((XYPosition)object).point);
		return false;
	}
}
