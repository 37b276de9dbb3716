/*
 * Hosts a colouring screen for one picture from a list passed in the starting intent, with a draw
 * mode and a puzzle mode. onCreate wires the buttons, colour picker, brush-size widget and a
 * delayed timer. About five seconds after a picture is shown, that timer has the drawing surface
 * build its block puzzle from the matching illustration and reveals the mode button. onClick, the
 * options menu and an accelerometer shake detector change the picture, tool or mode. changePicture
 * resets the surface and restarts the timer. tumbPos indexes both the thumbnail and illustration
 * arrays and is shared by all of these paths.
 */
package com.lorralin.android.funpaint.drawings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.freeridedev.android.funnydotsanimals.R;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Random;

public class DrawingActivity extends Activity implements OnTouchListener {

	static final int DIALOG_COLORPICK_ID = 0;

	private static final int MODE_PUZZLE = 0x02;
	private static final int MODE_DRAW = 0x01;

	private static final int MSG_ILLUSTR_TIMEOUT = 1;
	private int currentColor;

	private ColorPicker colorPicker;
	private AdView adView;

	private Paint currentPaint;
	/**
	 * Stroke width used by setCurrentPaint; it is replaced by the brush widget's size when a long
	 * press on the colour button ends.
	 */
	private int curBrushSize = 12;

	private ImageView iv;
	private int[] tumbIdsArray;
	private int tumbPos;
	/**
	 * Indexed by the same tumbPos as tumbIdsArray, so every position in the passed list must be
	 * below the 24 entries here.
	 */
	private int[] illustrationsIdArray;

	private DrawingSurface drawingSurface;	

	private Button colorButton, eraserButton, illustrButton;	
	/**
	 * Backgrounds that toggleMode swaps onto the two buttons; after each swap they hold the ones
	 * just replaced, so the next toggle restores them.
	 */
	private Drawable colorButDrawable, eraseButDrawable;

	private LinearLayout menuBar;

	private PenCursor penCursor;

	private Handler handler;
	private Runnable runnable;
	private static final int illustrDelay = 5000;
	/**
	 * Whether puzzle mode shows the illustration (VISIBLE) or the blocks (INVISIBLE). It is set by
	 * the buttons in puzzle mode and reset to VISIBLE by initDrawMode.
	 */
	private int illustrViewVisibility;
	private int mode;

	/**
	 * True from a long press on the colour button until that touch is released.
	 */
	private boolean longClick = false;
	private DrawingObjectBrushSize brushWidget;	

	private AnimationManager animMngr;
	
	private Random random;

	// for shake detection
	private SensorManager mSensorManager;

	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	
	private final String LOG_TAG = "FD-DRA";

	public DrawingActivity() {
		super();
		illustrationsIdArray = new int[] { R.drawable.p1, 
				R.drawable.p2,
				R.drawable.p3, 
				R.drawable.p4, 
				R.drawable.p5,
				R.drawable.p6, 
				R.drawable.p7, 
				R.drawable.p8, 
				R.drawable.p9,
				R.drawable.p10, 
				R.drawable.p11, 
				R.drawable.p12, 
				R.drawable.p13,
				R.drawable.p14, 
				R.drawable.p15, 
				R.drawable.p16, 
				R.drawable.p17,
				R.drawable.p18, 
				R.drawable.p19, 
				R.drawable.p20, 
				R.drawable.p21,
				R.drawable.p22, 
				R.drawable.p23, 
				R.drawable.p24 
		};
	}

