package com.jaldabex;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class Utils {

	// Shows in the view a copy of the bitmap whose visible pixels take the given colour, each
	// keeping its own transparency. The source bitmap is left as it was.
	public static void changeBitmapColor(Bitmap sourceBitmap, ImageView image, int color) {
		int w = sourceBitmap.getWidth(), h = sourceBitmap.getHeight();
		int[] pixels = new int[w * h];
		sourceBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int alpha = pixels[i] >>> 24;
			if (alpha != 0) {
				// New alpha is pixel alpha times colour alpha over 255, so 128 under a colour of
				// alpha 128 gives 64. Fully transparent pixels stay as they are.
				pixels[i] = (alpha * (color >>> 24) / 255) << 24 | (color & 0x00FFFFFF);
			}
		}
		image.setImageBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
	}
}
