/*
 * Holds a paint, a line length and a current size. animate bounces the size by 2 between 4 and 60,
 * and draw paints a round-capped horizontal line of that thickness. The caller must set the
 * colour, length and starting size before drawing.
 */
package com.lorralin.android.funpaint.drawings;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The brush-size widget: a line across the surface that keeps growing and shrinking between the
 * smallest and the largest brush, so that letting go picks the size shown.
 */
public class DrawingObjectBrushSize implements DrawingObject {
	private static final int MIN_SIZE = 4;
	private static final int MAX_SIZE = 60;
	private static final int SIZE_STEP = 2;

	private final Paint paint = new Paint();
	private int frameLen;
	private int curSize;
	private int sizeStep = SIZE_STEP;

	public DrawingObjectBrushSize() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public void setFrameLen(int len) {
		frameLen = len;
	}

	// The size the widget starts at.
	public void setInset(int size) {
		curSize = size;
	}

	public int getCurSize() {
		return curSize;
	}

	public void animate() {
		// The direction flips before a step that would leave the range: going up from 58 gives 60,
		// then 62 > 60 flips the step and gives 58; an odd start such as 5 turns at 59.
		if (curSize + sizeStep > MAX_SIZE || curSize + sizeStep < MIN_SIZE) {
			sizeStep = -sizeStep;
		}
		curSize += sizeStep;
	}

	// Centred on the canvas, frameLen long and as thick as the current size.
	public void draw(Canvas canvas) {
		int left = (canvas.getWidth() - frameLen) / 2;
		int cy = canvas.getHeight() / 2;
		paint.setStrokeWidth(curSize);
		canvas.drawLine(left, cy, left + frameLen, cy, paint);
	}
}
