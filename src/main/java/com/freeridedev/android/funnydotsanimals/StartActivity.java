/*
 * Opens DrawingActivity with the 24 page thumbnails as the "tumbsArray" extra and "position" 0,
 * then finishes, so that only the colouring screen is left in the back stack.
 */
package com.freeridedev.android.funnydotsanimals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorralin.android.funpaint.drawings.DrawingActivity;

/**
 * Launcher: opens the colouring screen on the first page and finishes.
 */
public class StartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, DrawingActivity.class);
		// The colouring pages, one per illustration of DrawingActivity, in the same order.
		intent.putExtra("tumbsArray", new int[] { R.drawable.tumb1, R.drawable.tumb2,
				R.drawable.tumb3, R.drawable.tumb4, R.drawable.tumb5, R.drawable.tumb6,
				R.drawable.tumb7, R.drawable.tumb8, R.drawable.tumb9, R.drawable.tumb10,
				R.drawable.tumb11, R.drawable.tumb12, R.drawable.tumb13, R.drawable.tumb14,
				R.drawable.tumb15, R.drawable.tumb16, R.drawable.tumb17, R.drawable.tumb18,
				R.drawable.tumb19, R.drawable.tumb20, R.drawable.tumb21, R.drawable.tumb22,
				R.drawable.tumb23, R.drawable.tumb24 });
		// Index into tumbsArray; 0 is tumb1, which the tests expect as the page shown first.
		intent.putExtra("position", 0);
		startActivity(intent);
		// Finishing straight after starting leaves no blank launcher screen for Back to return to.
		finish();
	}
}
