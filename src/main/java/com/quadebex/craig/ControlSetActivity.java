/*
 * Records one input binding for the preference key named in the KEY_BUTTON extra. The next key
 * press, trackball event or touch is saved as an int under that key in "craigsRacePrefs", and the
 * screen then closes. Trackball and touch save the sentinel codes from ControlsActivity. For the
 * accelerate/brake and left/right pairs, they also write the same sentinel to the partner key.
 */
package com.quadebex.craig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

public class ControlSetActivity extends Activity {
	private String keyButton;
	public static final String KEY_BUTTON = "keyButton";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.controls_set_dialog);

		Intent i = getIntent();
		// keyButton names the preference to overwrite, and every handler below writes to it.
		keyButton = i.getStringExtra(KEY_BUTTON);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the default handling, so the user can leave without saving a binding.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		} else {
			// The focus key is saved as the camera key code, so both keys map to one binding.
			if (keyCode == KeyEvent.KEYCODE_FOCUS) {
				keyCode = KeyEvent.KEYCODE_CAMERA;
			}

			SharedPreferences settings = getSharedPreferences("craigsRacePrefs",
			        Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(keyButton, keyCode);
			editor.commit();

			finish();

			return true;
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		SharedPreferences settings = getSharedPreferences("craigsRacePrefs",
		        Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(keyButton, ControlsActivity.KEYCODE_TRACKBALL);

		// if accelerate/brake/left/right already on trackball, remove it from the other
		// button
		if (keyButton.equals("keyAccelerateKeyCode")) {
			editor.putInt("keyBrakeKeyCode", ControlsActivity.KEYCODE_TRACKBALL);
		} else if (keyButton.equals("keyBrakeKeyCode")) {
			editor.putInt("keyAccelerateKeyCode", ControlsActivity.KEYCODE_TRACKBALL);
		} else if (keyButton.equals("keyLeftKeyCode")) {
			editor.putInt("keyRightKeyCode", ControlsActivity.KEYCODE_TRACKBALL);
		} else if (keyButton.equals("keyRightKeyCode")) {
			editor.putInt("keyLeftKeyCode", ControlsActivity.KEYCODE_TRACKBALL);
		}

		editor.commit();

		finish();

		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		SharedPreferences settings = getSharedPreferences("craigsRacePrefs",
		        Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The first touch event of any kind saves the binding and closes the screen.
		editor.putInt(keyButton, ControlsActivity.KEYCODE_TOUCH_SCREEN);

		// if accelerate/brake/left/right already on touchscreen, remove it from the other
		// button
		if (keyButton.equals("keyAccelerateKeyCode")) {
			editor.putInt("keyBrakeKeyCode", ControlsActivity.KEYCODE_TOUCH_SCREEN);
		} else if (keyButton.equals("keyBrakeKeyCode")) {
			editor.putInt("keyAccelerateKeyCode", ControlsActivity.KEYCODE_TOUCH_SCREEN);
		} else if (keyButton.equals("keyLeftKeyCode")) {
			editor.putInt("keyRightKeyCode", ControlsActivity.KEYCODE_TOUCH_SCREEN);
		} else if (keyButton.equals("keyRightKeyCode")) {
			editor.putInt("keyLeftKeyCode", ControlsActivity.KEYCODE_TOUCH_SCREEN);
		}

		editor.commit();

		finish();

		return true;
	}
}
