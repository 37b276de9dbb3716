package com.lorralin.android.funpaint.drawings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;

import com.freeridedev.android.funnydotsanimals.R;
import com.google.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {
	private static final int START_COLOR = 0xFF5E4D9A;

	private Screen screen;

	@Before
	public void setUp() {
		screen = new Screen();
	}

	@After
	public void tearDown() {
		screen.close();
	}

	@Test
	public void launcherOpensTheFirstPageWithCursorMenuAndAd() {
		Bitmap frame = screen.frame();
		int w = frame.getWidth(), h = frame.getHeight();
		Bitmap page = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				screen.activity.getResources(), R.drawable.tumb1), w, h, true);
		assertEquals(page.getPixel(10, 10), frame.getPixel(10, 10));
		assertEquals(page.getPixel(w / 2, h - 10), frame.getPixel(w / 2, h - 10));
		// the pen cursor is painted over the page
		assertTrue(frame.getPixel(w / 2, h / 2) != page.getPixel(w / 2, h / 2));

		View menu = screen.activity.findViewById(R.id.drawmenu);
		assertEquals(START_COLOR, ((ColorDrawable) menu.getBackground()).getColor());
		int[] buttons = { R.id.pickColorBtn, R.id.eraserBtn, R.id.prevBtn, R.id.nextBtn };
		for (int id : buttons) {
			Button b = (Button) screen.activity.findViewById(id);
			assertTrue(b.isShown() && b.getText().length() > 0);
		}
		assertEquals(View.GONE, screen.activity.findViewById(R.id.illustrBtn).getVisibility());
		assertTrue(screen.activity.findViewById(R.id.ad) instanceof AdView);
	}
}
