/*
 * The two calls an overlay must answer: draw paints its current state and animate moves that state
 * on by one step.
 */
package com.lorralin.android.funpaint.drawings;

import android.graphics.Canvas;

/**
 * Something drawn over the page that AnimationManager can animate: the pen cursor or the
 * brush-size widget.
 */
public interface DrawingObject {

	public void draw(Canvas canvas);

	/** One animation step, called by AnimationManager at a steady rate. */
	public void animate();
}
