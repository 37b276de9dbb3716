/*
 * A Path with an optional Paint; draw uses the stroke's own paint or, when that is null, the
 * pagePaint passed in.
 */
package com.lorralin.android.funpaint.drawings;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * One stroke. A null paint means eraser mode: the stroke is drawn with the paint the draw thread
 * hands on, which paints the page back.
 */
public class DrawingPath {
	public Path path;
	public Paint paint;

	public void draw(Canvas canvas, Paint pagePaint) {
		canvas.drawPath(path, (paint != null) ? paint : pagePaint);
	}
}
