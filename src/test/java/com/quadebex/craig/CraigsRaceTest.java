/*
 * Drives the race frame by frame under Robolectric. startRace builds the portrait activity and
 * takes the game loop from ScreenTestSupport.loadedRace; each test then sets input on the loop
 * through keys, touch, trackball or sensor values, calls step and checks the loop's fields, the
 * draw loop, or the menu screen the race starts for a result. goAtGreen brings the car up to the
 * start, and driveLap steers it toward each checkpoint in turn. Tests share the preference file,
 * where OpenGL is switched off before each one, and the replays ReplayMgr keeps on the phone;
 * tearDown finishes any race still open. The last test checks a SkidMark on its own.
 */
package com.quadebex.craig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quadebex.craig.common.ReplayData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/**
 * The race, as the start screen starts it in portrait with the canvas renderer. The loop's thread
 * loads the race and is then stopped, so that each test steps the frames itself.
 */
@RunWith(RobolectricTestRunner.class)
public class CraigsRaceTest {

	/**
	 * Default keyboard bindings, used because no key preference is stored unless a test writes
	 * one.
	 */
	private static final int KEY_ACCELERATE = ControlsActivity.KEY_DEFAULT_QWERTY_KEYBOARD_ACCELERATE;
	private static final int KEY_LEFT = ControlsActivity.KEY_DEFAULT_QWERTY_KEYBOARD_LEFT;
	private static final int KEY_RIGHT = ControlsActivity.KEY_DEFAULT_QWERTY_KEYBOARD_RIGHT;

	/**
	 * Kept so that the wake-lock test can pause and resume the activity.
	 */
	private ActivityController<CraigsRacePortraitActivity> controller;
	private CraigsRaceActivity activity;
	private CraigsRaceGameLoop loop;

	@Before
	public void setUp() {
		// Every media source reports a duration of 100 and no preparation delay, so the race's
		// sounds can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// With OpenGL off, the race uses the canvas draw loop.
		prefs().edit().putBoolean(PreferencesActivity.USE_OPENGL, false).commit();
	}

	@After
	public void tearDown() {
		// Finishing asks the race's loops to stop, so that no running race carries over into the
		// next test.
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("craigsRacePrefs", Context.MODE_PRIVATE);
	}

	private void startRace() throws Exception {
		controller = Robolectric.buildActivity(CraigsRacePortraitActivity.class).setup();
		activity = controller.get();
		// Returns only once the track is loaded, so the tests can read loop.track straight away.
		loop = ScreenTestSupport.loadedRace(activity);
	}

	private void steps(int count) {
		for (int i = 0; i < count; i++) {
			// While the race waits for input, stepping does not advance frame: after ten steps the
			// first test still sees frame 1.
			loop.step();
		}
	}

	/** Presses accelerate and steps through the lights; the car is held until the next frame's green. */
	private void goAtGreen() {
		loop.updateKey(KEY_ACCELERATE, true);
		// Stops one frame before the last orange light ends, so the car must still be on the start
		// line even with accelerate held.
		steps(CraigsRaceDrawLoopBase.START_LIGHTS_ORANGE3_FINISH_FRAME - 1);
		assertEquals(loop.track.startY, loop.carY, 0.001f);
	}

	/** Steers with the keys towards each checkpoint in turn, then the finish line, until the track ends. */
	private void driveLap() {
		// The cap of 5000 frames keeps a car that never reaches the finish from hanging the test.
		for (int i = 0; i < 5000 && !loop.isRaceOver(); i++) {
			// The next checkpoint not yet passed is the target, and the finish line once every
			// checkpoint is passed.
			Checkpoint target = (loop.nextCheckpoint < loop.track.checkpoints.length)
			        ? loop.track.checkpoints[loop.nextCheckpoint] : loop.track.finishLine;
			// Called only for its side effect of filling closestX and closestY with the nearest
			// point to the car; the result is ignored.
			target.isOnCheckpoint(loop.carX, loop.carY);
			// Measures the heading from screen-up, clockwise, since y grows downward: a target
			// straight above gives 0, and one level with the car on the right gives atan2(1, 0) =
			// π/2.
			double wanted = Math.atan2(target.closestX - loop.carX, loop.carY - target.closestY);
			// Wraps the difference into [-π, π]: wanted 3.0 and carDir -3.0 give 6.0 - 2π ≈ -0.28,
			// a small left turn rather than nearly a full circle to the right.
			double turn = Math.IEEEremainder(wanted - loop.carDir, 2 * Math.PI);
			// A dead band of 0.05 radians releases both keys when the car is nearly on course.
			loop.updateKey(KEY_LEFT, turn < -0.05);
			loop.updateKey(KEY_RIGHT, turn > 0.05);
			loop.step();
		}
	}

