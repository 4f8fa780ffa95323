/*
 * Lets the player pick keys or tilt steering and tune the related options, all stored in the
 * "craigsRacePrefs" preferences. onCreate loads the stored values into the widgets, runs
 * updateScreen once, and only then attaches most listeners. Each listener reruns updateScreen,
 * which collapses or shows table columns and swaps the picture to match the current widget state
 * and stored key codes. Key buttons open ControlSetActivity for a result, and onActivityResult
 * reruns updateScreen so the labels follow the stored codes. On first use on a device without a
 * QWERTY keyboard, updateScreen also commits device-based key defaults before finish runs.
 */
package com.quadebex.craig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * Settings screen for the game controls. Every change is read back from the widgets and written to
 * the "craigsRacePrefs" preferences only in finish(). The static getters let other code read the
 * same values with the same defaults.
 */
public class ControlsActivity extends Activity {

	
	/**
	 * Preference flag that finish() always sets to true. While it is absent, hasBeenSet() returns
	 * false and the first updateScreen() may choose a control type and key defaults for the
	 * device.
	 */
	public final static String CONTROLS_SET = "controlsSet2.0.5";
	
	/**
	 * Negative sentinels stored in place of a key code. They cannot clash with KeyEvent codes,
	 * which are never negative. getKeyString() matches them.
	 */
	public final static int KEYCODE_TRACKBALL = -1;
	public final static int KEYCODE_TOUCH_SCREEN = -2;
	
	/**
	 * Digit-key defaults, applied on first use when the configuration reports a 12-key keyboard.
	 */
	public final static int KEY_DEFAULT_12KEY_KEYBOARD_ACCELERATE = KeyEvent.KEYCODE_1;
	public final static int KEY_DEFAULT_12KEY_KEYBOARD_BRAKE = KeyEvent.KEYCODE_4;
	public final static int KEY_DEFAULT_12KEY_KEYBOARD_LEFT = KeyEvent.KEYCODE_8;
	public final static int KEY_DEFAULT_12KEY_KEYBOARD_RIGHT = KeyEvent.KEYCODE_9;
	
	/**
	 * D-pad devices get accelerate and brake on screen and steering on the d-pad's own left and
	 * right keys.
	 */
	public final static int KEY_DEFAULT_DPAD_ACCELERATE = KEYCODE_TOUCH_SCREEN;	
	public final static int KEY_DEFAULT_DPAD_BRAKE = KEYCODE_TOUCH_SCREEN;		
	public final static int KEY_DEFAULT_DPAD_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	public final static int KEY_DEFAULT_DPAD_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
	
	/**
	 * Trackball devices get accelerate and brake on the trackball and steering on screen.
	 */
	public final static int KEY_DEFAULT_TRACKBALL_ACCELERATE = KEYCODE_TRACKBALL;	
	public final static int KEY_DEFAULT_TRACKBALL_BRAKE = KEYCODE_TRACKBALL;		
	public final static int KEY_DEFAULT_TRACKBALL_LEFT = KEYCODE_TOUCH_SCREEN;
	public final static int KEY_DEFAULT_TRACKBALL_RIGHT = KEYCODE_TOUCH_SCREEN;

	/**
	 * These are also the fallbacks of the four key getters, so a QWERTY device needs nothing
	 * written on first use.
	 */
	public final static int KEY_DEFAULT_QWERTY_KEYBOARD_ACCELERATE = KeyEvent.KEYCODE_Q;
	public final static int KEY_DEFAULT_QWERTY_KEYBOARD_BRAKE = KeyEvent.KEYCODE_A;
	public final static int KEY_DEFAULT_QWERTY_KEYBOARD_LEFT = KeyEvent.KEYCODE_N;
	public final static int KEY_DEFAULT_QWERTY_KEYBOARD_RIGHT = KeyEvent.KEYCODE_M;

