/*
 * Launches StartActivity, takes the intent it fires, and builds DrawingActivity from that intent
 * so the drawing screen opens as it would from the launcher. The surface is then created by hand
 * and the main looper is advanced before anything is drawn. The picture is built in two passes on
 * one bitmap: first the window's views, then the surface's own drawing on top.
 */
package com.lorralin.android.funpaint.drawings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.freeridedev.android.funnydotsanimals.R;
import com.freeridedev.android.funnydotsanimals.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app from its launcher in Robolectric, at a phone's size, and writes what the screen
 * shows to target/screen.png. Not part of the test run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

	@Test
	public void start() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The intent StartActivity started while it was being set up, which decides what
		// DrawingActivity opens with.
		Intent intent = shadowOf(start).getNextStartedActivity();
		DrawingActivity activity = Robolectric.buildActivity(DrawingActivity.class, intent).setup().get();
		View window = activity.getWindow().getDecorView();
		DrawingSurface surface = activity.findViewById(R.id.drawingSurface);

		// A device creates the surface once it is laid out; Robolectric never does.
		surface.surfaceCreated(surface.getHolder());
		// 5 s on, the puzzle button shows too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		// At 360x640 dp and xhdpi's scale of 2, a full-screen decor view gives 720x1280 pixels.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		// This pass covers the ordinary views only; a SurfaceView's pixels are not drawn by it,
		// which is why the surface gets a second pass below.
		window.draw(canvas);
		// The surface's own frame, where the SurfaceView sits.
		int[] at = new int[2];
		surface.getLocationInWindow(at);
		// Moves the origin to the surface's top-left, so runDraw's coordinates land where the
		// surface sits in the window.
		canvas.translate(at[0], at[1]);
		surface.thread.runDraw(canvas);
		surface.surfaceDestroyed(surface.getHolder());

		// A relative path, so it resolves against the working directory, and the target folder
		// must already exist or the stream throws.
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect here.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