	private Intent menuIntent() {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(MenuActivity.class.getName(), started.intent.getComponent().getClassName());
		// The request code proves that the race itself opened the menu.
		assertEquals(CraigsRaceActivity.MENU_ACTIVITY, started.requestCode);
		return started.intent;
	}

	@Test
	public void raceStartsOnInputAndTheCarMovesAndRecords() throws Exception {
		startRace();
		steps(10);
		// Ten steps while waiting leave frame at 1 and the car on the start line.
		assertEquals(1, loop.frame);
		assertEquals(loop.track.startY, loop.carY, 0.001f);
		assertEquals("Press Q to start", publishedMessage());

		goAtGreen();
		float startY = loop.carY;
		// The frame count has not moved through the lights, and 30 steps then take it from 1 to
		// 31.
		assertEquals(1, loop.frame);
		steps(30);
		assertEquals(31, loop.frame);
		assertTrue("the car drives up the first straight", loop.carY < startY - 10);
		assertNull(publishedMessage());
		// Holding the accelerate key gives the full control speed of 1.
		assertEquals(1f, loop.controlSpeedPercent, 0f);
		int[][] replay = loop.replay;
		// The replay stores each frame's position as an int of ten times the coordinate, indexed
		// by frame: carY 123.45 is stored as 1234.
		assertEquals((int) (loop.carY * 10), replay[31][CraigsRaceDrawLoopBase.REPLAY_DATA_Y]);
	}

	private String publishedMessage() {
		return ScreenTestSupport.raceMessage(activity);
	}

	private CraigsRaceDrawLoopBase drawLoop() {
		return ScreenTestSupport.drawLoop(activity);
	}

