package com.quadebex.craig;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Shows the help layout whose id the XML_SCREEN extra holds, without a title.
 */
public class HelpActivity extends Activity {

	public static final String XML_SCREEN = "xmlScreen";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getIntent().getIntExtra(XML_SCREEN, R.layout.help_dialog));
	}
}
