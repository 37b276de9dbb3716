/*
 * Tracks a tip point, moves it by touch deltas and draws the pen or eraser bitmap above it with a
 * bobbing hand. setSize must be called first: it sets the clamp bounds and centres the bitmap, and
 * until then maxX and maxY are 0, which pins the tip to (0,0) on any move. A drag moves the cursor
 * only if touchBegan hit it; touchMove then adds the finger's change since the last event, so the
 * cursor keeps its offset from the finger.
 */
package com.lorralin.android.funpaint.drawings;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The cursor a child drags to draw. (x, y) is the pen's tip, at the bitmap's bottom-left corner,
 * and strokes follow it. The hand bobs over the pen to show where to take hold of it.
 */
public class PenCursor implements DrawingObject {
	private static final int BOB_STEPS = 10;

	private Bitmap penBmp, handBmp, eraserBmp;
	private Bitmap curBmp;
	private int width, height;
	private int maxX, maxY;

	private int x, y;
	private int lastTouchX, lastTouchY;
	private boolean touched;
	private boolean visible;
	private int bobStep;

	public PenCursor(Bitmap pen, Bitmap hand, Bitmap eraser, int width, int height) {
		penBmp = pen;
		handBmp = hand;
		eraserBmp = eraser;
		curBmp = pen;
		this.width = width;
		this.height = height;
		visible = true;
	}

	// Puts the cursor in the middle of a surface of w x h.
	public void setSize(int w, int h) {
		maxX = w - 1;
		maxY = h - 1;
		x = (w - width) / 2;
		// The tip is the bitmap's bottom-left corner, so y lies height/2 below the centre: on a
		// 480-high surface with a 64-high pen, y is 272 and the bitmap spans 208..272.
		y = (h + height) / 2;
	}

	// Accepts only a touch that lands on the cursor's bitmap.
	public boolean touchBegan(int tx, int ty) {
		touched = (tx >= x) && (tx <= x + width) && (ty >= y - height) && (ty <= y);
		lastTouchX = tx;
		lastTouchY = ty;
		return touched;
	}

	public void touchMove(int tx, int ty) {
		if (touched) {
			// Clamping keeps the tip on the surface, although the bitmap can still run off the
			// right or the top edge.
			x = Math.max(0, Math.min(maxX, x + tx - lastTouchX));
			y = Math.max(0, Math.min(maxY, y + ty - lastTouchY));
			lastTouchX = tx;
			lastTouchY = ty;
		}
	}

	public void touchEnd(int tx, int ty) {
		// The last position counts before the grab is released.
		touchMove(tx, ty);
		touched = false;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void showPen() {
		curBmp = penBmp;
	}

	public void showEraser() {
		curBmp = eraserBmp;
	}

	public void setVisible(boolean v) {
		visible = v;
	}

	public void animate() {
		bobStep = (bobStep + 1) % BOB_STEPS;
	}

	public void draw(Canvas canvas) {
		if (visible) {
			canvas.drawBitmap(curBmp, x, y - height, null);
			// Up and down by a few pixels, one whole bob per BOB_STEPS steps.
			int bob = Math.abs(bobStep - BOB_STEPS / 2);
			// Centres the hand on the pen bitmap both ways, then lifts it by bob pixels; bob runs
			// 5,4,3,2,1,0,1,2,3,4 as bobStep goes 0..9.
			canvas.drawBitmap(handBmp, x + (width - handBmp.getWidth()) / 2,
					y - (height + handBmp.getHeight()) / 2 - bob, null);
		}
	}
}
