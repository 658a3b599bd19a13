package com.obrilio.buildings;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * SpriteBatch that also draws a whole texture onto any four corners, one colour for all of them.
 */
public class SpriteBatch2 extends SpriteBatch {
	public void drawQuad(Texture texture, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float colorBits){
		float[] vertices = {
				x1, y1, colorBits, 0, 1,
				x2, y2, colorBits, 0, 0,
				x3, y3, colorBits, 1, 0,
				x4, y4, colorBits, 1, 1};
		draw(texture, vertices, 0, 20);
	}
}
