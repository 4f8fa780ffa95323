/*
 * Opens the credits dialog layout as a full activity with no title bar.
 */
package com.quadebex.craig;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Shows the credits, without a title.
 */
public class CreditsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.credits_dialog);
	}
}
