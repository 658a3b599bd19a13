package com.obrilio.buildings;

/**
 * A rectangle, from (x, y) with the given width and height, inside which no rod may be built.
 */
public class ForbiddenZone {
	int x, y, width, height;

	public ForbiddenZone(int x, int y, int width, int height){
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
