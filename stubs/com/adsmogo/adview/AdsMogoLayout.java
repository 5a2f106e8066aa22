package com.adsmogo.adview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the AdsMogo ad SDK, which is not served: a plain view that ad.xml inflates and
 * that shows no ads, with the release calls that MainActivity.onDestroy makes.
 */
public class AdsMogoLayout extends LinearLayout {

	public AdsMogoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void clear() {
	}

	public void clearThread() {
	}
}
