/*
 * Tests the start screen under Robolectric, with the game server never contacted. setUp writes the
 * shared preferences and cached opponent replays the screen reads. start() builds the activity and
 * waits until its opponent rows have left "Loading ...". The tests check three things: the
 * first-run order (controls screen, then a one-time licence dialog), the refresh after a child
 * screen returns, and the screen each button opens.
 */
package com.quadebex.craig;

import static com.quadebex.craig.ScreenTestSupport.idleUntil;
import static com.quadebex.craig.ScreenTestSupport.replay;
import static com.quadebex.craig.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StartScreenActivityTest {

	/**
	 * Read in this order by text(start, LABELS), so each expected string lists race name, race
	 * type, car name, our points and our position, in that order.
	 */
	private static final int[] LABELS = {R.id.textViewRaceName, R.id.textViewRaceType, R.id.textViewCarName, R.id.ourPoints, R.id.ourPos};
	/**
	 * Three opponent rows of position, name and points; they are compared as one string in this
	 * order.
	 */
	private static final int[] ROWS = {R.id.player1Pos, R.id.player1Name, R.id.player1Points, R.id.player2Pos,
			R.id.player2Name, R.id.player2Points, R.id.player3Pos, R.id.player3Name, R.id.player3Points};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Preference file "craigsRacePrefs" in mode 0, the store the tests write to before a screen
	 * opens.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("craigsRacePrefs", 0);

	@Before
	public void setUp() {
		// The version check has run, the one-off wipe of cached opponents is done and the first
		// race's opponents (keys and tilt) are on the phone, so the game server is never asked.
		StartScreenActivity.shownAd = true;
		ScoreMgr.requestOpponentRefresh(app);
		// Each race gets three opponents. replay("Ann", 1, 0, 400) is expected to show as row
		// "1|Ann|400", so its second argument is the shown position and its last is the points.
		for (int race = 0; race <= 1; race++) {
			ReplayMgr.saveLoadedReplaysOnPhone(race, app, new ReplayDataOpponents(
					replay("Ann", 1, 0, 400), replay("Bob", 2, 1, 300), replay("Cy", 3, 4, 200)));
		}
	}

	private static void waitForRows(StartScreenActivity start) {
		// Rows fill after the activity is set up, so the test idles for up to 5000 until the first
		// name changes.
		idleUntil(5000, () -> !text(start, R.id.player1Name).equals("Loading ..."));
	}

	private StartScreenActivity start() {
		// setup() takes the activity through create, start and resume before anything is read.
		StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
		waitForRows(start);
		return start;
	}

	private void returningPlayer() throws IOException {
		// With both flags stored, start() opens neither the controls screen nor the licence. The
		// "Me" replay is stored for race 0 and later shows as 60 points.
		prefs.edit().putBoolean(ControlsActivity.CONTROLS_SET, true).putBoolean("eula.accepted", true).commit();
		ReplayMgr.saveOurReplayDataToPhoneMemory(0, app, replay("Me", 0, 0, 10, 20, 30));
	}

	private static int carPicture(StartScreenActivity start) {
		// Compares the car picture by the drawable resource it was created from, not by pixels.
		return shadowOf(start.<ImageView>findViewById(R.id.ourCarPic).getDrawable()).getCreatedFromResId();
	}

	private static Intent clickStarts(StartScreenActivity start, int button, Class<?> screen) {
		start.findViewById(button).performClick();
		// Takes the next queued start from Robolectric, so consecutive clicks are checked in
		// order.
		Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void firstStartSetsTheControlsThenAsksForTheLicenceOnce() {
		StartScreenActivity start = start();
		// Without CONTROLS_SET the controls screen is opened first, and the licence waits until it
		// returns.
		Intent controls = shadowOf(start).getNextStartedActivityForResult().intent;
		assertEquals(ControlsActivity.class.getName(), controls.getComponent().getClassName());
		assertNull(ShadowDialog.getLatestDialog());

		ControlsActivity controlsScreen = Robolectric.buildActivity(ControlsActivity.class, controls).setup().get();
		controlsScreen.findViewById(R.id.buttonOK).performClick();
		// Passing the controls screen's result back is what makes the start screen show the
		// licence dialog.
		shadowOf(start).receiveResult(controls, shadowOf(controlsScreen).getResultCode(), null);

		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button click posted, so the preference is written before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("eula.accepted", false));

		StartScreenActivity next = start();
		assertNull(shadowOf(next).getNextStartedActivityForResult());
		// The latest dialog is still the first licence, which shows that the second start opened
		// no new one.
		assertSame(eula, ShadowDialog.getLatestDialog());
	}

	@Test
	public void refusingTheLicenceClosesTheStartScreen() {
		// Controls are set but the licence is not accepted, so the dialog appears straight away.
		prefs.edit().putBoolean(ControlsActivity.CONTROLS_SET, true).commit();
		StartScreenActivity start = start();
		assertNull(shadowOf(start).getNextStartedActivityForResult());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.isFinishing());
		assertFalse(prefs.getBoolean("eula.accepted", false));
	}

	@Test
	public void rowsFollowTheChosenRaceAndReloadWhenAChildReturns1() throws IOException {
		returningPlayer();
		StartScreenActivity start = start();
		// Race 0 on the default track with keys and the sports car, using our stored replay and
		// the seeded opponents.
		assertEquals("USA, AUS, SWD|KEYS RACE|Sports Car|60|4", text(start, LABELS));
		assertEquals(R.drawable.car_yellow, carPicture(start));
		assertEquals(View.VISIBLE, start.findViewById(R.id.linearLayoutCarSelect).getVisibility());
		assertEquals("1|Ann|400|2|Bob|300|3|Cy|200", text(start, ROWS));

		// What the track, controls and car screens save while the track screen is open.
		prefs.edit().putInt(TrackSelectActivity.TRACK_NUM, TrackSelectActivity.TRACK_PRO_CHALLENGE)
				.putBoolean(ControlsActivity.USE_TILT_SENSOR, true)
				.putInt(CarSelectActivity.CAR_NUM, CarSelectActivity.CAR_TYPE_MOTORCYCLE).commit();
		// Race 15 is the tilt pro challenge. Its null middle slot is expected to show as
		// "-|Network Error|-".
		ReplayMgr.saveLoadedReplaysOnPhone(15, app, new ReplayDataOpponents(replay("Dee", 4, 0, 500), null, replay("Eve", 6, 0, 90)));
		Intent trackSelect = clickStarts(start, R.id.buttonSwitchRace, TrackSelectActivity.class);
		// RETURN_CODE_REQUEST_REFRESH makes the start screen reread the labels and reload the
		// rows, so the test waits for them again.
		shadowOf(start).receiveResult(trackSelect, StartScreenActivity.RETURN_CODE_REQUEST_REFRESH, null);
		waitForRows(start);

		// No replay of ours is stored for race 15, so points read 0 and the position is empty.
		assertEquals("PRO CHALLENGE|TILT RACE|Motorcycle|0|", text(start, LABELS));
		assertEquals(R.drawable.bike_yellow, carPicture(start));
		assertEquals(View.INVISIBLE, start.findViewById(R.id.linearLayoutCarSelect).getVisibility());
		assertEquals("4|Dee|500|-|Network Error|-|6|Eve|90", text(start, ROWS));
	}

	@Test
	public void buttonsStartTheirScreensAndTheSoundBoxIsSaved() throws IOException {
		returningPlayer();
		prefs.edit().putBoolean("useLandscapeMode", false).commit();
		StartScreenActivity start = start();

		// The race button opens the track picker at level 0, the group list.
		assertEquals(0, clickStarts(start, R.id.buttonSwitchRace, TrackSelectActivity.class).getIntExtra(TrackSelectActivity.DISPLAY_LEVEL, -1));
		clickStarts(start, R.id.buttonSwitchCar, CarSelectActivity.class);
		clickStarts(start, R.id.buttonSettings, PreferencesActivity.class);
		clickStarts(start, R.id.buttonControls, ControlsActivity.class);
		Intent scores = clickStarts(start, R.id.buttonHighScores, HighScoresActivity.class);
		assertEquals(HighScoresActivity.VIEW_PLAYER_SCORE, scores.getIntExtra(HighScoresActivity.PAGE_KEY, 0));
		// The high score screen gets the same 60 points the label shows.
		assertEquals(60, scores.getIntExtra(HighScoresActivity.OUR_SCORE_KEY, 0));

		// A keys race follows the stored layout; a tilt race is always landscape.
		clickStarts(start, R.id.buttonWorldRace, CraigsRacePortraitActivity.class);
		prefs.edit().putBoolean("useLandscapeMode", true).commit();
		clickStarts(start, R.id.buttonWorldRace, CraigsRaceLandscapeActivity.class);
		prefs.edit().putBoolean("useLandscapeMode", false).putBoolean(ControlsActivity.USE_TILT_SENSOR, true).commit();
		clickStarts(start, R.id.buttonWorldRace, CraigsRaceLandscapeActivity.class);

		CheckBox sound = start.findViewById(R.id.checkBoxSound);
		// USE_SOUND was never stored, so the box starts unchecked, and one click stores true.
		assertFalse(sound.isChecked());
		sound.performClick();
		assertTrue(prefs.getBoolean(PreferencesActivity.USE_SOUND, false));
	}
}
