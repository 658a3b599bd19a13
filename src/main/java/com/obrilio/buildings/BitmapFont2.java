package com.obrilio.buildings;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Align;

/**
 * BitmapFont with the older multi-line calls: text is aligned against x (or within alignmentWidth
 * from x), and each call returns the size of what it drew.
 */
public class BitmapFont2 extends BitmapFont {
	enum HAlignment {LEFT, CENTER, RIGHT}

	static class TextBounds {
		float width, height;
	}

	public BitmapFont2(FileHandle fontFile, FileHandle imageFile, boolean flip){
		super(fontFile, imageFile, flip);
	}

	public TextBounds drawMultiLine(Batch batch, CharSequence str, float x, float y){
		return drawMultiLine(batch, str, x, y, 0, HAlignment.LEFT);
	}

	public TextBounds drawMultiLine(Batch batch, CharSequence str, float x, float y, float alignmentWidth, HAlignment alignment){
		int align = alignment == HAlignment.CENTER ? Align.center : alignment == HAlignment.RIGHT ? Align.right : Align.left;
		GlyphLayout layout = draw(batch, str, x, y, alignmentWidth, align, false);
		TextBounds bounds = new TextBounds();
		bounds.width = layout.width;
		bounds.height = layout.height;
		return bounds;
	}

	public void setScale(float scaleX, float scaleY){
		getData().setScale(scaleX, scaleY);
	}
}