	/**
	 * All four on screen; used when navigation is neither trackball nor d-pad.
	 */
	public final static int KEY_DEFAULT_SCREEN_ACCELERATE = KEYCODE_TOUCH_SCREEN;	
	public final static int KEY_DEFAULT_SCREEN_BRAKE = KEYCODE_TOUCH_SCREEN;		
	public final static int KEY_DEFAULT_SCREEN_LEFT = KEYCODE_TOUCH_SCREEN;
	public final static int KEY_DEFAULT_SCREEN_RIGHT = KEYCODE_TOUCH_SCREEN;
	
	
	/**
	 * Preference names shared with other code through the static getters below.
	 * USE_KEYS_WITH_TILT_SENSOR is stored as the inverse of the tilt-for-accelerate/brake
	 * checkbox.
	 */
	public final static String USE_AUTO_ACC_BRAKE = "useAutoAccBrake";
	public final static String USE_KEYS_WITH_TILT_SENSOR = "useKeysWithTiltSensor";
	public final static String USE_TRACKBALL_AUTO_CENTER = "useTrackballAutoCenter";	
	private final static String USE_LANDSCAPE_MODE = "useLandscapeMode";
	public final static String USE_TILT_SENSOR = "useTiltSensor";		
	private final static String TURN_SPEED = "turnSpeed";
	private final static String TRACKBALL_SPEED = "trackballSpeed";
	private final static String TRACKBALL_CENTER_SPEED = "trackballAutoCenterSpeed";	
	/**
	 * Stored trackball value used when none is saved. Through the slider mapping in onCreate it
	 * shows as progress 33.
	 */
	private final static float TRACKBALL_DEFAULT = 6.0f;
	/**
	 * Auto-center speed is the slider's 0 to 100 progress, stored as a float.
	 */
	private final static float TRACKBALL_CENTER_DEFAULT = 50.0f;
	/**
	 * Slider percent; getKeyTurnSpeed turns 75 into 75 / 500 = 0.15.
	 */
	private final static int TURN_SPEED_DEFAULT = 75;
	/**
	 * Ends of the linear map between the trackball slider and the stored value. Progress 100
	 * stores 0.0 and progress 0 stores 9.0, so a higher slider stores a smaller number.
	 */
	private final static float TRACKBALL_FAST = 0.0f;		
	public final static float TRACKBALL_SLOW = 9.0f;
	
	/**
	 * Limits the first-use defaults to the first updateScreen call of this instance. Later calls
	 * from listeners and onActivityResult must not overwrite what the user has chosen.
	 */
	private boolean firstUpdateScreen = true;
	/**
	 * Preference names for the four key codes. Each is also sent as the "keyButton" extra so
	 * ControlSetActivity is told which action its button belongs to.
	 */
	public static final String KEY_ACCELERATE = "keyAccelerateKeyCode";
	public static final String KEY_BRAKE = "keyBrakeKeyCode";
	public static final String KEY_LEFT = "keyLeftKeyCode";
	public static final String KEY_RIGHT = "keyRightKeyCode";
	
	/**
	 * Intent extra name; when true, onCreate greys out and disables both control-type radio
	 * buttons.
	 */
	public final static String HIDE_CONTROL_TYPE_RADIO_BUTTONS = "hideControlTypeRadioButtons";
	
