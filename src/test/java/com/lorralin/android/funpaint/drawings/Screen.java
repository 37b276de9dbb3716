/*
 * Drives the real launcher flow under Robolectric and gives the tests helpers to render frames,
 * send touches and measure strokes. The constructor takes the intent that StartActivity started,
 * builds DrawingActivity from it and then calls surfaceCreated by hand; close calls
 * surfaceDestroyed, so every Screen must be closed. frame paints one frame offscreen through the
 * draw thread's runDraw, and strokeWidth compares two such frames pixel by pixel.
 */
package com.lorralin.android.funpaint.drawings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.freeridedev.android.funnydotsanimals.R;
import com.freeridedev.android.funnydotsanimals.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The colouring screen as the launcher opens it, with the host's part that a device does: the
 * surface's callbacks, which Robolectric never calls.
 */
class Screen {
	final ActivityController<DrawingActivity> controller;
	final DrawingActivity activity;
	final DrawingSurface surface;

	Screen() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent intent = shadowOf(start).getNextStartedActivity();
		// setup() runs create, start and resume, so the view tree and the surface exist for
		// findViewById.
		controller = Robolectric.buildActivity(DrawingActivity.class, intent).setup();
		activity = controller.get();
		surface = activity.findViewById(R.id.drawingSurface);
		surface.surfaceCreated(surface.getHolder());
	}

	void close() {
		surface.surfaceDestroyed(surface.getHolder());
	}

	static void idle(long ms) {
		// Moves the main looper's clock forward and runs every task due in that time, such as
		// animation steps and delayed timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// The frame that the draw thread would post now.
	Bitmap frame() {
		Bitmap bmp = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
		surface.thread.runDraw(new Canvas(bmp));
		return bmp;
	}

	void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		surface.dispatchTouchEvent(e);
		e.recycle();
	}

	void drag(int x, int y, int dx, int dy) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Ten evenly spaced moves with integer division; dx 150 gives steps of 15 and ends exactly
		// on x + dx.
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
		}
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	// A drag that starts on the pen cursor, which starts in the middle of the surface.
	void stroke(int dx, int dy) {
		drag(surface.getWidth() / 2, surface.getHeight() / 2, dx, dy);
	}

	/**
	 * The most pixels in one column that a stroke of color (at the pen's 0xC0 alpha) has painted
	 * over the matching pixel of before: the stroke's width, 0 when there is none.
	 */
	static int strokeWidth(Bitmap before, Bitmap after, int color) {
		int max = 0;
		for (int x = 0; x < after.getWidth(); x++) {
			int n = 0;
			for (int y = 0; y < after.getHeight(); y++) {
				int b = before.getPixel(x, y);
				int a = after.getPixel(x, y);
				// The a != b check skips pixels the stroke left unchanged, which would otherwise
				// match: when the page pixel already equals color, blend returns it unchanged.
				if (a != b && near(a, blend(color, b), 3)) {
					n++;
				}
			}
			max = Math.max(max, n);
		}
		return max;
	}

	static int blend(int color, int under) {
		int out = 0xFF000000;
		for (int s = 0; s < 24; s += 8) {
			int c = (color >> s) & 0xFF;
			int u = (under >> s) & 0xFF;
			// Mixes 0xC0 parts of color with 0x3F parts of under in each channel, with an opaque
			// result; for example, channel 0x5E over white gives (94*192 + 255*63) / 255 = 133.
			out |= ((c * 0xC0 + u * (0xFF - 0xC0)) / 0xFF) << s;
		}
		return out;
	}

	static boolean near(int a, int b, int tol) {
		// Compares all four bytes, alpha included, so a translucent pixel never matches blend's
		// opaque result.
		for (int s = 0; s < 32; s += 8) {
			if (Math.abs(((a >> s) & 0xFF) - ((b >> s) & 0xFF)) > tol) {
				return false;
			}
		}
		return true;
	}
}
