/*
 * Checks the controls screen under Robolectric: what the four control buttons show, how OK stores
 * the choices so that a freshly opened screen shows them again, and which screens its other
 * buttons start. Key bindings go through bind, which clicks a control button, builds the
 * ControlSetActivity from the intent that click started for a result, feeds it one input and hands
 * its result code back to the controls screen. All tests share the "craigsRacePrefs" preferences,
 * both to seed values before a screen opens and to read back what OK saved. One test runs from the
 * start screen through to a race that waits for a touch.
 */
package com.quadebex.craig;

import static com.quadebex.craig.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ControlsActivityTest {

	/**
	 * The same preference file the screens read, opened directly so the static getters such as
	 * getAccelerateKey can be checked against what OK wrote.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("craigsRacePrefs", 0);

	/**
	 * Button order for text(...): an expected string such as "1|4|8|9" lists the labels of
	 * accelerate, brake, left and right, joined by bars.
	 */
	private static final int[] KEYS = {R.id.buttonAccelerate, R.id.buttonBrake, R.id.buttonLeft, R.id.buttonRight};

	private static ControlsActivity open() {
		// setup() runs the screen through create, start and resume, so it has read the stored
		// bindings before any assertion.
		return Robolectric.buildActivity(ControlsActivity.class).setup().get();
	}

	/** Clicks a key button, gives the set screen it opens one input and hands its result back. */
	private static void bind(ControlsActivity controls, int button, Consumer<ControlSetActivity> input) {
		// The click starts the set screen for a result; its intent is then taken from the shadow's
		// queue of activities started for a result.
		controls.findViewById(button).performClick();
		Intent intent = shadowOf(controls).getNextStartedActivityForResult().intent;
		ControlSetActivity set = Robolectric.buildActivity(ControlSetActivity.class, intent).setup().get();
		input.accept(set);
		// The set screen must finish after this single input; if it ignored the input, this
		// assertion fails before any result is passed back.
		assertTrue(set.isFinishing());
		// Passing back the same intent lets Robolectric match it to the earlier request; only the
		// set screen's result code is sent, with no data intent.
		shadowOf(controls).receiveResult(intent, shadowOf(set).getResultCode(), null);
	}

	@Test
	public void firstStartShowsTheTouchKeysAndTheRaceWaitsForATouch() throws Exception {
		StartScreenActivity.shownAd = true;
		// Every media source reports a duration of 100 and no preparation delay, so the shadow
		// media player can prepare the game's sounds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// With the licence accepted and OpenGL off, the start screen is expected to open another
		// screen for a result at once, which the test builds as the controls screen.
		prefs.edit().putBoolean("eula.accepted", true).putBoolean(PreferencesActivity.USE_OPENGL, false).commit();
		StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
		Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
		ControlsActivity controls = Robolectric.buildActivity(ControlsActivity.class, intent).setup().get();
		// With no keyboard qualifier, all four controls show SCREEN, the touch binding.
		assertEquals("SCREEN|SCREEN|SCREEN|SCREEN", text(controls, KEYS));
		controls.findViewById(R.id.buttonOK).performClick();
		// Returning the controls result to the start screen lets its World Race button start the
		// race next.
		shadowOf(start).receiveResult(intent, shadowOf(controls).getResultCode(), null);

		start.findViewById(R.id.buttonWorldRace).performClick();
		Intent raceIntent = shadowOf(start).getNextStartedActivityForResult().intent;
		CraigsRaceActivity race = Robolectric.buildActivity(CraigsRaceLandscapeActivity.class, raceIntent).setup().get();
		CraigsRaceGameLoop loop = ScreenTestSupport.loadedRace(race);
		// One frame is stepped by hand so the loop publishes its waiting message.
		loop.step();
		assertEquals(race.getString(R.string.lblGameWaitingTouchScreenInput), ScreenTestSupport.raceMessage(race));
		// A single touch-down at (1, 1) on the draw view is enough to clear waitingForInput, since
		// every control is bound to the screen.
		ScreenTestSupport.drawLoop(race).getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(loop.waitingForInput);
		// Finished here because this class has no tear-down that would end the race.
		race.finish();
	}

	@Test
	@Config(qualifiers = "12key")
	public void aTwelveKeyPhoneShowsAndKeepsTheNumberKeys() {
		ControlsActivity controls = open();
		assertEquals("1|4|8|9", text(controls, KEYS));
		assertEquals(R.id.radioUseKeyControls, controls.<RadioGroup>findViewById(R.id.radioGroupControlType).getCheckedRadioButtonId());
		controls.findViewById(R.id.buttonOK).performClick();
		// A second open after OK still shows the same keys, and the stored accelerate key reads
		// back as KEYCODE_1.
		assertEquals("1|4|8|9", text(open(), KEYS));
		assertEquals(KeyEvent.KEYCODE_1, ControlsActivity.getAccelerateKey(prefs));
	}

	@Test
	public void okSavesTheControlsAndTheyAreShownAgain() {
		int[] boxes = {R.id.checkBoxAutoAccelerateBrake, R.id.checkBoxTiltForAccBrake, R.id.checkBoxTrackballAutoCenter, R.id.checkBoxLandscapeLayout};
		// Each array is paired by index with the one above it: the box at boxes[i] is set to
		// ticked[i], the bar at bars[i] to progress[i].
		boolean[] ticked = {true, true, false, false};
		int[] bars = {R.id.seekBarKeyTurnSpeed, R.id.seekBarTrackballSpeed, R.id.seekBarTrackballAutoCenterSpeed};
		int[] progress = {40, 50, 20};
		ControlsActivity controls = open();
		controls.<RadioGroup>findViewById(R.id.radioGroupControlType).check(R.id.radioUseKeyControls);
		for (int i = 0; i < boxes.length; i++) {
			controls.<CheckBox>findViewById(boxes[i]).setChecked(ticked[i]);
		}
		for (int i = 0; i < bars.length; i++) {
			controls.<SeekBar>findViewById(bars[i]).setProgress(progress[i]);
		}
		controls.findViewById(R.id.buttonOK).performClick();

		assertTrue(controls.isFinishing());
		// The tilt box was ticked, yet getUseTiltSensor reads false because key controls are
		// chosen in the radio group.
		assertFalse(ControlsActivity.getUseTiltSensor(prefs));

		// Reopening must show every value just set, which proves OK wrote all seven controls plus
		// the control type.
		controls = open();
		assertEquals(R.id.radioUseKeyControls, controls.<RadioGroup>findViewById(R.id.radioGroupControlType).getCheckedRadioButtonId());
		for (int i = 0; i < boxes.length; i++) {
			assertEquals(ticked[i], controls.<CheckBox>findViewById(boxes[i]).isChecked());
		}
		for (int i = 0; i < bars.length; i++) {
			assertEquals(progress[i], controls.<SeekBar>findViewById(bars[i]).getProgress());
		}
	}

	@Test
	public void bindingsFromTheSetScreenShowOnTheButtons() {
		ControlsActivity controls = open();
		// An ordinary key binds as its character, so the two brackets show as "[" and "]".
		bind(controls, R.id.buttonAccelerate, set -> set.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_LEFT_BRACKET)));
		bind(controls, R.id.buttonBrake, set -> set.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_RIGHT_BRACKET)));
		assertEquals("[|]", text(controls, R.id.buttonAccelerate, R.id.buttonBrake));

		// The trackball and the screen each take a whole pair.
		bind(controls, R.id.buttonLeft, set -> set.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0)));
		// A trackball move on the Left button changes both Left and Right to TRACKBALL.
		assertEquals("TRACKBALL", text(controls, R.id.buttonLeft));
		assertEquals("TRACKBALL", text(controls, R.id.buttonRight));
		// A touch on Brake likewise changes both Brake and Accelerate to SCREEN, replacing the
		// bracket bindings set above.
		bind(controls, R.id.buttonBrake, set -> set.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertEquals("SCREEN", text(controls, R.id.buttonBrake));
		assertEquals("SCREEN", text(controls, R.id.buttonAccelerate));

		bind(controls, R.id.buttonRight, set -> {
			// Back pressed down and released on the set screen still finishes it, but leaves the
			// Right binding as TRACKBALL, both on the button and in the preferences.
			set.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			set.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		});
		assertEquals("TRACKBALL", text(controls, R.id.buttonRight));
		assertEquals(ControlsActivity.KEYCODE_TRACKBALL, ControlsActivity.getRightKey(prefs));
	}

	@Test
	public void calibrateAndHelpOpenTheirScreens() {
		ControlsActivity controls = open();
		controls.findViewById(R.id.buttonCalibrate).performClick();
		Intent calibrate = shadowOf(controls).getNextStartedActivity();
		assertEquals(TiltCalibrateActivity.class.getName(), calibrate.getComponent().getClassName());
		// With automatic accelerate unticked, the calibrate screen is asked to calibrate forward
		// and back as well.
		assertTrue(calibrate.getBooleanExtra(TiltCalibrateActivity.CALIBRATE_ACC_BRAKE, false));
		// With automatic accelerate and brake there is nothing to calibrate forward and back.
		controls.<CheckBox>findViewById(R.id.checkBoxAutoAccelerateBrake).setChecked(true);
		controls.findViewById(R.id.buttonCalibrate).performClick();
		// The default of true means a missing extra would also fail this check, so the extra must
		// be present and false.
		assertFalse(shadowOf(controls).getNextStartedActivity().getBooleanExtra(TiltCalibrateActivity.CALIBRATE_ACC_BRAKE, true));

		controls.findViewById(R.id.buttonHelp).performClick();
		Intent help = shadowOf(controls).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// The help screen is given the layout it shows through the "xmlScreen" extra.
		assertEquals(R.layout.controls_help_dialog, help.getIntExtra("xmlScreen", 0));
	}
}