	/**
	 * Reads the checkboxes and radio group straight from the widgets, but reads key codes from
	 * preferences. Key codes are chosen in another activity, so the preferences are their only
	 * source here.
	 */
	private void updateScreen() {
		
		SharedPreferences settings = getSharedPreferences("craigsRacePrefs", MODE_PRIVATE);		
		
		RadioGroup tiltSensorRG = (RadioGroup) findViewById (R.id.radioGroupControlType);
		
		ImageView picMain = (ImageView) findViewById(R.id.imageViewControls);
		TableLayout tiltControlsTL = (TableLayout) findViewById(R.id.tableLayoutTiltControls);
		TableLayout keyControlsTL = (TableLayout) findViewById (R.id.tableLayoutKeyControls);
		TableLayout keyTurnSensitivityTL = (TableLayout) findViewById (R.id.tableLayoutKeyTurnSpeed);
		
		TableLayout trackballSpeedTL = (TableLayout) findViewById (R.id.tableLayoutTrackballSpeed);
		TableLayout trackballAutoCenterTL = (TableLayout) findViewById (R.id.tableLayoutTrackballAutoCenter);
		TableLayout trackballAutoCenterSpeedTL = (TableLayout) findViewById (R.id.tableLayoutTrackballAutoCenterSpeed);
		TextView tiltMsg = (TextView) findViewById (R.id.textViewTiltControlsMsg);

		CheckBox autoAccBrakeCB = (CheckBox) findViewById(R.id.checkBoxAutoAccelerateBrake);
		CheckBox tiltForAccBrakeInTiltModeCB = (CheckBox) findViewById(R.id.checkBoxTiltForAccBrake);
		
		// set default radio button according to no of keys, etc., if not prefs set yet
		if (firstUpdateScreen && !ControlsActivity.hasBeenSet(settings) 
										&& getResources().getConfiguration().keyboard != Configuration.KEYBOARD_QWERTY
										    && getResources().getConfiguration().keyboard != Configuration.KEYBOARD_12KEY) {
			// I have no keyboard, will turn tilt controls on by default
			RadioButton rb = (RadioButton) findViewById(R.id.radioUseTiltSensorControls);
			// onCreate attaches the radio group listener only after its first updateScreen call,
			// so this check fires no callback and the result stays RESULT_CANCELED. The choice is
			// saved only when finish() runs.
			rb.setChecked(true);			
		}
		
		// Tilt mode: the picture shows keys only when keys still handle accelerate and brake. That
		// is the case when neither auto accelerate/brake nor tilt-for-accelerate/brake is checked.
		if (tiltSensorRG.getCheckedRadioButtonId() == R.id.radioUseTiltSensorControls) {			
			TableLayout tiltForAccBrakeTL = (TableLayout) findViewById(R.id.tableLayoutTiltForAccBrake);	
			// With automatic accelerate/brake there is nothing for tilt to control forward and
			// back, so the column holding that option is collapsed.
			if (autoAccBrakeCB.isChecked()) {
				picMain.setBackgroundResource(R.drawable.controls_landscape_tilt_no_keys);
				tiltForAccBrakeTL.setColumnCollapsed(0, true);
			}
			else {
				
				if (tiltForAccBrakeInTiltModeCB.isChecked()) {
					picMain.setBackgroundResource(R.drawable.controls_landscape_tilt_no_keys);
				}
				else {
					picMain.setBackgroundResource(R.drawable.controls_landscape_tilt_with_keys);
				}
				tiltForAccBrakeTL.setColumnCollapsed(0, false);
			}			
			// Collapsing column 0 hides the table's content. The tilt and key tables are never
			// shown together.
			tiltControlsTL.setColumnCollapsed(0, false);
			keyControlsTL.setColumnCollapsed(0, true);
		}
		else {
			// Key mode leaves the picture as it was, whether from the layout or an earlier
			// tilt-mode call.
			tiltControlsTL.setColumnCollapsed(0, true);
			keyControlsTL.setColumnCollapsed(0, false);
		}
		
		// The four-way message needs both conditions. If auto accelerate/brake is on, tilt steers
		// only, even when the other checkbox is checked.
		if (tiltForAccBrakeInTiltModeCB.isChecked() && !autoAccBrakeCB.isChecked()) {
			tiltMsg.setText("Tilt phone left / right / forward / back to control");
		}
		else {
			tiltMsg.setText("Tilt phone left / right to steer");
		}
		
		
		Button keyAccelerateBtn = (Button) findViewById(R.id.buttonAccelerate);
		Button keyBrakeBtn = (Button) findViewById (R.id.buttonBrake);
		Button keyLeftBtn = (Button) findViewById (R.id.buttonLeft);
		Button keyRightBtn = (Button) findViewById (R.id.buttonRight);

		// Missing preferences fall back to the QWERTY defaults here; the block below may replace
		// them.
		int keyAccelerate = getAccelerateKey(settings);
		int keyBrake = getBrakeKey(settings);
		int keyLeft = getLeftKey(settings);
		int keyRight = getRightKey(settings);
		
		// These defaults are stored at once under the key codes' own names, so the race and later
		// visits use the keys shown here.
		if (firstUpdateScreen && !ControlsActivity.hasBeenSet(settings)
				&& getResources().getConfiguration().keyboard != Configuration.KEYBOARD_QWERTY) { 			
			
			// Unlike the tilt default above, this block also runs on 12-key devices. QWERTY
			// devices skip it because the getters already return the QWERTY keys.
			if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_12KEY) {				
				
				keyAccelerate = KEY_DEFAULT_12KEY_KEYBOARD_ACCELERATE;
				keyBrake = KEY_DEFAULT_12KEY_KEYBOARD_BRAKE;
				keyLeft = KEY_DEFAULT_12KEY_KEYBOARD_LEFT;
				keyRight = KEY_DEFAULT_12KEY_KEYBOARD_RIGHT;
			}
			else {
				
				// Picks defaults by navigation type. For example, a trackball device gets
				// TRACKBALL, TRACKBALL, SCREEN, SCREEN.
				if (getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL) {	
					// Trackball phone
					keyAccelerate = KEY_DEFAULT_TRACKBALL_ACCELERATE;
					keyBrake = KEY_DEFAULT_TRACKBALL_BRAKE;
					keyLeft = KEY_DEFAULT_TRACKBALL_LEFT;
					keyRight = KEY_DEFAULT_TRACKBALL_RIGHT;					
				}
				else if (getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD) {
					// D-PAD phone							
					keyAccelerate = KEY_DEFAULT_DPAD_ACCELERATE;
					keyBrake = KEY_DEFAULT_DPAD_BRAKE;
					keyLeft = KEY_DEFAULT_DPAD_LEFT;
					keyRight = KEY_DEFAULT_DPAD_RIGHT;									
				}
				else {
					
					// Touch Screen phone, or unknown
					keyAccelerate = KEY_DEFAULT_SCREEN_ACCELERATE;
					keyBrake = KEY_DEFAULT_SCREEN_BRAKE;
					keyLeft = KEY_DEFAULT_SCREEN_LEFT;
					keyRight = KEY_DEFAULT_SCREEN_RIGHT;					
				}							
			}
			// commit() writes synchronously. CONTROLS_SET is not set here, so within this instance
			// only firstUpdateScreen stops these defaults from being written again.
			settings.edit().putInt(KEY_ACCELERATE, keyAccelerate).putInt(KEY_BRAKE, keyBrake)
					.putInt(KEY_LEFT, keyLeft).putInt(KEY_RIGHT, keyRight).commit();
		}
			
