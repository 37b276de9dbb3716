// Stand-in for the ad service's banner view: the ad service is not rebuilt. It shows as a plain
// strip where the layout puts it and loads nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Does nothing in this stub, unlike the library's AdView, which requests an ad and shows it.
	 */
	public void loadAd(AdRequest request) {
	}
}
