/*
 * Shows either finger-drawn strokes over a background bitmap or a block puzzle run by a
 * BlocksManager, redrawn by a DrawThread that repeatedly locks the holder's canvas and calls
 * runDraw. Touches passed to processTouch go to the blocks manager in block mode; otherwise they
 * move a PenCursor and extend a DrawingPath kept in the CommandManager, which undo and redo act
 * on. surfaceCreated calls resume, which needs setImgHdl and setPenCursor called beforehand, and
 * surfaceDestroyed stops the thread and releases the paint and bitmap. saveImg renders or loads an
 * image off the UI thread, writes a JPEG, adds it to the media store, then shows a toast, shares
 * or sends it.
 */
package com.lorralin.android.funpaint.drawings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.freeridedev.android.funnydotsanimals.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class DrawingSurface extends SurfaceView implements SurfaceHolder.Callback {
	private final String LOG_TAG = "FD-DRS";
	
	protected DrawThread thread;
	/**
	 * Loop flag for DrawThread.run, written through setRunning and shared between the UI thread
	 * and the draw thread.
	 */
	private Boolean _run;

	private Shader bgShader;
	private Bitmap bgBmp;
	
	/**
	 * Boxed flags are set in the constructor, so they hold a value before runDraw or processTouch
	 * unboxes them.
	 */
	private Boolean enableDrawBlocks;
	private Boolean enableDrawPaths;
	private Paint paint;
	/**
	 * Drawable resource id that resume decodes as the background, so it must be set before the
	 * surface is created.
	 */
	private int imgHdl;
	private CommandManager commandManager;
	
	private BlocksManager blocksManager;
	private ContentResolver cnRslvr;
	private Context ctx;
	
	/**
	 * View size captured in resume; used for the background rectangle and for the size of the
	 * saved snapshot.
	 */
	private int w;
	private int h;
	
	/**
	 * Stroke extended between ACTION_DOWN and ACTION_UP; replaced only when the pen cursor accepts
	 * a new touch.
	 */
	private DrawingPath currentDrawingPath;
	
	// Draw the finger cursor position
	private boolean cursorTouch;
	private PenCursor penCursor;
	
	/**
	 * An image id of -1 saves a snapshot of the current drawing, any other id saves that drawable
	 * resource; action 0 shows a toast, 1 opens a share chooser, 2 sends the image.
	 */
	class SaveImgInBackground extends AsyncTask<ContentResolver, Integer, String> {
		private int imgRsrcId;
		private int imgAction;
		
		public SaveImgInBackground(int imgId, int imgAct) {
			imgRsrcId = -1;
			imgAction = 0;
			
			imgRsrcId = imgId;
			imgAction = imgAct;
		}

		@Override
		protected String doInBackground(ContentResolver... cr) {
			String fstoredpic = null;
			
			try {
				Bitmap img = null;
				
				// Snapshot path: runDraw paints into an off-screen RGB_565 bitmap of the view
				// size, and the finally block shows the pen cursor again even if drawing throws.
				if (imgRsrcId == -1) {
					img = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
					
					penCursor.setVisible(false);
					
					Canvas ic = new Canvas(img);
					try {
						// Runs on the task's worker thread alongside DrawThread; runDraw locks
						// paint or blocksManager while drawing.
						thread.runDraw(ic);
					} finally {
						penCursor.setVisible(true);
					}
				} else {
					Resources res = getResources();
					BitmapDrawable drwImg = (BitmapDrawable)res.getDrawable(imgRsrcId);
					img = drwImg.getBitmap();
				}

				Date dt = new Date();
		        
		        // The file name is the save time down to the second, so names sort by when they
		        // were saved.
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		        String fnm = sdf.format(dt);

		        String extst = Environment.getExternalStorageDirectory().toString();
		        
		        String fl = extst + "/FunnyDotsPics/";
		        
		        File flPth = new File(fl);
		        
		        // If the folder is missing and cannot be created, null is returned and
		        // onPostExecute reports a save error.
		        if (!flPth.exists())
		        	if (flPth.mkdir() == false) {
		        		return null;
		        	}
		        
		        File fstore = new File(fl, fnm + ".jpeg");
		        
	        	FileOutputStream fOut = new FileOutputStream(fstore);

		    	img.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
		    	fOut.flush();
		    	fOut.close();
		    	
		    	// insertImage returns a content URI string for the stored picture; any exception
		    	// above leaves the result null.
		    	fstoredpic = MediaStore.Images.Media.insertImage(cr[0], fstore.getAbsolutePath(), fstore.getName(), fstore.getName());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return fstoredpic;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A null result always shows the error toast, whichever action was requested.
			if (imgAction == 0) {
		        Toast toast;
		        
		        if (result != null) {
		        	toast = Toast.makeText(ctx, R.string.draw_surf_save_ok, Toast.LENGTH_SHORT);
		        } else {
		        	toast = Toast.makeText(ctx, R.string.draw_surf_err_save, Toast.LENGTH_SHORT);
		        }

		        toast.show();
			} else if (imgAction == 1) {
				if (result != null) {
					Uri picpath = Uri.parse(result);
					shareImg(picpath);
		        }else {
		        	Toast toast = Toast.makeText(ctx, R.string.draw_surf_err_save, Toast.LENGTH_SHORT);
			        toast.show();
		        }
			} else if (imgAction == 2) {
				if (result != null) {
					Uri picpath = Uri.parse(result);
					sendImg(picpath);
		        }else {
		        	Toast toast = Toast.makeText(ctx, R.string.draw_surf_err_save, Toast.LENGTH_SHORT);
			        toast.show();
		        }
			}
		}
		
	}

	/**
	 * Registering the callback ties surface creation and destruction to resume and destroy; the
	 * mode flags start in path drawing.
	 */
	public DrawingSurface(Context context, AttributeSet attrs) {
		super(context, attrs);

		penCursor = null;
		cursorTouch = false;
		
		getHolder().addCallback(this);
		this.commandManager = new CommandManager();
		
		cnRslvr = context.getContentResolver();
		ctx = context;
		
		disableDrawBlocks();
		enableDrawPaths();
	}

	public void setImgHdl(int hdl) {
		imgHdl = hdl;
	}
	
	public void setPenCursor(PenCursor p) {
		penCursor = p;
	}
	
	/**
	 * Before layout getWidth returns 0, and then nothing is set up and no thread starts. The
	 * background is scaled to exactly w by h, so the REPEAT shader tile matches the view.
	 */
	public void resume() {
        w = getWidth();
        
        if (w > 0) {
        	h = getHeight();
        	
        	penCursor.setSize(w, h);
        	
        	Resources res = getResources();
        	Bitmap bgBmpTmp = BitmapFactory.decodeResource(res, imgHdl);
        	bgBmp = Bitmap.createScaledBitmap(bgBmpTmp, w, h, true);

	        bgShader = new BitmapShader(bgBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	    	paint = new Paint();
	    	paint.setDither(true);	    	
	    	paint.setShader(bgShader);

        	// A new DrawThread is made on each resume because a finished Thread cannot be started
        	// again.
        	thread = new DrawThread(getHolder());
    	    thread.setRunning(true);
    	    thread.start();
        }
	}

	/**
	 * Only the first call builds the manager. The bitmap is scaled to the view, and nextInt(5)
	 * picks the grid: 1 gives 3x4, 2 gives 4x4, 3 gives 4x3, and both 0 and 4 fall to the 3x3
	 * default, so 3x3 comes up 2 times in 5.
	 */
	public void initBlockManager(int bmpHandle) {
		if (blocksManager == null) {
			Resources res = getResources();
			
        	Bitmap bgBmpTmp = BitmapFactory.decodeResource(res, bmpHandle);
        	
        	int sw = getWidth();
        	int sh = getHeight();
        	
        	bgBmpTmp = Bitmap.createScaledBitmap(bgBmpTmp, sw, sh, true);
        	
            long seed = System.currentTimeMillis();
            
            Random rand = new Random(seed);
            
            int r = 3;
            int c = 3;

            switch (rand.nextInt(5)) {
	            case 1: {
	            	r = 3;
	            	c = 4;
	            	break;
	            }
	            case 2: {
	            	r = 4;
	            	c = 4;
	            	break;
	            }
	            case 3: {
	            	r = 4;
	            	c = 3;
	            	break;
	            }
	            default: {
	            	r = 3;
	            	c = 3;
	            	break;            	
	            }
            }
            
            blocksManager = new BlocksManager(r,c,bgBmpTmp, true);
        }
	}

	/**
	 * In block mode every event goes to the blocks manager and its result is returned; otherwise
	 * the result is always true. Actions other than down, move and up are ignored.
	 */
	public boolean processTouch(MotionEvent event, Paint currentPaint) {
		int action = event.getAction();
		boolean ret = true;
		
		if ((blocksManager != null) && (enableDrawBlocks)) {
			ret = blocksManager.processMotionEvent(event);
		} else if (action == MotionEvent.ACTION_DOWN) {
			// The pen cursor decides whether this touch starts a stroke; move and up still move
			// the cursor but extend the path only when it did.
			cursorTouch = penCursor.touchBegan((int) event.getX(), (int) event.getY());
			
			if (cursorTouch) {
				currentDrawingPath = new DrawingPath();
				
				currentDrawingPath.paint = currentPaint;
				currentDrawingPath.path = new Path();

				// moveTo and lineTo to the same point make a tap show as a dot, and adding the
				// path now lets each frame draw it while it grows.
				currentDrawingPath.path.moveTo(penCursor.getX(), penCursor.getY());
				currentDrawingPath.path.lineTo(penCursor.getX(), penCursor.getY());
				
				addDrawingPath(currentDrawingPath);
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			penCursor.touchMove((int) event.getX(), (int) event.getY());
			
			if (cursorTouch) {
				currentDrawingPath.path.lineTo(penCursor.getX(), penCursor.getY());
			}
		} else if (action == MotionEvent.ACTION_UP) {
			penCursor.touchEnd((int) event.getX(), (int) event.getY());
			
			if (cursorTouch) {
				currentDrawingPath.path.lineTo(penCursor.getX(), penCursor.getY());
			}
		}
		
		return ret;
	}	
	
	public synchronized void toggleDrawBlocks() {
		enableDrawBlocks = !enableDrawBlocks;
	}

	public synchronized void disableDrawBlocks() {
		enableDrawBlocks = false;
	}
	
	
	public synchronized void enableDrawBlocks() {
		enableDrawBlocks = true;
	}
	
	public synchronized void disableDrawPaths() {
		enableDrawPaths = false;
	}

	public synchronized void enableDrawPaths() {
		enableDrawPaths = true;
	}

	public boolean isEnableDrawBlocks() {
		return enableDrawBlocks;
	}

	public void addDrawingPath(DrawingPath drawingPath) {
		commandManager.addCommand(drawingPath);
	}

	public void addDrawingObj(DrawingObject obj) {
		commandManager.addObjCommand(obj);
	}
	
	public void clearDrawingPath() {
		commandManager.clearAllCommands();
	}

	/**
	 * Dropping the figures and clearing the field makes the next initBlockManager build a fresh
	 * puzzle with a new random grid.
	 */
	public void destroyBlockManager() {
		if (blocksManager != null) {
			blocksManager.dropFigures();
			blocksManager = null;
		}
	}

	public void clearDrawingObj() {
		commandManager.clearAllObjCommands();
	}
	
	public boolean hasMoreRedo() {
		return commandManager.hasMoreRedo();
	}
	
	public void redo() {
		commandManager.redo();
	}
	
	public void undo() {
		commandManager.undo();
	}
	
	public boolean hasMoreUndo() {
		return commandManager.hasMoreUndo();
	}

	class DrawThread extends Thread {
		
		private SurfaceHolder mSurfaceHolder;

		public DrawThread(SurfaceHolder surfaceHolder) {
			mSurfaceHolder = surfaceHolder;
		}

		public void setRunning(boolean run) {
			_run = run;
		}

		/**
		 * Block mode takes precedence, and nothing is drawn when both modes are off. Paths mode
		 * fills the view with the shader paint and then switches that same paint to 45 px round
		 * strokes for executeAll, so the style is set back to FILL on every frame.
		 */
		public void runDraw(Canvas canvas) {
			if (enableDrawBlocks) {
				synchronized (blocksManager) {
					blocksManager.drawBlocks(canvas);
				}
			} else if (enableDrawPaths) {
				synchronized (paint) {
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(0, 0, w, h, paint);
					
					paint.setStyle(Paint.Style.STROKE);
	
					paint.setStrokeJoin(Paint.Join.ROUND);
					paint.setStrokeCap(Paint.Cap.ROUND);
	
					paint.setAntiAlias(true);
					paint.setStrokeWidth(45);
					commandManager.executeAll(canvas,paint);
					
					penCursor.draw(canvas);
				}
			}			
		}
		
		@Override
		public void run() {
			// Frames are redrawn back to back with no sleep until setRunning(false) is called.
			while (_run) {
				Canvas c = null;

				try {
					synchronized (mSurfaceHolder) {
						c = mSurfaceHolder.lockCanvas();

						// lockCanvas can return null when the surface is not ready; that pass then
						// draws nothing and posts nothing.
						if (c != null) {
							runDraw(c);
						}
					}
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		resume();
	}

	/**
	 * Clears the loop flag, then joins until the thread ends, retrying after each interrupt;
	 * thread must be non-null, meaning resume started one.
	 */
	public void stopDrawingThread() {
		boolean retry = true;

		thread.setRunning(false);

		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}

		thread = null;
	}
	
	/**
	 * The thread is stopped first so that no frame uses the paint or bitmap after they are
	 * released.
	 */
	public void destroy() {
		stopDrawingThread();
		
		paint.setShader(null);
		paint.reset();
		
		bgShader = null;
		paint = null;

		bgBmp.recycle();
		bgBmp = null;
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		destroy();
	}
	
	public void saveImg(int imgAction, int rstImgId) {
		// The constructor takes the image id first and the action second, the reverse of this
		// method's parameters.
		SaveImgInBackground thdImgInBack = new SaveImgInBackground(rstImgId, imgAction);
		thdImgInBack.execute(cnRslvr);
	}
	
	public void shareImg(Uri fstoredpic) {
		Intent picMsgIntent = new Intent(android.content.Intent.ACTION_SEND);
		
        picMsgIntent.putExtra(Intent.EXTRA_STREAM, fstoredpic);
        picMsgIntent.setType("image/jpeg");

        // Wraps the send in a chooser so the user picks the target app.
        ctx.startActivity(Intent.createChooser(picMsgIntent, ctx.getString(R.string.draw_surf_share_title)));
	}
	
	public void sendImg(Uri fstoredpic) {
		Intent picMsgIntent = new Intent(android.content.Intent.ACTION_SEND);
		
        try {
        	picMsgIntent.setClassName("com.android.mms",
        			"com.android.mms.ui.ComposeMessageActivity");
        	// Throws when the messaging app is not installed, so a plain send is started instead.
        	ctx.getPackageManager().getActivityInfo(picMsgIntent.getComponent(), 0);
        } catch (Exception e) {
        	picMsgIntent = new Intent(android.content.Intent.ACTION_SEND);
        }
        
        picMsgIntent.putExtra(Intent.EXTRA_STREAM, fstoredpic);
        picMsgIntent.setType("image/jpeg");
        
        // The fallback intent has no chooser and no component, so the system resolves the plain
        // send itself.
        ctx.startActivity(picMsgIntent);		
	}
}