		// The sentinel codes show as "SCREEN" and "TRACKBALL"; other codes show their key name.
		keyAccelerateBtn.setText(getKeyString(keyAccelerate));
		keyBrakeBtn.setText(getKeyString(keyBrake));
		keyLeftBtn.setText(getKeyString(keyLeft));
		keyRightBtn.setText(getKeyString(keyRight));			
		
		// Only the steering keys count here. With the d-pad defaults, left and right are real key
		// codes, so the sensitivity row shows even though accelerate and brake are on screen.
		if ((keyLeft != KEYCODE_TOUCH_SCREEN) && (keyLeft != KEYCODE_TRACKBALL) && 
		        (keyRight != KEYCODE_TOUCH_SCREEN) && (keyRight != KEYCODE_TRACKBALL)) {
			
			// show key turn sensitivity settings if not using any onscreen or trackball controls
			keyTurnSensitivityTL.setColumnCollapsed(0, false);
			keyTurnSensitivityTL.setColumnCollapsed(1, false);
		}
		else {		
			keyTurnSensitivityTL.setColumnCollapsed(0, true);
			keyTurnSensitivityTL.setColumnCollapsed(1, true);
		}
		
		// The speed row is shown if any of the four actions uses the trackball, including
		// accelerate or brake alone.
		if ((keyAccelerate == KEYCODE_TRACKBALL) || (keyBrake == KEYCODE_TRACKBALL) ||
			(keyLeft == KEYCODE_TRACKBALL) || (keyRight == KEYCODE_TRACKBALL)) {
			trackballSpeedTL.setColumnCollapsed(0, false);
			trackballSpeedTL.setColumnCollapsed(1, false);
		}
		else {
			trackballSpeedTL.setColumnCollapsed(0, true);
			trackballSpeedTL.setColumnCollapsed(1, true);
		}

		// Auto-centering applies only to steering, so only left and right are checked.
		if ((keyLeft == KEYCODE_TRACKBALL) || (keyRight == KEYCODE_TRACKBALL)) {
			trackballAutoCenterTL.setColumnCollapsed(0, false);
		}
		else {
			trackballAutoCenterTL.setColumnCollapsed(0, true);
		}	
		
		// Reads the checkbox, not the preference, so its listener can show or hide the speed row
		// as soon as it is toggled.
		boolean isTrackballAutoCenter = ((CheckBox)findViewById(R.id.checkBoxTrackballAutoCenter)).isChecked();
		
		if (((keyLeft == KEYCODE_TRACKBALL) || (keyRight == KEYCODE_TRACKBALL)) && 
			 isTrackballAutoCenter) {
			trackballAutoCenterSpeedTL.setColumnCollapsed(0, false);
			trackballAutoCenterSpeedTL.setColumnCollapsed(1, false);
		}
		else {
			trackballAutoCenterSpeedTL.setColumnCollapsed(0, true);
			trackballAutoCenterSpeedTL.setColumnCollapsed(1, true);
		}		
		
