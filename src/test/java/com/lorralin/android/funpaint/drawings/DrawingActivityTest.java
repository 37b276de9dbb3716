/*
 * Robolectric tests of the colouring screen as the launcher opens it, each with a fresh Screen
 * that is closed afterwards. They cover drawing from the pen cursor, colour picking, the
 * long-press brush-size widget, the eraser, page navigation with wrap-around, shaking to change
 * the illustration, saving, sharing and undo/redo. Each test compares rendered frames, or checks
 * the activity's views, started intents, toasts and dialogs.
 */
package com.lorralin.android.funpaint.drawings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.freeridedev.android.funnydotsanimals.R;
import com.google.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {
	/**
	 * The menu bar and pen colour before any pick; strokeWidth looks for this colour blended at
	 * the pen's alpha.
	 */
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
		// A corner point and a lower-middle point match tumb1 scaled to the whole surface, so the
		// first page fills it.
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
		// The illustration button stays hidden until the five-second timer runs out.
		assertEquals(View.GONE, screen.activity.findViewById(R.id.illustrBtn).getVisibility());
		assertTrue(screen.activity.findViewById(R.id.ad) instanceof AdView);
	}

	@Test
	public void dragOnThePenDrawsAndATouchElsewhereDoesNot() {
		Bitmap before = screen.frame();
		// (5,5) is far from the centred pen, so the drag never takes hold of it: nothing is
		// painted and there is no undo step.
		screen.drag(5, 5, 150, 0);
		assertEquals(0, Screen.strokeWidth(before, screen.frame(), START_COLOR));
		assertFalse(screen.surface.hasMoreUndo());

		// This drag starts on the pen at the centre and moves 150 px to the right.
		screen.stroke(150, 0);
		int width = Screen.strokeWidth(before, screen.frame(), START_COLOR);
		// The width of a horizontal stroke is its most covered column; the default brush gives
		// about 12 px.
		assertTrue("stroke width " + width, Math.abs(width - 12) <= 2);
	}

	@Test
	public void pickedColourPaintsTheMenuBarAndTheNextStroke() {
		screen.activity.findViewById(R.id.pickColorBtn).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPicker && picker.isShowing());
		// The first child of content is the picker's vertical layout of rows.
		ViewGroup palette = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		// Index 1 of the first row is PALETTE's first colour, because index 0 repeats the current
		// colour, so this pick is a real change.
		View swatch = ((ViewGroup) palette.getChildAt(0)).getChildAt(1);
		int color = ((ColorDrawable) swatch.getBackground()).getColor();
		assertNotEquals(START_COLOR, color);
		swatch.performClick();
		assertFalse(picker.isShowing());

		View menu = screen.activity.findViewById(R.id.drawmenu);
		assertEquals(color, ((ColorDrawable) menu.getBackground()).getColor());
		Bitmap before = screen.frame();
		screen.stroke(150, 0);
		// Over 8 only shows that a stroke in the new colour exists; its exact width is checked in
		// other tests.
		assertTrue(Screen.strokeWidth(before, screen.frame(), color) > 8);
	}

	@Test
	public void longPressShowsTheBrushSizeAndReleaseSetsIt() {
		Button colorBtn = (Button) screen.activity.findViewById(R.id.pickColorBtn);
		Bitmap before = screen.frame();
		// One second of looper time lets the widget's size animate before it is measured.
		colorBtn.performLongClick();
		Screen.idle(1000);
		// the widget's line across the surface, in the current colour
		int shown = 0;
		Bitmap widget = screen.frame();
		// Counts pixels of exactly START_COLOR down the column a quarter of the way across, which
		// the line crosses; the count is its thickness.
		for (int y = 0; y < widget.getHeight(); y++) {
			if (widget.getPixel(widget.getWidth() / 4, y) == START_COLOR) {
				shown++;
			}
		}
		assertTrue("widget size " + shown, shown > 30);

		long t = SystemClock.uptimeMillis();
		// Lifting the finger from the button ends the long press; afterwards the point a quarter
		// across the middle row shows the page again, so the widget is gone.
		colorBtn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(before.getPixel(before.getWidth() / 4, before.getHeight() / 2),
				screen.frame().getPixel(before.getWidth() / 4, before.getHeight() / 2));

		screen.stroke(150, 0);
		int width = Screen.strokeWidth(before, screen.frame(), START_COLOR);
		// Release picked the size shown: the stroke's width matches the widget's thickness within
		// 3 px.
		assertTrue("stroke " + width + " widget " + shown, Math.abs(width - shown) <= 3);
	}

	@Test
	public void eraserPaintsThePageBackAndColourRestoresThePen() {
		Bitmap before = screen.frame();
		screen.stroke(150, 0);
		Bitmap drawn = screen.frame();
		// Switching to the eraser changes the cursor bitmap.
		screen.activity.findViewById(R.id.eraserBtn).performClick();
		// the eraser cursor shows in place of the pen
		assertFalse(drawn.sameAs(screen.frame()));
		// The pen tip moved 150 px with the first stroke, so this touch lands on the cursor, and
		// dragging back over the stroke with the eraser removes all of it.
		screen.drag(before.getWidth() / 2 + 150, before.getHeight() / 2, -150, 0);
		assertEquals(0, Screen.strokeWidth(before, screen.frame(), START_COLOR));

		// In eraser mode the colour button only switches back to the pen, so no dialog opens.
		screen.activity.findViewById(R.id.pickColorBtn).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		before = screen.frame();
		screen.stroke(150, 0);
		assertTrue(Screen.strokeWidth(before, screen.frame(), START_COLOR) > 8);
		// Back in pen mode the same button opens the picker again.
		screen.activity.findViewById(R.id.pickColorBtn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void nextAndPreviousWrapAroundAndRestartThePuzzleTimer() {
		View illustrBtn = screen.activity.findViewById(R.id.illustrBtn);
		View illustr = screen.activity.findViewById(R.id.illustrView);
		screen.stroke(150, 0);
		// The page changes four seconds after drawing, before the five-second mark, so the later
		// checks show the timer starting over.
		Screen.idle(4000);
		// Previous from the first page wraps to the last one, tumb24 with illustration p24.
		screen.activity.findViewById(R.id.prevBtn).performClick();
		assertPage(R.drawable.tumb24);
		assertEquals(R.drawable.p24, shadowOf(illustr.getBackground()).getCreatedFromResId());
		// Changing the page clears the strokes.
		assertFalse(screen.surface.hasMoreUndo());
		// Four seconds after the change the button is still hidden, and it appears within the next
		// second, so the count began at the change.
		Screen.idle(4000);
		assertEquals(View.GONE, illustrBtn.getVisibility());
		Screen.idle(1000);
		assertEquals(View.VISIBLE, illustrBtn.getVisibility());

		// Next from the last page wraps to the first and hides the button again.
		screen.activity.findViewById(R.id.nextBtn).performClick();
		assertPage(R.drawable.tumb1);
		assertEquals(R.drawable.p1, shadowOf(illustr.getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, illustrBtn.getVisibility());

		// the next page starts with the pen, even after the eraser
		screen.activity.findViewById(R.id.eraserBtn).performClick();
		screen.activity.findViewById(R.id.nextBtn).performClick();
		Bitmap shown = screen.frame();
		// Had the eraser carried over, this click would switch the cursor to the pen and change
		// the frame; with the pen it opens the picker and the surface stays the same.
		screen.activity.findViewById(R.id.pickColorBtn).performClick();
		assertTrue(shown.sameAs(screen.frame()));
	}

	/**
	 * Compares two points, one near the top and one a third of the way down, with the thumbnail
	 * scaled to the surface.
	 */
	private void assertPage(int pageId) {
		Bitmap frame = screen.frame();
		Bitmap page = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				screen.activity.getResources(), pageId), frame.getWidth(), frame.getHeight(), true);
		assertEquals(page.getPixel(frame.getWidth() / 2, 20), frame.getPixel(frame.getWidth() / 2, 20));
		assertEquals(page.getPixel(frame.getWidth() / 2, frame.getHeight() / 3),
				frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 3));
	}

	@Test
	public void shakeSwitchesToAnotherPictureWhileResumed() {
		SensorManager sm = (SensorManager) screen.activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		View illustr = screen.activity.findViewById(R.id.illustrView);
		// Pausing must unregister the listener; the sensor is added while paused so that resume
		// registers against it.
		screen.controller.pause();
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		shadowOf(sm).addSensor(accel);
		screen.controller.resume();

		float g = SensorManager.GRAVITY_EARTH;
		// A reading of plain gravity keeps the first illustration, and one 6 m/s² above it
		// switches to another.
		shadowOf(sm).sendSensorEventToListeners(reading(accel, g), accel);
		assertEquals(R.drawable.p1, shadowOf(illustr.getBackground()).getCreatedFromResId());
		shadowOf(sm).sendSensorEventToListeners(reading(accel, g + 6), accel);
		assertNotEquals(R.drawable.p1, shadowOf(illustr.getBackground()).getCreatedFromResId());

		// the last picture can come too
		for (int i = 0; i < 400 && shadowOf(illustr.getBackground()).getCreatedFromResId() != R.drawable.p24; i++) {
			shadowOf(sm).sendSensorEventToListeners(reading(accel, g), accel);
			shadowOf(sm).sendSensorEventToListeners(reading(accel, g + 10), accel);
		}
		assertEquals(R.drawable.p24, shadowOf(illustr.getBackground()).getCreatedFromResId());
	}

	private static SensorEvent reading(Sensor accel, float z) {
		// Only z is non-zero, the axis that gravity acts on when the device lies flat.
		return SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] { 0, 0, z }).build();
	}

	@Test
	public void saveWritesTheDrawingOrTheShownIllustrationAsAJpeg() throws Exception {
		// Saved pictures go to this folder on external storage; the test expects it to hold only
		// this run's file.
		File folder = new File(Environment.getExternalStorageDirectory(), "FunnyDotsPics");
		screen.stroke(150, 0);
		shadowOf(screen.activity).clickMenuItem(R.id.draw_save);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(screen.activity.getString(R.string.draw_surf_save_ok), ShadowToast.getTextOfLatestToast());
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpeg"));
		// The jpeg has the surface's width, so the drawing is saved at screen size.
		assertEquals(screen.surface.getWidth(), BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		// Deleting it leaves the folder empty, so the second save can be read as its only file.
		assertTrue(saved[0].delete());

		// Five seconds bring up the illustration button; with the illustration shown, save writes
		// it instead of the drawing, at the drawable's own width.
		Screen.idle(5000);
		screen.activity.findViewById(R.id.illustrBtn).performClick();
		shadowOf(screen.activity).clickMenuItem(R.id.draw_save);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		Bitmap illustr = BitmapFactory.decodeResource(screen.activity.getResources(), R.drawable.p1);
		assertEquals(illustr.getWidth(), BitmapFactory.decodeFile(folder.listFiles()[0].getPath()).getWidth());
	}

	@Test
	public void shareAndSendStartTheirIntentsWithTheImage() throws Exception {
		shadowOf(screen.activity).clickMenuItem(R.id.draw_share);
		Intent chooser = waitForStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://"));

		// without the messaging app, a plain send
		shadowOf(screen.activity).clickMenuItem(R.id.draw_send);
		Intent send = waitForStarted();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertNull(send.getComponent());
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://"));

		// Once the messaging compose activity resolves, send is addressed to its package directly.
		shadowOf(screen.activity.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity"));
		shadowOf(screen.activity).clickMenuItem(R.id.draw_send);
		assertEquals("com.android.mms", waitForStarted().getComponent().getPackageName());
	}

	private Intent waitForStarted() throws Exception {
		// Peeks first, so waiting does not consume the intent, then takes it.
		waitFor(() -> shadowOf(screen.activity).peekNextStartedActivity() != null);
		return shadowOf(screen.activity).getNextStartedActivity();
	}

	// The picture is written by a background task that posts its result to the main looper.
	private static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 200 rounds of 50 ms, about 10 s of real time for the background work, idling the
		// main looper each round so that the result it posted can run.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never came true.
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void undoAndRedoStrokes() {
		Bitmap before = screen.frame();
		screen.stroke(150, 0);
		assertTrue(screen.surface.hasMoreUndo());
		assertFalse(screen.surface.hasMoreRedo());
		// Undo removes the whole stroke from the frame and moves it onto the redo stack.
		screen.surface.undo();
		assertEquals(0, Screen.strokeWidth(before, screen.frame(), START_COLOR));
		assertFalse(screen.surface.hasMoreUndo());
		assertTrue(screen.surface.hasMoreRedo());
		// Redo paints the stroke again and leaves nothing more to redo.
		screen.surface.redo();
		assertTrue(Screen.strokeWidth(before, screen.frame(), START_COLOR) > 8);
		assertFalse(screen.surface.hasMoreRedo());
	}
}
