/*
 * Shows the URL passed in the starting intent's WEB_KEY extra in a full-window WebView with
 * JavaScript enabled and no title bar.
 */
package com.quadebex.craig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class WebPageActivity extends Activity
{
	public static final String WEB_KEY = "webSiteAddress";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which runs last here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebView wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		
		Intent startingIntent = getIntent();
		wv.loadUrl(startingIntent.getStringExtra(WEB_KEY));
		
		setContentView(wv);
	}
}
