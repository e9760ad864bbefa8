/*
 * Stand-in for the banner view of Google's ads SDK, which no registry here serves and which is not
 * rebuilt: loadAd shows a plain placeholder strip with the word Ad, never a real ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * No request is made and no listener callback fires, unlike the SDK, whose loadAd fetches an
	 * ad asynchronously. This AdView is also a TextView rather than the SDK's ViewGroup.
	 */
	public void loadAd(AdRequest adRequest) {
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}
}
