/*
 * A Dialog that builds its own view in onCreate: a vertical LinearLayout of rows holding four
 * 56-dp square swatches each, the first in initialColor and the rest in PALETTE order. Each
 * swatch's click listener passes its colour to the listener and dismisses the dialog, so there is
 * one pick per showing.
 */
package com.lorralin.android.funpaint.drawings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A palette of colour swatches. A touch on one hands its colour to the listener and closes the
 * dialog. The colour the picker was built with is the first swatch.
 */
public class ColorPicker extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] PALETTE = { 0xFFE53935, 0xFFFF9800, 0xFFFFEB3B, 0xFF43A047,
			0xFF00ACC1, 0xFF1E88E5, 0xFFD81B60, 0xFF795548, 0xFF212121 };
	private static final int SWATCHES_PER_ROW = 4;

	private final OnColorChangedListener listener;
	private final int initialColor;

	public ColorPicker(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout palette = new LinearLayout(getContext());
		palette.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		// 56 dp in pixels; a density of 2.0 gives 112-px squares.
		int size = (int) (56 * getContext().getResources().getDisplayMetrics().density);

		// Runs PALETTE.length + 1 times because index 0 is the initial colour; the 10 swatches
		// make rows of 4, 4 and 2.
		for (int i = 0; i <= PALETTE.length; i++) {
			// A new row starts at indexes 0, 4 and 8, so row is never null when a swatch is added.
			if (i % SWATCHES_PER_ROW == 0) {
				row = new LinearLayout(getContext());
				palette.addView(row);
			}
			final int color = (i == 0) ? initialColor : PALETTE[i - 1];
			View swatch = new View(getContext());
			swatch.setBackgroundColor(color);
			swatch.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					listener.colorChanged(color);
					dismiss();
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			// The margins are plain pixels and are not scaled by density like the size.
			lp.setMargins(4, 4, 4, 4);
			row.addView(swatch, lp);
		}
		setContentView(palette);
	}
}