		// Cleared last, so both first-use blocks above see the flag still set during the first
		// call.
		firstUpdateScreen = false;
	}
	
	
	/**
	 * Order matters: widgets get their stored values, then the first updateScreen runs, and most
	 * change listeners are attached only after that.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);		
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.controls);
		
		// Stays the result unless the control type is changed; the radio group listener alone sets
		// RESULT_FIRST_USER.
		setResult(RESULT_CANCELED);
		
		SharedPreferences settings = getSharedPreferences("craigsRacePrefs", MODE_PRIVATE);	
		
		RadioGroup controlTypeRG = (RadioGroup) findViewById (R.id.radioGroupControlType);
		
		RadioButton rb1 = (RadioButton) findViewById (R.id.radioUseKeyControls);
		RadioButton rb2 = (RadioButton) findViewById (R.id.radioUseTiltSensorControls);
		
		
		// The buttons stay visible with the stored choice checked, but the user cannot switch
		// them.
		if (getIntent().getBooleanExtra(HIDE_CONTROL_TYPE_RADIO_BUTTONS, false)) {
			rb1.setTextColor(Color.rgb(224, 224, 224));
			rb2.setTextColor(Color.rgb(224, 224, 224));
			rb1.setEnabled(false);
			rb2.setEnabled(false);
		}
		else {
			rb1.setTextColor(Color.BLACK);
			rb2.setTextColor(Color.BLACK);
			rb1.setEnabled(true);
			rb2.setEnabled(true);
		}		
		
		
		CheckBox autoAccBrakeCB = (CheckBox) findViewById(R.id.checkBoxAutoAccelerateBrake);
		autoAccBrakeCB.setChecked(getUseAutoAccelerateBrake(settings));
		
		CheckBox tiltForAccBrakeInTiltModeCB = (CheckBox) findViewById(R.id.checkBoxTiltForAccBrake);
		// Inverted because the preference records keys-with-tilt while the checkbox means
		// tilt-for-accelerate/brake. The default true leaves the box unchecked.
		tiltForAccBrakeInTiltModeCB.setChecked(!getUseKeysWithTiltSensor(settings));
		
		CheckBox trackBallAutoCenterCB = (CheckBox) findViewById(R.id.checkBoxTrackballAutoCenter);
		trackBallAutoCenterCB.setChecked(getUseTrackballAutoCenter(settings));
		// Attached after setChecked, so loading the stored value does not call updateScreen before
		// the screen is ready.
		trackBallAutoCenterCB.setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener() 
		{
			
			@Override 
			public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
				updateScreen();
			}		
		});		
		
		
		CheckBox lanscapeLayoutCB = (CheckBox) findViewById(R.id.checkBoxLandscapeLayout);
		lanscapeLayoutCB.setChecked(getUseLandscapeMode(settings));	
		
	
		// Checked before the first updateScreen so it sees the stored mode. The group's listener
		// is not attached yet, so this fires nothing.
		if (getUseTiltSensor(settings)) {			
			controlTypeRG.check(R.id.radioUseTiltSensorControls);
		}
		else {			
			controlTypeRG.check(R.id.radioUseKeyControls);
		}
		
		// The listeners below are attached after this call. The checks above, and any default the
		// call itself applies, therefore trigger no updateScreen or setResult callbacks.
		updateScreen();
		
		autoAccBrakeCB.setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener() 
		{			
			@Override 
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				updateScreen();
			}		
		});			
		
		tiltForAccBrakeInTiltModeCB.setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener() 
		{			
			@Override 
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				updateScreen();
			}		
		});	
		
		
		controlTypeRG.setOnCheckedChangeListener ( new RadioGroup.OnCheckedChangeListener() 
		{			
			@Override 
			public void onCheckedChanged(RadioGroup group, int checkedId) {				
				// Once set, RESULT_FIRST_USER stays for this session even if the user switches
				// back to the original type.
				updateScreen();
				setResult(RESULT_FIRST_USER);
			}		
		});	
		
		SeekBar turnSpeedSB = (SeekBar) findViewById(R.id.seekBarKeyTurnSpeed);		
		// The stored int is used directly as slider progress.
		int turnSpeedPercent = settings.getInt(TURN_SPEED, TURN_SPEED_DEFAULT);
		turnSpeedSB.setProgress(turnSpeedPercent);
		
        
        SeekBar trackballSpeedSB = (SeekBar) findViewById(R.id.seekBarTrackballSpeed);
        
        // Inverse of the mapping in finish(). With speed 6: 100 - (100 / 9) × 6 ≈ 33.3, which the
        // int cast cuts to 33.
        float trackballValPercent = (100 - ((100 / (TRACKBALL_SLOW-TRACKBALL_FAST)) * (getTrackBallSpeed(settings)-TRACKBALL_FAST)));
        
        trackballSpeedSB.setProgress((int) trackballValPercent);	 
        
        SeekBar trackballAutoCenterSpeedSB = (SeekBar) findViewById(R.id.seekBarTrackballAutoCenterSpeed);        
        // The float percent is cut to int; 50.0 becomes progress 50.
        trackballAutoCenterSpeedSB.setProgress((int) getTrackBallAutoCenterSpeedPercent(settings));	         
		
	
		Button tiltCalibrateBtn = (Button) findViewById(R.id.buttonCalibrate);
		
		tiltCalibrateBtn.setOnClickListener( new View.OnClickListener() {		
			@Override
			public void onClick(View v) 
			{				
				// Looked up again on each click, so the extra reflects the checkbox at click time.
				CheckBox autoAccBrakeCB = (CheckBox) findViewById(R.id.checkBoxAutoAccelerateBrake);
				
				Intent myIntent = new Intent(ControlsActivity.this, TiltCalibrateActivity.class);
				// Asks for accelerate/brake calibration only when automatic accelerate/brake is
				// off.
				myIntent.putExtra("calibrateAccBrake", !autoAccBrakeCB.isChecked());
		    	startActivity(myIntent);
			}
		});
	
		
		Button keyAccelerateBtn = (Button) findViewById (R.id.buttonAccelerate);		
		keyAccelerateBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) 
			{				
				Intent myIntent = new Intent(ControlsActivity.this, ControlSetActivity.class);
				// Started for a result so onActivityResult refreshes the labels afterwards. All
				// four buttons use request code 0.
				myIntent.putExtra("keyButton", KEY_ACCELERATE);
				startActivityForResult(myIntent,0);
			}
		});		
		
		Button keyBrakeBtn = (Button) findViewById(R.id.buttonBrake);		
		keyBrakeBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) 
			{				
				Intent myIntent = new Intent(ControlsActivity.this, ControlSetActivity.class);
				myIntent.putExtra("keyButton", KEY_BRAKE);
				startActivityForResult(myIntent,0);
			}
		});		
		
		Button keyLeftBtn = (Button) findViewById(R.id.buttonLeft);		
		keyLeftBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) 
			{				
				Intent myIntent = new Intent(ControlsActivity.this, ControlSetActivity.class);
				myIntent.putExtra("keyButton", KEY_LEFT);				
				startActivityForResult(myIntent,0);
			}
		});		
		
		Button keyRightBtn = (Button) findViewById(R.id.buttonRight);		
		keyRightBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) 
			{				
				Intent myIntent = new Intent(ControlsActivity.this, ControlSetActivity.class);
				myIntent.putExtra("keyButton", KEY_RIGHT);				
				startActivityForResult(myIntent,0);
			}
		});		
				
		Button helpBtn = (Button) findViewById(R.id.buttonHelp);
		 
		helpBtn.setOnClickListener( new View.OnClickListener() {		
			@Override
			public void onClick(View v) 
			{				
				Intent myIntent = new Intent(ControlsActivity.this, HelpActivity.class);
				// Passes the layout resource id of the help screen to show.
				myIntent.putExtra("xmlScreen", R.layout.controls_help_dialog);
		    	startActivity(myIntent);
			}
		});
		
		Button okBtn = (Button) findViewById(R.id.buttonOK);
		 
		okBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) 
			{				
				// Goes through the finish() override below, so the widget state is saved.
				ControlsActivity.this.finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	      // Reruns updateScreen whatever the request or result code, rereading all four key codes
	      // from preferences.
	      super.onActivityResult(requestCode, resultCode, data);
	      //Fix the key string text
	      updateScreen();
	}
	
	/**
	 * Saves on every finish, including the default Back handling, which calls finish(). The commit
	 * completes before super.finish().
	 */
	@Override
	public void finish()
	{
		//Save settings
		SharedPreferences settings = ControlsActivity.this.getSharedPreferences("craigsRacePrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(USE_AUTO_ACC_BRAKE, ((CheckBox)findViewById(R.id.checkBoxAutoAccelerateBrake)).isChecked());
		// Stored inverted, matching the load in onCreate.
		editor.putBoolean(USE_KEYS_WITH_TILT_SENSOR, !((CheckBox)findViewById(R.id.checkBoxTiltForAccBrake)).isChecked());
		editor.putBoolean(USE_TRACKBALL_AUTO_CENTER, ((CheckBox)findViewById(R.id.checkBoxTrackballAutoCenter)).isChecked());
		editor.putBoolean(USE_LANDSCAPE_MODE, ((CheckBox)findViewById(R.id.checkBoxLandscapeLayout)).isChecked());
		
		RadioGroup tiltSensorRG = (RadioGroup) findViewById(R.id.radioGroupControlType);
		if (tiltSensorRG.getCheckedRadioButtonId() == R.id.radioUseTiltSensorControls) {
			editor.putBoolean(USE_TILT_SENSOR, true);			
		}
		else {
			editor.putBoolean(USE_TILT_SENSOR, false);
		}
		
		// Key turn sensitivity, 0 to 100
		editor.putInt(TURN_SPEED, ((SeekBar)findViewById (R.id.seekBarKeyTurnSpeed)).getProgress());
		
        
        // Progress 33 gives (100 - 33) / 100 = 0.67, then 0 + 9 × 0.67 = 6.03 is stored.
        float trackballValPercent = (100 - ((SeekBar) findViewById(R.id.seekBarTrackballSpeed)).getProgress()) / 100.0f;
        float trackballVal = TRACKBALL_FAST + ((TRACKBALL_SLOW - TRACKBALL_FAST) * trackballValPercent);	        
		
        editor.putFloat(TRACKBALL_SPEED, trackballVal);
        // Int progress 0 to 100, stored as a float and read back by
        // getTrackBallAutoCenterSpeedPercent.
        editor.putFloat(TRACKBALL_CENTER_SPEED, ((SeekBar) findViewById(R.id.seekBarTrackballAutoCenterSpeed)).getProgress());
        
		// From now on hasBeenSet() is true and first-use defaults are skipped on later visits.
		editor.putBoolean(CONTROLS_SET, true);			
		editor.commit();
		
		super.finish();
	}
	
	/**
	 * False until finish() has run once.
	 */
	public static boolean hasBeenSet(SharedPreferences settings) {
		return settings.getBoolean(CONTROLS_SET, false);
	}
	
	public static boolean getUseAutoAccelerateBrake(SharedPreferences settings) {
		return settings.getBoolean(USE_AUTO_ACC_BRAKE, false);
	}

	/**
	 * Defaults to true, so on first use the tilt-for-accelerate/brake checkbox starts unchecked.
	 */
	public static boolean getUseKeysWithTiltSensor(SharedPreferences settings) {
		return settings.getBoolean(USE_KEYS_WITH_TILT_SENSOR, true);
	}
	
	public static boolean getUseTrackballAutoCenter(SharedPreferences settings) {
		return settings.getBoolean(USE_TRACKBALL_AUTO_CENTER, true);
	}	
	
	public static boolean getUseLandscapeMode(SharedPreferences settings) {
		return settings.getBoolean(USE_LANDSCAPE_MODE, true);
	}
	
	public static boolean getUseTiltSensor(SharedPreferences settings) {				
		return settings.getBoolean(USE_TILT_SENSOR, false);
	}
	
	/**
	 * Opens the same preferences file for callers that hold only a Context.
	 */
	public static boolean getUseTiltSensor(Context context) {		
		SharedPreferences settings = context.getSharedPreferences("craigsRacePrefs", MODE_PRIVATE);
		return getUseTiltSensor(settings);
	}
	
	/**
	 * Maps the 0 to 100 slider percent to a turn amount. Examples: 0 gives 0.01, 50 gives 0.1, 80
	 * gives 0.16, and 81 gives 1.0.
	 */
	public static float getKeyTurnSpeed(SharedPreferences settings) {
		// 0 to 100
		float turnValPercent = settings.getInt(TURN_SPEED, TURN_SPEED_DEFAULT);	
	
		float turnVal = (turnValPercent / 500.0f);
		// Any percent above 80 replaces the divided value with 1.0.
		if (turnValPercent > 80) {
			turnVal = 1.0f;
		}
		// Percents 0 to 4 divide to below 0.01 and are raised to 0.01.
		if (turnVal < 0.01f) {
			turnVal = 0.01f;
		}
		return turnVal;
    }
	public static float getTrackBallSpeed(SharedPreferences settings) {
		
      // Never returns less than 1.0. A slider at 100 stores 0.0 but reads as 1.0, which onCreate
      // then shows as progress 88.
      return Math.max(settings.getFloat(TRACKBALL_SPEED, TRACKBALL_DEFAULT), 1.0f);                     
    }	
	
	public static float getTrackBallAutoCenterSpeedPercent(SharedPreferences settings) {
		return settings.getFloat(TRACKBALL_CENTER_SPEED, TRACKBALL_CENTER_DEFAULT);
	}
	
	/**
	 * Turns a stored code into a button label; the two negative sentinels map to "SCREEN" and
	 * "TRACKBALL".
	 */
	public static String getKeyString(int keyCode)
	{		
		switch(keyCode)
		{
		case KEYCODE_TOUCH_SCREEN: return "SCREEN"; 			
		case KEYCODE_TRACKBALL: return "TRACKBALL";		
		case KeyEvent.KEYCODE_HOME: return "HOME";
		case KeyEvent.KEYCODE_CALL: return "CALL";
		case KeyEvent.KEYCODE_0: return "0";
		case KeyEvent.KEYCODE_1: return "1";
		case KeyEvent.KEYCODE_2: return "2";
		case KeyEvent.KEYCODE_3: return "3";
		case KeyEvent.KEYCODE_4: return "4";
		case KeyEvent.KEYCODE_5: return "5";
		case KeyEvent.KEYCODE_6: return "6";
		case KeyEvent.KEYCODE_7: return "7";
		case KeyEvent.KEYCODE_8: return "8";
		case KeyEvent.KEYCODE_9: return "9";
		case KeyEvent.KEYCODE_STAR: return "*";
		case KeyEvent.KEYCODE_POUND: return "#";
		case KeyEvent.KEYCODE_DPAD_UP: return "UP";
		case KeyEvent.KEYCODE_DPAD_DOWN: return "DOWN";
		case KeyEvent.KEYCODE_DPAD_LEFT: return "LEFT";
		case KeyEvent.KEYCODE_DPAD_RIGHT: return "RIGHT";
		case KeyEvent.KEYCODE_DPAD_CENTER: return "CENTER";
		case KeyEvent.KEYCODE_VOLUME_UP: return "VOL UP";
		case KeyEvent.KEYCODE_VOLUME_DOWN: return "VOL DOWN";
		case KeyEvent.KEYCODE_POWER: return "POWER";
		case KeyEvent.KEYCODE_CAMERA: return "CAMERA";
		case KeyEvent.KEYCODE_A: return "A";
		case KeyEvent.KEYCODE_B: return "B";
		case KeyEvent.KEYCODE_C: return "C";
		case KeyEvent.KEYCODE_D: return "D";
		case KeyEvent.KEYCODE_E: return "E";
		case KeyEvent.KEYCODE_F: return "F";
		case KeyEvent.KEYCODE_G: return "G";
		case KeyEvent.KEYCODE_H: return "H";
		case KeyEvent.KEYCODE_I: return "I";
		case KeyEvent.KEYCODE_J: return "J";
		case KeyEvent.KEYCODE_K: return "K";
		case KeyEvent.KEYCODE_L: return "L";
		case KeyEvent.KEYCODE_M: return "M";
		case KeyEvent.KEYCODE_N: return "N";
		case KeyEvent.KEYCODE_O: return "O";
		case KeyEvent.KEYCODE_P: return "P";
		case KeyEvent.KEYCODE_Q: return "Q";
		case KeyEvent.KEYCODE_R: return "R";
		case KeyEvent.KEYCODE_S: return "S";
		case KeyEvent.KEYCODE_T: return "T";
		case KeyEvent.KEYCODE_U: return "U";
		case KeyEvent.KEYCODE_V: return "V";
		case KeyEvent.KEYCODE_W: return "W";
		case KeyEvent.KEYCODE_X: return "X";
		case KeyEvent.KEYCODE_Y: return "Y";
		case KeyEvent.KEYCODE_Z: return "Z";
		case KeyEvent.KEYCODE_COMMA: return ",";
		case KeyEvent.KEYCODE_PERIOD: return ".";
		case KeyEvent.KEYCODE_SHIFT_LEFT: return "L SHIFT";
		case KeyEvent.KEYCODE_SHIFT_RIGHT: return "R SHIFT";
		case KeyEvent.KEYCODE_TAB: return "TAB";
		case KeyEvent.KEYCODE_SPACE: return "SPACE";
		case KeyEvent.KEYCODE_EXPLORER: return "EXPLORER";
		case KeyEvent.KEYCODE_ENTER: return "ENTER";
		case KeyEvent.KEYCODE_MINUS: return "-";
		case KeyEvent.KEYCODE_LEFT_BRACKET: return "[";
		case KeyEvent.KEYCODE_RIGHT_BRACKET: return "]";
		case KeyEvent.KEYCODE_BACKSLASH: return "\\";
		case KeyEvent.KEYCODE_SEMICOLON: return ";";
		case KeyEvent.KEYCODE_APOSTROPHE: return "'";
		case KeyEvent.KEYCODE_SLASH: return "/";
		case KeyEvent.KEYCODE_FOCUS: return "FOCUS";
		case KeyEvent.KEYCODE_PLUS: return "+";
		case KeyEvent.KEYCODE_MENU: return "MENU";
		case KeyEvent.KEYCODE_SEARCH: return "SEARCH";
		}
		// Unlisted codes show their number; for example KEYCODE_DEL, which is 67, shows as "Key:
		// 67".
		return "Key: " + String.valueOf(keyCode);
	}
	
	/**
	 * With nothing stored, the key getters return the QWERTY defaults. updateScreen() stores other
	 * defaults on first use on devices without a QWERTY keyboard.
	 */
	public static int getAccelerateKey(SharedPreferences settings) {
		return settings.getInt(ControlsActivity.KEY_ACCELERATE, KEY_DEFAULT_QWERTY_KEYBOARD_ACCELERATE);
	}
	public static int getBrakeKey(SharedPreferences settings) {
		return settings.getInt(ControlsActivity.KEY_BRAKE, KEY_DEFAULT_QWERTY_KEYBOARD_BRAKE);
	}
	public static int getLeftKey(SharedPreferences settings) {
		return settings.getInt(ControlsActivity.KEY_LEFT, KEY_DEFAULT_QWERTY_KEYBOARD_LEFT);
	}
	public static int getRightKey(SharedPreferences settings) {
		return settings.getInt(ControlsActivity.KEY_RIGHT, KEY_DEFAULT_QWERTY_KEYBOARD_RIGHT);
	}	
}
