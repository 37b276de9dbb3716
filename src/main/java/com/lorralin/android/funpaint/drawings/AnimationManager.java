/*
 * Keeps a list of DrawingObjects and calls animate() on each every 50 ms through one Runnable that
 * posts itself again on a Handler. Adding to an empty list starts the chain and removing the last
 * object cancels it, so at most one step is ever pending.
 */
package com.lorralin.android.funpaint.drawings;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Steps each animation it holds on the UI thread at a steady rate. It stops stepping once it
 * holds none.
 */
public class AnimationManager {
	private static final int STEP_MS = 50;

	private final ArrayList<DrawingObject> animations = new ArrayList<DrawingObject>();
	private final Handler handler = new Handler();

	private final Runnable step = new Runnable() {

		public void run() {
			for (DrawingObject a : animations) {
				a.animate();
			}
			if (!animations.isEmpty()) {
				handler.postDelayed(this, STEP_MS);
			}
		}
	};

	public void addAnimation(DrawingObject a) {
		// Only an addition to an empty list posts the step, so further additions never start a
		// second, faster chain.
		if (animations.isEmpty()) {
			handler.postDelayed(step, STEP_MS);
		}
		animations.add(a);
	}

	public void delAnimation(DrawingObject a) {
		animations.remove(a);
		if (animations.isEmpty()) {
			handler.removeCallbacks(step);
		}
	}
}