	private final SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent se) {
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
			float delta = mAccelCurrent - mAccelLast;
			// mAccel = 0.9 * mAccel + delta, so at rest delta is near 0 and mAccel decays, for
			// example 5, 4.5, 4.05. A jump in magnitude from 9.8 to 14 adds 4.2, which from 0
			// crosses the threshold of 4.
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter			
			if (mAccel > 4) { // shake detected: switch to another random picture
				int i = tumbPos;
				// Keeps drawing random indexes until one differs from the current picture.
				while (i == tumbPos) {
					i = random.nextInt(tumbIdsArray.length);
				}

				tumbPos = i;
				changePicture(tumbPos);
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// make it full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.drawing_activity);		

		currentColor = 0xFF5E4D9A;
		Bundle extras = getIntent().getExtras();
		// Both extras are required; tumbPos chooses the starting picture in this list and in
		// illustrationsIdArray.
		tumbIdsArray = extras.getIntArray("tumbsArray");
		tumbPos = extras.getInt("position");
		
		setCurrentPaint();

		drawingSurface = findViewById(R.id.drawingSurface);
		drawingSurface.setOnTouchListener(this);
		drawingSurface.setImgHdl(tumbIdsArray[tumbPos]);

		Resources res = getResources();
		
		Bitmap bitmap_pen = BitmapFactory.decodeResource(res, R.drawable.pen);
		// Cursor bitmaps are scaled to fixed sizes before being handed to PenCursor.
		bitmap_pen = Bitmap.createScaledBitmap(bitmap_pen, 100, 100, false);
		
		Bitmap bitmap_hand = BitmapFactory.decodeResource(res, R.drawable.hand);
		bitmap_hand = Bitmap.createScaledBitmap(bitmap_hand, 72, 72, false);
		
		Bitmap bitmap_eras = BitmapFactory.decodeResource(res, R.drawable.eras);
		bitmap_eras = Bitmap.createScaledBitmap(bitmap_eras, 100, 100, false);
		
		penCursor = new PenCursor(bitmap_pen, bitmap_hand, bitmap_eras, 100, 100);
		
		drawingSurface.setPenCursor(penCursor);

		menuBar = findViewById(R.id.drawmenu);
		menuBar.setBackgroundColor(currentColor);			

		illustrButton = findViewById(R.id.illustrBtn);
		illustrButton.setVisibility(View.GONE);
		colorButton = findViewById(R.id.pickColorBtn);
		eraserButton = findViewById(R.id.eraserBtn);

		// Long-pressing the color button shows the brush-size widget across the surface.
		// brushWidget and animMngr are assigned later in onCreate, but this runs only on user
		// input, after onCreate has returned.
		OnLongClickListener longListener = new OnLongClickListener() {

			public boolean onLongClick(View v) {
				longClick = true;				
				brushWidget.setColor(currentColor);
				brushWidget.setFrameLen(drawingSurface.getWidth() - 10);				
				drawingSurface.addDrawingObj(brushWidget);
				animMngr.addAnimation(brushWidget);
				return true;
			}
		};

		colorButton.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent ev) {
				// ACTION_DOWN is never consumed, so long-press detection can start. After a long
				// press, MOVE and UP are consumed, so the button does not also register a click.
				// On UP the widget is removed, its size is kept and the paint is rebuilt.
				boolean handled = false;

				if (longClick && ev.getAction() != MotionEvent.ACTION_DOWN) {
					handled = true;
					if (ev.getAction() == MotionEvent.ACTION_UP) {
						longClick = false;
						drawingSurface.clearDrawingObj();									
						animMngr.delAnimation(brushWidget);
						curBrushSize = brushWidget.getCurSize();
						setCurrentPaint();
					}
				}

				return handled;
			}
		});

		colorButton.setOnLongClickListener(longListener);

		// A picked colour replaces currentColor, rebuilds the paint and recolours the menu bar.
		colorPicker = new ColorPicker(this,
				new ColorPicker.OnColorChangedListener() {
					public void colorChanged(int color) {
						currentColor = color;
						setCurrentPaint();
						menuBar.setBackgroundColor(currentColor);
					}
				}, currentColor);

		iv = findViewById(R.id.illustrView);
		iv.setBackgroundResource(illustrationsIdArray[tumbPos]);

		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_ILLUSTR_TIMEOUT) {
					int layoutWidth = drawingSurface.getWidth();
					// The block manager is built from the current illustration, and only then is
					// the mode button shown.
					if (layoutWidth > 0) {
						drawingSurface
								.initBlockManager(illustrationsIdArray[tumbPos]);
						illustrButton.setVisibility(View.VISIBLE);
					} else {
						// surface not laid out yet, retry later
						handler.postDelayed(runnable, illustrDelay);
						return;
					}
				}
				super.handleMessage(msg);
			}
		};

		runnable = new Runnable() {

			public void run() {
				// Only sends MSG_ILLUSTR_TIMEOUT; the retry in handleMessage re-posts this same
				// runnable.
				Message m = handler.obtainMessage();
				m.what = MSG_ILLUSTR_TIMEOUT;
				handler.sendMessage(m);
			}
		};
		handler.postDelayed(runnable, illustrDelay);
		// Needs iv, drawingSurface, the buttons and penCursor, all assigned above. currentPaint is
		// already set, so its pen branch is skipped here.
		initDrawMode();
		adView = findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
		
		brushWidget = new DrawingObjectBrushSize();
		brushWidget.setInset(curBrushSize);
		animMngr = new AnimationManager();
		animMngr.addAnimation(penCursor);		
		// Figure receives the vibrator through a static setter, shared by every figure.
		Figure.setVibrator((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
		
		long seed = System.currentTimeMillis();
		random = new Random(seed);
		
		// track when user shakes the phone
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		mAccel = 0.00f;
		// Both readings start at gravity, so a device at rest gives a delta near 0 on the first
		// sample.
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
		
	}

	private void setCurrentPaint() {		
		
		
		// Radius 10 rounds the corners of drawn paths.
		CornerPathEffect cornerPathEffect = new CornerPathEffect(10);
		
		currentPaint = new Paint();
		currentPaint.setColor(currentColor);
		currentPaint.setStyle(Paint.Style.STROKE);
		currentPaint.setStrokeJoin(Paint.Join.ROUND);
		currentPaint.setStrokeCap(Paint.Cap.ROUND);
		currentPaint.setStrokeWidth(this.curBrushSize);
		currentPaint.setAntiAlias(true);
		currentPaint.setPathEffect(cornerPathEffect);
		// Applied after setColor, this replaces the colour's alpha byte, so 0xFF5E4D9A is drawn as
		// 0xC05E4D9A.
		currentPaint.setAlpha(0xC0);
		
		
	}

	public boolean onTouch(View v, MotionEvent e) {

		boolean status = false;

		// While the illustration is showing, touches are consumed without reaching the surface.
		if (iv.getVisibility() == View.VISIBLE){
			status = true;
		} else {
			status = drawingSurface.processTouch(e, currentPaint);
		}
		return status;		
	}

	/**
	 * Resets to draw mode with blocks off and the illustration hidden. illustrViewVisibility is
	 * set so the next switch to puzzle mode opens on the illustration. It also stores the
	 * puzzle-mode button backgrounds for toggleMode. A null currentPaint means the eraser was
	 * active, and that case switches back to the pen.
	 */
	private void initDrawMode() {

		mode = MODE_DRAW;

		illustrViewVisibility = View.VISIBLE;
		iv.setVisibility(View.INVISIBLE);

		drawingSurface.disableDrawBlocks();
		drawingSurface.enableDrawPaths();

		colorButton.setBackgroundResource(R.drawable.color_active_button);
		eraserButton.setBackgroundResource(R.drawable.eraser_nonfocus_button);

		colorButDrawable = getResources().getDrawable(R.drawable.button_pic6);
		eraseButDrawable = getResources().getDrawable(R.drawable.button_puz3);
		
		if (currentPaint == null) {
			setCurrentPaint();
			penCursor.showPen();
		}
	}

	private void toggleMode() {

		Drawable tmpColorButDrawable, tmpEraseButDrawable;

		// In puzzle mode, blocks are drawn only when the illustration was hidden last time.
		if (mode == MODE_PUZZLE) {
			iv.setVisibility(View.INVISIBLE);
			drawingSurface.disableDrawBlocks();
			drawingSurface.enableDrawPaths();
			this.mode = MODE_DRAW;
		} else {
			iv.setVisibility(this.illustrViewVisibility);
			if (this.illustrViewVisibility == View.INVISIBLE) {
				drawingSurface.enableDrawBlocks();
			}
			drawingSurface.disableDrawPaths();
			this.mode = MODE_PUZZLE;
		}

		tmpColorButDrawable = colorButton.getBackground();
		tmpEraseButDrawable = eraserButton.getBackground();

		colorButton.setBackgroundDrawable(colorButDrawable);
		eraserButton.setBackgroundDrawable(eraseButDrawable);

		colorButDrawable = tmpColorButDrawable;
		eraseButDrawable = tmpEraseButDrawable;
	}

	/**
	 * Each button's meaning depends on mode: tools in draw mode, illustration or blocks in puzzle
	 * mode.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pickColorBtn:
			if (this.mode == MODE_DRAW) {
				// A null paint marks the eraser, so the first tap only restores the pen; the
				// colour picker opens on the next tap.
				if (currentPaint == null) {
					setCurrentPaint();
				} else {
					colorPicker.show();
				}
				penCursor.showPen();				
				eraserButton.setBackgroundResource(R.drawable.eraser_nonfocus_button);
				colorButton.setBackgroundResource(R.drawable.color_active_button);
			} else {
				// In puzzle mode this button brings back the illustration and hides the blocks.
				eraserButton.setBackgroundResource(R.drawable.button_puz3);
				colorButton.setBackgroundResource(R.drawable.button_pic6);
				illustrViewVisibility = View.VISIBLE;
				iv.setVisibility(illustrViewVisibility);
				drawingSurface.disableDrawBlocks();
			}
			break;
		case R.id.eraserBtn:
			if (this.mode == MODE_DRAW) {
				currentPaint = null;				
				penCursor.showEraser();				
				colorButton.setBackgroundResource(R.drawable.color_nonfocus_button);
				eraserButton.setBackgroundResource(R.drawable.eraser_active_button);
			} else {
				// In puzzle mode this button hides the illustration and shows the blocks.
				colorButton.setBackgroundResource(R.drawable.button_pic5);
				eraserButton.setBackgroundResource(R.drawable.button_puz1);
				illustrViewVisibility = View.INVISIBLE;
				iv.setVisibility(illustrViewVisibility);
				drawingSurface.enableDrawBlocks();
			}
			break;
		case R.id.nextBtn:
			tumbPos++;
			// Wraps around the list: with 10 pictures, next from 9 gives 0, and prev from 0 gives
			// 9.
			if (tumbPos == tumbIdsArray.length) {
				tumbPos = 0;
			}
			changePicture(tumbPos);
			break;
		case R.id.prevBtn:
			tumbPos--;
			if (tumbPos < 0) {
				tumbPos = tumbIdsArray.length - 1;
			}
			changePicture(tumbPos);
			break;
		case R.id.illustrBtn:
			toggleMode();
		default:
			break;
		}
	}

	/**
	 * Also called from the sensor callback. It hides the mode button, returns to draw mode,
	 * rebuilds the surface for the new picture and swaps the illustration.
	 */
	private synchronized void changePicture(int idx) {

		// Restarting the timer makes the new picture's puzzle get built five seconds from now
		// rather than on the old schedule.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, illustrDelay);
		illustrButton.setVisibility(View.GONE);
		initDrawMode();
		drawingSurface.disableDrawBlocks();
		drawingSurface.destroy();
		drawingSurface.destroyBlockManager();
		drawingSurface.setImgHdl(tumbIdsArray[idx]);
		drawingSurface.clearDrawingPath();
		drawingSurface.resume();

		iv.setBackgroundDrawable(null);
		iv.setBackgroundResource(illustrationsIdArray[idx]);

		adView.loadAd(new AdRequest());
		
		// Logs the native heap size after each picture change.
		Log.d(LOG_TAG, "changePicture04: " + Debug.getNativeHeapAllocatedSize());
	}

	protected void onPause() {
		// The shake listener is registered only while the activity is in the foreground; onResume
		// registers it again.
		mSensorManager.unregisterListener(mSensorListener);
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(mSensorListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	protected void onDestroy() {
		drawingSurface.setOnTouchListener(null);
		// Removing the pending timer stops handleMessage from using the surface after the activity
		// is gone.
		handler.removeCallbacks(runnable);		
		animMngr.delAnimation(penCursor);
		iv.setBackgroundDrawable(null);
		iv.setImageDrawable(null);
		drawingSurface = null;
		super.onDestroy();
	}

	///////// Option Menu /////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.drawing_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// resId stays -1 unless the illustration is showing. code is 0 for save, 1 for share and 2
		// for send, and both go to saveImg.
		int resId = -1;
		int code = -1;
		if (this.iv.getVisibility() == View.VISIBLE) {
			resId = illustrationsIdArray[this.tumbPos];	
		}

		switch (item.getItemId()) {
		case R.id.draw_save:
			code = 0;
			break;
		case R.id.draw_share:
			code = 1;			
			break;
		case R.id.draw_send:
			code = 2;
			break;			
		default:
			return super.onOptionsItemSelected(item);
		}

		this.drawingSurface.saveImg(code, resId);

		return true;
	}

}
