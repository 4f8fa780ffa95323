package com.quadebex.craig;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for the player name, which is saved whenever the activity closes.
 */
public class NameEntryActivity extends Activity implements View.OnClickListener {

   Button okBtn;

	/**
	 * Called when the activity first starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.name_entry);
		okBtn = (Button) this.findViewById(R.id.buttonOK);
		okBtn.setOnClickListener(this);
	}


	/**
	 * Called when clicked
	 */
	@Override
	public void onClick(View v) {
	  if (v == okBtn) {
          finish();
	  }
	}

	/**
	 * Saves the entered player name before closing the activity.
	 */
	@Override
	public void finish() {
	   // get current settings and modify as needed
       SharedPreferences settings = NameEntryActivity.this.getSharedPreferences("craigsRacePrefs", MODE_PRIVATE);
       SharedPreferences.Editor editor = settings.edit();
	   EditText editName = (EditText) findViewById(R.id.editName);
	   editor.putString("playerName", editName.getText().toString());
	   // Result 3 is returned on every close, including Back, since every path goes through
	   // finish().
	   setResult(StartScreenActivity.RETURN_CODE_NAME_ENTRY_ACTIVITY);
	   // save settings
       editor.commit();
	   // commit() writes synchronously, so the name is stored before the activity closes.
	   super.finish();
	}
}
