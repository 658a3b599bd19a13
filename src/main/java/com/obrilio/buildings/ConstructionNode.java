package com.obrilio.buildings;

/**
 * A point of the build grid. Type 0 is a plain grid point, 1 is forbidden and 2 is an anchor.
 */
public class ConstructionNode {
	int x, y;
	int type;

	public ConstructionNode(int x, int y, int type){
		this.x = x;
		this.y = y;
		this.type = type;
	}
}
