/*
 * A puzzle tile that holds its bitmap, its home position, its grid cell and where it is now.
 * Static settings shared by every Block decide whether new tiles start scattered and whether tiles
 * get a grey 2-px outline. Callers hit-test with isTouched, move tiles with moveTo or
 * moveToAbsolutePos, and test for overlap or a correct fit with isBlockOverlapped and isNeighbor.
 * drop recycles the bitmap, so it must be the last call.
 */
package com.lorralin.android.funpaint.drawings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * One tile of the puzzle. Its home is (origX, origY) in the picture, its grid cell is row, col,
 * and (left, top) is where it is now.
 */
public class Block {
	/**
	 * Read only in the constructor, so setRandomize must come before creating the blocks it should
	 * scatter.
	 */
	private static boolean randomize = false;
	private static int randWidth, randHeight;
	private static final Random random = new Random();

	private static int borderShow = 1;
	private static final Paint borderPaint = new Paint();

	static {
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xff808080);
		borderPaint.setStrokeWidth(2);
	}

	private Bitmap bmp;
	private int origX, origY;
	private int left, top;
	private int width, height;
	private int row, col;

	// While on, a new block starts at a random place inside width x height.
	static public void setRandomize(int width, int height, boolean on) {
		randWidth = width;
		randHeight = height;
		randomize = on;
	}

	// 1 draws a border round each block, 0 none.
	static public void setBorderShow(int show) {
		borderShow = show;
	}

	public Block(Bitmap b, int x, int y, int row, int col) {
		bmp = b;
		width = b.getWidth();
		height = b.getHeight();
		origX = x;
		origY = y;
		this.row = row;
		this.col = col;

		left = x;
		top = y;
		if (randomize) {
			// The bound keeps the whole block inside the area: with randWidth 300 and width 100,
			// left is 0..199, and a block as wide as the area gets nextInt(1), so left 0.
			left = random.nextInt(Math.max(1, randWidth - width));
			top = random.nextInt(Math.max(1, randHeight - height));
		}
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getCenterX() {
		return left + width / 2;
	}

	public int getCenterY() {
		return top + height / 2;
	}

	/**
	 * Compares identity, not content, so two blocks with equal fields are still different.
	 */
	public boolean isEqual(Block b) {
		return this == b;
	}

	/**
	 * Half-open on the right and bottom, so x == left + width is already outside and two blocks
	 * side by side never both claim one pixel.
	 */
	public boolean isTouched(int x, int y) {
		return (x >= left) && (x < left + width) && (y >= top) && (y < top + height);
	}

	public boolean isBlockOverlapped(Block b) {
		return (left < b.left + b.width) && (b.left < left + width)
				&& (top < b.top + b.height) && (b.top < top + height);
	}

	/**
	 * True for grid neighbours (one row or one column apart) that lie where they belong to each
	 * other, within a quarter of a block.
	 */
	public boolean isNeighbor(Block b) {
		int dr = b.row - row;
		int dc = b.col - col;

		// Only the four orthogonal cells count; a diagonal cell or the same cell gives false.
		if (Math.abs(dr) + Math.abs(dc) != 1) {
			return false;
		}

		// b belongs at left + dc * width; for example, with width 100, this block at (5,3) and b
		// one column right at (100,0), the gaps are 5 and 3, both within 25.
		return (Math.abs(left + dc * width - b.left) <= width / 4)
				&& (Math.abs(top + dr * height - b.top) <= height / 4);
	}

	// Shifts the block by dx, dy.
	public void moveTo(int dx, int dy) {
		left += dx;
		top += dy;
	}

	// Puts the block's centre at x, y.
	public void moveToAbsolutePos(int x, int y) {
		left = x - width / 2;
		top = y - height / 2;
	}

	public void moveToOriginal() {
		left = origX;
		top = origY;
	}

	public void draw(Canvas c) {
		c.drawBitmap(bmp, left, top, null);
		if (borderShow == 1) {
			c.drawRect(left, top, left + width, top + height, borderPaint);
		}
	}

	public void drop() {
		bmp.recycle();
		bmp = null;
	}
}
