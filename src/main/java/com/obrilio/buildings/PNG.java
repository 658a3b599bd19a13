package com.obrilio.buildings;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Encodes a pixmap as PNG bytes, its rows in the order they are stored.
 */
public class PNG {
	public static byte[] toPNG(Pixmap pixmap) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PixmapIO.PNG encoder = new PixmapIO.PNG();
		encoder.setFlipY(false);
		try {
			encoder.write(out, pixmap);
		} finally {
			encoder.dispose();
		}
		return out.toByteArray();
	}
}
