// Stand-in for the ad service's banner view, not the real SDK: it shows nothing and loads nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		// Takes no room in the layout it is added to.
		setVisibility(View.GONE);
	}

	public void loadAd(AdRequest request) {
	}
}
