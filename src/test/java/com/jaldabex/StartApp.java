/*
 * Launches the main screen, runs pending main-looper work, draws the window's decor view into a
 * bitmap of the same size and writes it as a PNG, printing its path. NATIVE graphics mode makes
 * the drawing produce real pixels.
 */
package com.jaldabex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The app's start in its host: launches the main screen and saves a picture of its window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity a = AppDriver.launch().get();
		// Runs posted work first, so the picture shows the screen once it has settled.
		ShadowLooper.idleMainLooper();
		View window = a.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// A relative path, resolved against the working directory of the test run.
		File file = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen: " + file.getAbsolutePath());
	}
}
