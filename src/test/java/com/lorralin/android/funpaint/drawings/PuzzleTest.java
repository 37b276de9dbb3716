/*
 * Tests the jigsaw in two ways. One runs through the live screen, where the puzzle appears after
 * five seconds and a block can be dragged. The other works directly on a BlocksManager built from
 * a striped bitmap, feeds it MotionEvents and draws it into a 300 x 300 bitmap. A merge is
 * detected by the vibration that the shadow vibrator records.
 */
package com.lorralin.android.funpaint.drawings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.freeridedev.android.funnydotsanimals.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
	/**
	 * Pure colours, so any pixel tells which stripe, and so which block, is drawn there.
	 */
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
	/**
	 * Matches the grey outline that Block draws round each block.
	 */
	private static final int WHITE = 0xFFFFFFFF, BORDER = 0xFF808080;

	private Screen screen;
	private ShadowVibrator vibrator;

	// The app is started for every test, so the puzzle merges with the vibrator it hands on.
	@Before
	public void setUp() {
		screen = new Screen();
		vibrator = shadowOf((Vibrator) screen.activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	@After
	public void tearDown() {
		screen.close();
	}

	@Test
	public void puzzleShowsAfterFiveSecondsAndItsBlocksMove() {
		View illustrBtn = screen.activity.findViewById(R.id.illustrBtn);
		View illustr = screen.activity.findViewById(R.id.illustrView);
		// The illustration button appears only once five seconds have passed.
		Screen.idle(4000);
		assertEquals(View.GONE, illustrBtn.getVisibility());
		Screen.idle(1000);
		assertEquals(View.VISIBLE, illustrBtn.getVisibility());

		illustrBtn.performClick();
		assertEquals(View.VISIBLE, illustr.getVisibility());
		// The test expects the eraser button to hide the illustration and show the blocks.
		screen.activity.findViewById(R.id.eraserBtn).performClick();
		assertEquals(View.INVISIBLE, illustr.getVisibility());

		Bitmap blocks = screen.frame();
		int w = blocks.getWidth(), h = blocks.getHeight();
		int[] p = insideABlock(blocks);
		// Dragging a third of the surface towards the centre keeps the block on screen wherever it
		// was found.
		int dx = (p[0] < w / 2) ? w / 3 : -w / 3;
		int dy = (p[1] < h / 2) ? h / 3 : -h / 3;
		screen.drag(p[0], p[1], dx, dy);
		Bitmap moved = screen.frame();
		assertFalse(blocks.sameAs(moved));
		// The pixel under the finger moved with the block by exactly dx, dy.
		assertEquals(blocks.getPixel(p[0], p[1]), moved.getPixel(p[0] + dx, p[1] + dy));

		// The colour button brings the illustration back and the illustration button hides it
		// again, after which drawing works with the starting pen colour.
		screen.activity.findViewById(R.id.pickColorBtn).performClick();
		assertEquals(View.VISIBLE, illustr.getVisibility());
		illustrBtn.performClick();
		assertEquals(View.INVISIBLE, illustr.getVisibility());
		Bitmap before = screen.frame();
		screen.stroke(150, 0);
		assertTrue(Screen.strokeWidth(before, screen.frame(), 0xFF5E4D9A) > 8);
	}

	// A point of the illustration's colour, with no border or other colour near it.
	private static int[] insideABlock(Bitmap b) {
		// The 2-px margin keeps the 5 x 5 neighbourhood inside the bitmap.
		for (int y = 2; y < b.getHeight() - 2; y++) {
			for (int x = 2; x < b.getWidth() - 2; x++) {
				int c = b.getPixel(x, y);
				// Black and white pixels are never chosen.
				boolean inside = (c != 0xFF000000) && (c != WHITE);
				for (int i = -2; i <= 2 && inside; i++) {
					for (int j = -2; j <= 2 && inside; j++) {
						inside = (b.getPixel(x + i, y + j) == c);
					}
				}
				if (inside) {
					return new int[] { x, y };
				}
			}
		}
		throw new AssertionError("no block shown");
	}

	@Test
	public void blockBesideItsNeighbourMergesAndSnapsAndOneAwayDoesNot() {
		BlocksManager puzzle = stripes(3);
		// Red moves 150 px down, away from its neighbour, so nothing merges: there is no vibration
		// and red now starts at (0,150).
		drag(puzzle, 50, 50, 0, 150);
		assertEquals(0, vibrator.getMilliseconds());
		assertEquals(RED, draw(puzzle).getPixel(50, 200));

		// dropped 5 px right of and 3 px below where it belongs beside green
		drag(puzzle, 50, 200, 5, -147);
		// Red, now at (5,3), is within a quarter block of where green expects it (gaps 5 and 3),
		// so the two merge and the device vibrates for 30 ms.
		assertEquals(30, vibrator.getMilliseconds());
		Bitmap b = draw(puzzle);
		// green snapped next to red, over blue's left edge
		assertEquals(GREEN, b.getPixel(202, 50));
		// Red stays at (5,3) to (104,102) and green follows to (105,3), so x 100 is red and x 202
		// is green.
		assertEquals(RED, b.getPixel(100, 50));
		// Blue is still apart, so the puzzle is not complete.
		assertFalse(puzzle.isCompleted());
	}

	@Test
	public void figuresDroppedOnOneAnotherStackInLayers() {
		BlocksManager puzzle = stripes(3);
		// Red moved to (220,20) overlaps blue but is placed as a neighbour to neither block, so
		// nothing merges and red is drawn over blue.
		drag(puzzle, 50, 50, 220, 20);
		assertEquals(0, vibrator.getMilliseconds());
		assertEquals(RED, draw(puzzle).getPixel(250, 60));

		// the top figure is the one taken
		drag(puzzle, 250, 60, 0, 150);
		Bitmap b = draw(puzzle);
		// With red taken away, blue shows at its home again and red at (220,170).
		assertEquals(BLUE, b.getPixel(250, 60));
		assertEquals(RED, b.getPixel(250, 210));

		// a drag that the system cancels leaves the figure where it was taken to
		touch(puzzle, MotionEvent.ACTION_DOWN, 250, 210);
		touch(puzzle, MotionEvent.ACTION_MOVE, 50, 210);
		touch(puzzle, MotionEvent.ACTION_CANCEL, 50, 210);
		drag(puzzle, 250, 60, 0, 150);
		// Red at (20,170) shows the cancelled move was kept; the drag of blue before it leaves x
		// 50 untouched.
		assertEquals(RED, draw(puzzle).getPixel(50, 210));
	}

	@Test
	public void oneFigureOfEveryBlockCompletesInPlaceWithoutBorders() {
		BlocksManager puzzle = stripes(2);
		// Before solving, the outlines of red and green meet at x 100.
		assertEquals(BORDER, draw(puzzle).getPixel(100, 50));
		drag(puzzle, 50, 50, 0, 150);
		// Red ends at (7,4), within reach of green, which completes the only pair.
		drag(puzzle, 50, 200, 7, -146);

		assertTrue(puzzle.isCompleted());
		Bitmap b = draw(puzzle);
		// When complete, the picture is drawn at home, with red from 0 and green ending at 199,
		// and no outline at x 100.
		assertEquals(RED, b.getPixel(2, 2));
		assertEquals(GREEN, b.getPixel(198, 98));
		assertNotEquals(BORDER, b.getPixel(100, 50));
	}

	// One row of 100 x 100 blocks, red, green and then blue, each at home.
	private static BlocksManager stripes(int columns) {
		// A bitmap 100 * columns wide and 100 high, each 100-px stripe one colour.
		Bitmap img = Bitmap.createBitmap(100 * columns, 100, Bitmap.Config.ARGB_8888);
		int[] colors = { RED, GREEN, BLUE };
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < 100; y++) {
				img.setPixel(x, y, colors[x / 100]);
			}
		}
		return new BlocksManager(1, columns, img, false);
	}

	private static Bitmap draw(BlocksManager puzzle) {
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		puzzle.drawBlocks(new Canvas(b));
		return b;
	}

	private static void drag(BlocksManager puzzle, int x, int y, int dx, int dy) {
		touch(puzzle, MotionEvent.ACTION_DOWN, x, y);
		// A single midway move between down and up.
		touch(puzzle, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
		touch(puzzle, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	private static void touch(BlocksManager puzzle, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		puzzle.processMotionEvent(e);
		e.recycle();
	}
}