	@Test
	public void finishingATrackScoresItSavesOurReplayAndOpensTheMenu() throws Exception {
		startRace();
		goAtGreen();
		driveLap();

		assertTrue(loop.isRaceOver());
		Intent menu = menuIntent();
		int[] scores = menu.getIntArrayExtra(MenuActivity.SCORES_POINTS);
		// One score per track of the race; index 0 is this first track.
		assertEquals(3, scores.length);
		// The score is the frames left on the clock: for example, with maxTimeAllowed 2000 and a
		// finish at frame 1500 it is 500.
		int score = loop.track.maxTimeAllowed - loop.frame;
		assertTrue(score > 0);
		assertEquals(score, scores[0]);
		assertEquals(score, menu.getIntExtra(MenuActivity.SCORES_POINTS_GAINED_KEY, 0));
		assertEquals(0, menu.getIntExtra(MenuActivity.SCORES_RACE_NUM, -1));
		assertEquals("USA", menu.getStringExtra(MenuActivity.SCORES_TRACK_NAME));
		// The draw loop is paused while the menu is shown.
		assertTrue(drawLoop().pauseGame);

		ReplayData saved = ReplayMgr.loadOurReplayDataFromPhoneMemory(0, activity);
		assertEquals(score, saved.getScores()[0]);
		int[][] points = saved.getReplayDataPoints().getReplayData()[0];
		// One point per frame from 0 to the finishing frame, hence frame + 1 entries.
		assertEquals(loop.frame + 1, points.length);
		assertEquals((int) (loop.carX * 10), points[loop.frame][CraigsRaceDrawLoopBase.REPLAY_DATA_X]);
		// A new stored score sets the result that asks the start screen for a player name and a
		// save.
		assertEquals(StartScreenActivity.RETURN_CODE_REQUEST_PLAYER_NAME_AND_SAVE, shadowOf(activity).getResultCode());
	}
	@Test
	public void timeUpEndsTheTrackWithNoScore() throws Exception {
		startRace();
		goAtGreen();
		// Releasing accelerate keeps the car from reaching the finish, so only the clock can end
		// the track.
		loop.updateKey(KEY_ACCELERATE, false);
		steps(loop.track.maxTimeAllowed);

		assertTrue(loop.isRaceOver());
		// After maxTimeAllowed steps the frame stops exactly at the limit.
		assertEquals(loop.track.maxTimeAllowed, loop.frame);
		Intent menu = menuIntent();
		assertEquals(0, menu.getIntArrayExtra(MenuActivity.SCORES_POINTS)[0]);
		assertEquals(0, menu.getIntExtra(MenuActivity.SCORES_POINTS_GAINED_KEY, -1));
		// A track ended by time saves no replay and leaves the result cancelled.
		assertNull(ReplayMgr.loadOurReplayDataFromPhoneMemory(0, activity));
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void retryRunsTheTrackAgainAndNextGoesOnUntilTheRaceEnds() throws Exception {
		startRace();
		goAtGreen();
		steps(20);
		// The Menu key is taken by the race and opens the menu screen checked below.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		// Retry keeps track 0 but goes back to frame 1, waiting for input again, with the draw
		// loop marked as a retry and not paused.
		shadowOf(activity).receiveResult(menuIntent(), MenuActivity.RESULT_CODE_RETRY, null);
		assertEquals(0, loop.trackNum);
		assertEquals(1, loop.frame);
		assertTrue(loop.waitingForInput);
		assertTrue(drawLoop().doingRetry);
		assertFalse(drawLoop().pauseGame);

		// The names expected for tracks 1 and 2 in turn.
		String[] names = { "Australia", "Sweden" };
		for (int i = 0; i < names.length; i++) {
			loop.showMenuDialog();
			shadowOf(activity).receiveResult(menuIntent(), MenuActivity.RESULT_CODE_NEXT, null);
			assertEquals(i + 1, loop.trackNum);
			assertEquals(names[i], drawLoop().trackName);
			assertFalse(drawLoop().doingRetry);
		}
		// The last of the three tracks draws the snow background.
		assertEquals(CraigsRaceDrawLoopBase.TRACK_BACKGROUND_SNOW, drawLoop().trackBackground);

		loop.showMenuDialog();
		// Next after the third track finishes the activity, matching the three scores in the menu
		// extras.
		shadowOf(activity).receiveResult(menuIntent(), MenuActivity.RESULT_CODE_NEXT, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aScoreBelowOurStoredOneKeepsItAndShowsItAsTheGhost() throws Exception {
		// Our stored track-0 replay has two points; the other two tracks have none.
		int[][][] points = { { { 0, 0, 0 }, { 10, 10, 0 } }, {}, {} };
		// The stored score on track 0 is 1790, with car type 2.
		ReplayMgr.saveOurReplayDataToPhoneMemory(0, RuntimeEnvironment.getApplication(), new ReplayData(2, 1L, "Me", 0,
		        new int[] { 1790, 0, 0 }, new int[] { 2, 0, 0 }, new com.quadebex.craig.common.ReplayDataPoints(points, new int[3])));
		startRace();
		// The stored replay becomes the ghost: its two points and its car type reach the draw
		// loop.
		assertEquals(2, drawLoop().replayDataPlayerTarget.length);
		assertEquals(2, drawLoop().replayDataPlayerCarTypes[0]);
		goAtGreen();
		driveLap();

		assertTrue(loop.isRaceOver());
		// The lap scores below 1790, so no points are gained, the stored score stays, and the
		// result is cancelled.
		assertEquals(0, menuIntent().getIntExtra(MenuActivity.SCORES_POINTS_GAINED_KEY, -1));
		assertEquals(1790, ReplayMgr.loadOurReplayDataFromPhoneMemory(0, activity).getScores()[0]);
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void checkpointsCountOnlyInOrderAndTheFinishNeedsThemAll() throws Exception {
		startRace();
		goAtGreen();
		steps(30);
		// Thirty frames from the start would have crossed a finish line placed at the start, yet
		// the race must not be over.
		assertFalse("the finish line was crossed at the start", loop.isRaceOver());

		Checkpoint later = loop.track.checkpoints[2];
		later.isOnCheckpoint(loop.carX, loop.carY);
		// Moving the car onto checkpoint 2, skipping 0 and 1, leaves nextCheckpoint at 0.
		loop.carX = later.closestX;
		loop.carY = later.closestY;
		loop.step();
		assertEquals(0, loop.nextCheckpoint);

		loop.track.finishLine.isOnCheckpoint(loop.carX, loop.carY);
		// Reaching the finish line with checkpoints still missing does not end the race.
		loop.carX = loop.track.finishLine.closestX;
		loop.carY = loop.track.finishLine.closestY;
		loop.step();
		assertFalse(loop.isRaceOver());
	}

	@Test
	public void offTheTrackAndTreesSlowTheCar() throws Exception {
		startRace();
		goAtGreen();
		steps(100);
		// After 100 frames of acceleration the car is on track type 1 at a speed above 7.
		assertEquals(1, loop.onTrackType);
		float trackSpeed = loop.speed;
		assertTrue(trackSpeed > 7);

		// Moved to (20, 20), the car is on type 0, and 20 frames there cut its speed to under
		// half.
		loop.carX = 20;
		loop.carY = 20;
		steps(20);
		assertEquals(0, loop.onTrackType);
		assertTrue(loop.speed < trackSpeed / 2);

		// Each scenery row holds the type at [0] and the position at [1] and [2].
		float[] tree = loop.track.scenery[0];
		loop.carX = tree[1];
		// Placed 20 below the tree with heading 0, which driveLap's angle treats as up, and speed
		// 8, one step drives it into the tree.
		loop.carY = tree[2] + 20;
		loop.carDir = loop.motionDir = 0;
		loop.speed = 8;
		loop.step();
		// The tree is changed to its fallen type, the car drops below speed 3, and a vibration of
		// length 100 is requested.
		assertEquals(CraigsRaceDrawLoopBase.SCENERY_TREE_GREEN_FALLEN, (int) tree[0]);
		assertTrue(loop.speed < 3);
		assertEquals(100, drawLoop().sceneDataTransfer.sceneData.vibrateLength);
	}

	@Test
	public void onlyBoundKeysAreTakenByTheRace() throws Exception {
		startRace();
		// An unbound key is not taken by the loop.
		assertFalse(loop.updateKey(KeyEvent.KEYCODE_Z, true));
		// The activity takes the bound right key, yet turning alone does not start the race.
		assertTrue(activity.onKeyDown(KEY_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KEY_RIGHT)));
		assertTrue(loop.waitingForInput);
	}

	/**
	 * Binding all four controls to one input lets a single device steer and drive the car.
	 */
	private void bindControls(int code) {
		prefs().edit().putInt(ControlsActivity.KEY_ACCELERATE, code).putInt(ControlsActivity.KEY_BRAKE, code)
		        .putInt(ControlsActivity.KEY_LEFT, code).putInt(ControlsActivity.KEY_RIGHT, code).commit();
	}

	@Test
	public void touchTurnsTheWheelAndAccelerates() throws Exception {
		bindControls(ControlsActivity.KEYCODE_TOUCH_SCREEN);
		startRace();
		assertEquals(activity.getString(R.string.lblGameWaitingTouchScreenInput), publishedMessage());
		android.view.View view = drawLoop().getView();
		long now = SystemClock.uptimeMillis();
		// A touch-down at three quarters of the width and a quarter of the height of the draw
		// view.
		loop.handleTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() * 0.75f, view.getHeight() * 0.25f, 0));
		loop.step();
		// Both percentages come out at 0.5, the same as the touch's distance from the centre over
		// half the view: (0.75 - 0.5) / 0.5 across and (0.5 - 0.25) / 0.5 up.
		assertEquals(0.5f, loop.controlTurnPercent, 0.01f);
		assertEquals(0.5f, loop.controlSpeedPercent, 0.01f);
	}

	@Test
	public void trackballTurnsTheWheel() throws Exception {
		bindControls(ControlsActivity.KEYCODE_TRACKBALL);
		startRace();
		long now = SystemClock.uptimeMillis();
		// A trackball move of 0.5 right and 0.5 up must give both turning and speed above 0.3
		// after one frame.
		loop.handleTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0.5f, -0.5f, 0));
		loop.step();
		assertTrue(loop.controlTurnPercent > 0.3f);
		assertTrue(loop.controlSpeedPercent > 0.3f);
	}

	@Test
	public void tiltTurnsTheWheel() throws Exception {
		prefs().edit().putBoolean(ControlsActivity.USE_TILT_SENSOR, true).commit();
		startRace();
		// With the tilt sensor on, the turn keys are not taken.
		assertFalse(loop.updateKey(KEY_LEFT, true));
		loop.updateKey(KEY_ACCELERATE, true);
		float[] values = new float[6];
		// An orientation reading of -10 on the raw Y axis gives a turn of 0.5.
		values[SensorManager.RAW_DATA_Y] = -10;
		loop.onSensorChanged(SensorManager.SENSOR_ORIENTATION, values);
		loop.step();
		assertEquals(0.5f, loop.controlTurnPercent, 0.01f);
	}

	@Test
	public void theScreenStaysBrightOnlyWhileTheRaceIsShown() throws Exception {
		startRace();
		PowerManager.WakeLock bright = ShadowPowerManager.getLatestWakeLock();
		// The wake lock is held only while the race is resumed: pause releases it, resume takes it
		// again, and finish releases it.
		assertTrue(bright.isHeld());
		controller.pause();
		assertFalse(bright.isHeld());
		controller.resume();
		assertTrue(bright.isHeld());
		activity.finish();
		assertFalse(bright.isHeld());
	}

	@Test
	public void finishGivesUpOnLoopsThatDoNotStop() throws Exception {
		startRace();
		int[] polls = new int[2];
		// A draw loop whose isRunning stays true for 19 polls and whose stop does nothing;
		// polls[1] counts its polls and polls[0] the game loop's.
		CraigsRaceDrawLoopOpenGL stuckDraw = new CraigsRaceDrawLoopOpenGL(activity) {
			@Override
			public boolean isRunning() {
				return ++polls[1] < 20;
			}

			@Override
			public void stop() {
			}
		};
		CraigsRaceGameLoop stuckGame = new CraigsRaceGameLoop(activity, stuckDraw) {
			@Override
			public boolean isRunning() {
				return ++polls[0] < 20;
			}
		};
		// The stuck loops replace the real ones so that finish has to deal with them.
		setField("threadDraw", stuckDraw);
		setField("threadGame", stuckGame);

		activity.finish();
		// Five waits, five calls to stop(), then the eleventh pass gives up.
		assertEquals(11, polls[0]);
		// The draw loop is polled as often as the game loop.
		assertEquals(11, polls[1]);
	}

	private void setField(String name, Object value) throws ReflectiveOperationException {
		// Reflection is needed because the loop fields are declared on CraigsRaceActivity and are
		// not reachable from the test.
		Field field = CraigsRaceActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(activity, value);
	}

	@Test
	public void aSkidPointJoinedToTheLastOneLeavesTheTrailStartInPlace() {
		SkidMark skid = new SkidMark(true);
		skid.addPoint(100, 100);
		skid.addPoint(100, 120);
		skid.addPoint(101, 122);
		// numPoints stays 2 after three calls, so the third point extended the second instead of
		// being added.
		assertEquals(2, skid.numPoints);
		// The first point's vertices lie either side of it, across the direction of travel.
		assertEquals(100 + 2, skid.skidMarkVerts.get(0), 0.01f);
		// The vertices are stored three floats apiece, so index 3 starts the second vertex; travel
		// runs along y, so the two vertices lie 2 apart on x at y 100.
		assertEquals(100, skid.skidMarkVerts.get(1), 0.01f);
		assertEquals(100 - 2, skid.skidMarkVerts.get(3), 0.01f);
		assertEquals(100, skid.skidMarkVerts.get(4), 0.01f);
	}
}
