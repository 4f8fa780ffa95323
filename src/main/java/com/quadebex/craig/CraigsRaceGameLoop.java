package com.quadebex.craig;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.quadebex.craig.common.ReplayData;
import com.quadebex.craig.common.ReplayDataPoints;

import java.io.IOException;
import java.util.Arrays;

/**
 * The race itself. Its own thread loads the race, then runs step() 30 times a second: the controls
 * move the car over the track, the frame is recorded for the replay and published to the draw loop
 * through its SceneDataTransfer.
 */
public class CraigsRaceGameLoop implements Runnable, SensorListener {

	private static final int FRAME_MILLIS = 1000 / Track.FRAMES_PER_SECOND;

	/** Per car type, in CarSelectActivity's order: sports car, scooter, SUV, motorcycle, race car. */
	private static final float[] MAX_SPEED = { 8f, 5f, 7f, 9f, 10f };
	private static final float[] ACCELERATION = { 0.15f, 0.12f, 0.12f, 0.2f, 0.2f };
	private static final float[] BRAKING = { 0.3f, 0.25f, 0.3f, 0.3f, 0.35f };
	private static final float[] TURN_RATE = { 0.06f, 0.08f, 0.05f, 0.07f, 0.055f };
	private static final float[] GRIP = { 0.25f, 0.3f, 0.3f, 0.2f, 0.35f };

	/** Per surface (off the track, asphalt, dirt, snow): the share of top speed and of grip. */
	private static final float[] SURFACE_SPEED = { 0.4f, 1f, 0.85f, 0.75f };
	private static final float[] SURFACE_GRIP = { 0.5f, 1f, 0.6f, 0.4f };

	private static final int CAR_RADIUS = 8;
	private static final int TREE_RADIUS = 10;
	/** The car slides, leaving skid marks, once its heading is this far (radians) off its motion. */
	private static final float SLIDE_ANGLE = 0.1f;
	/** The trackball movement that turns the wheel fully at the default trackball speed. */
	private static final float TRACKBALL_SCALE = 6f;

	private final CraigsRaceActivity parent;
	private final CraigsRaceDrawLoopBase draw;
	private final boolean useOpenGL;
	private final SharedPreferences settings;
	private volatile boolean running;
	private volatile boolean stopRequested;
	private Thread thread;

	private int raceNum;
	private int numTracks;
	int trackNum;
	private ReplayData ourReplay;
	private ReplayDataOpponents opponents;
	Track track;
	volatile boolean trackReady;
	private int carType;
	private String waitingMessage;

	float carX, carY, carDir, motionDir, speed;
	int frame;
	int startLightFrames;
	boolean waitingForInput;
	private volatile boolean raceOver;
	int nextCheckpoint;
	int onTrackType;
	private int vibrateLength;
	private float slip;
	private boolean sliding;
	int[][] replay;
	private int pointsGained;
	private int positionGain;

	private final int keyAccelerate, keyBrake, keyLeft, keyRight;
	private final boolean useTilt, useKeysWithTilt, useAutoAccelerate, tiltWithoutKeys;
	private final float keyTurnSpeed, trackBallSpeed, trackBallAutoCenterPercent;
	private final boolean useTrackballAutoCenter;
	private final float tiltLeft, tiltRight, tiltAccelerate, tiltCoast, tiltBrake;
	private final float soundVolume;
	private volatile boolean accelerateDown, brakeDown, leftDown, rightDown;
	private float keyTurn;
	private volatile float touchTurn, touchSpeed, trackballTurn, trackballSpeed, tiltTurn, tiltSpeed;
	float controlTurnPercent, controlSpeedPercent;
	private SensorManager sensorManager;

	private final SkidMarkCollection skidMarksFrontLeft, skidMarksFrontRight, skidMarksRearLeft, skidMarksRearRight;
	private final Matrix inverse = new Matrix();
	private final float[] point = new float[2];

	public CraigsRaceGameLoop(CraigsRaceActivity parent, CraigsRaceDrawLoopBase draw) {
		this.parent = parent;
		this.draw = draw;
		useOpenGL = draw instanceof CraigsRaceDrawLoopOpenGL;
		settings = parent.getSharedPreferences("craigsRacePrefs", Context.MODE_PRIVATE);

		keyAccelerate = ControlsActivity.getAccelerateKey(settings);
		keyBrake = ControlsActivity.getBrakeKey(settings);
		keyLeft = ControlsActivity.getLeftKey(settings);
		keyRight = ControlsActivity.getRightKey(settings);
		keyTurnSpeed = ControlsActivity.getKeyTurnSpeed(settings);
		trackBallSpeed = ControlsActivity.getTrackBallSpeed(settings);
		useTrackballAutoCenter = ControlsActivity.getUseTrackballAutoCenter(settings);
		trackBallAutoCenterPercent = ControlsActivity.getTrackBallAutoCenterSpeedPercent(settings);
		useTilt = ControlsActivity.getUseTiltSensor(settings);
		useKeysWithTilt = ControlsActivity.getUseKeysWithTiltSensor(settings);
		useAutoAccelerate = ControlsActivity.getUseAutoAccelerateBrake(settings);
		// In tilt mode without keys the race is started by touching the screen.
		tiltWithoutKeys = useTilt && (useAutoAccelerate || !useKeysWithTilt);
		tiltLeft = TiltCalibrateActivity.getTiltLeftMax(settings);
		tiltRight = TiltCalibrateActivity.getTiltRightMax(settings);
		tiltAccelerate = TiltCalibrateActivity.getTiltAccelerateMax(settings);
		tiltCoast = TiltCalibrateActivity.getTiltCoast(settings);
		tiltBrake = TiltCalibrateActivity.getTiltBrakeMax(settings);
		soundVolume = PreferencesActivity.getSoundVolume(settings) / 100f;

		// Front wheels cycle through 2 skid marks, rear wheels through 4, as SceneData's copies do.
		skidMarksFrontLeft = new SkidMarkCollection(useOpenGL, 2);
		skidMarksFrontRight = new SkidMarkCollection(useOpenGL, 2);
		skidMarksRearLeft = new SkidMarkCollection(useOpenGL, 4);
		skidMarksRearRight = new SkidMarkCollection(useOpenGL, 4);

		if (useTilt) {
			try {
				sensorManager = (SensorManager) parent.getSystemService(Context.SENSOR_SERVICE);
				sensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_GAME);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public boolean isRunning() {
		return running;
	}

	public void stop() {
		stopRequested = true;
		thread.interrupt();
	}

	public boolean isRaceOver() {
		return raceOver;
	}

	public void resume() {
		draw.pauseGame = false;
	}

	public void stopTiltSensor() {
		if (sensorManager != null) {
			try {
				sensorManager.unregisterListener(this);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void run() {
		try {
			loadRace();

			while (parent.keepRunning && !stopRequested) {
				long started = System.currentTimeMillis();
				if (!draw.pauseGame) {
					step();
				}
				Thread.sleep(Math.max(1, FRAME_MILLIS - (System.currentTimeMillis() - started)));
			}
		} catch (InterruptedException e) {
			// stop() ends the loop
		} catch (Throwable e) {
			Log.e("CraigsRace", "Game loop failed", e);
		} finally {
			running = false;
		}
	}

	/** Reads our replay and the opponents for the race, then sets up its first track. */
	private void loadRace() {
		draw.gameLoopMessage = parent.getString(R.string.lblGameLoadingOpponents);

		raceNum = Utils.getRaceNum(parent);
		numTracks = Track.getNumTracks(raceNum);
		ourReplay = ReplayMgr.loadOurReplayDataFromPhoneMemory(raceNum, parent);

		opponents = ReplayMgr.loadOpponentsFromPhone(raceNum, parent);
		if (opponents == null) {
			opponents = NetworkMgr.loadReplayDataFromServer(raceNum, getTotal(getOurScores()), parent);
			if (opponents != null) {
				ReplayMgr.saveLoadedReplaysOnPhone(raceNum, parent, opponents);
			}
		}

		setupTrack(false);
	}

	/** Hands the draw loop the track and the replays, and puts the car on the grid. */
	private synchronized void setupTrack(boolean retry) {
		trackReady = false;
		track = Track.load(raceNum, trackNum);
		// Pro Challenge races everyone in the same car.
		if (raceNum == ReplayData.RACE_NUM_PRO_CHALLENGE_KEYS || raceNum == ReplayData.RACE_NUM_PRO_CHALLENGE_TILT) {
			carType = CarSelectActivity.CAR_TYPE_SPORTS;
		} else {
			carType = CarSelectActivity.getCarSelected(parent);
		}

		draw.trkPieces = track.pieces;
		draw.lines = track.lines;
		draw.trackNum = trackNum;
		draw.trackName = track.name;
		draw.maxTimeAllowed = track.maxTimeAllowed;
		draw.WIDTH_TRACK = track.width;
		draw.HEIGHT_TRACK = track.height;
		draw.trackBackground = track.background;
		draw.carType = carType;
		draw.replayDataPlayerCarTypes = (ourReplay != null) ? ourReplay.getCarTypes() : new int[numTracks];
		draw.replayDataPlayerTarget = getTrackReplay(ourReplay);
		draw.replayDataOpponentsStored = opponents;
		if (opponents != null) {
			draw.replayDataOpponent1 = getTrackReplay(opponents.getOpponent1());
			draw.replayDataOpponent2 = getTrackReplay(opponents.getOpponent2());
			draw.replayDataOpponent3 = getTrackReplay(opponents.getOpponent3());
			draw.replayOpponent1Name = (opponents.getOpponent1() != null) ? opponents.getOpponent1().getPlayerName() : null;
			draw.replayOpponent2Name = (opponents.getOpponent2() != null) ? opponents.getOpponent2().getPlayerName() : null;
			draw.replayOpponent3Name = (opponents.getOpponent3() != null) ? opponents.getOpponent3().getPlayerName() : null;
		}
		draw.doingRetry = retry;

		carX = track.startX;
		carY = track.startY;
		carDir = track.startDir;
		motionDir = track.startDir;
		speed = 0;
		frame = 1;
		startLightFrames = 0;
		waitingForInput = true;
		raceOver = false;
		nextCheckpoint = 0;
		pointsGained = 0;
		positionGain = 0;
		accelerateDown = brakeDown = leftDown = rightDown = false;
		keyTurn = touchTurn = touchSpeed = trackballTurn = trackballSpeed = 0;
		replay = new int[track.maxTimeAllowed + 1][];
		recordReplay(0);
		recordReplay(1);
		skidMarksFrontLeft.reset();
		skidMarksFrontRight.reset();
		skidMarksRearLeft.reset();
		skidMarksRearRight.reset();
		sliding = false;
		waitingMessage = getWaitingMessage();

		synchronized (draw.sceneDataTransfer) {
			if (draw.sceneDataTransfer.sceneData == null) {
				draw.sceneDataTransfer.sceneData = new SceneData();
			}
			draw.sceneDataTransfer.sceneData.initialise(useOpenGL, track.pieces.length, track.scenery.length);
			draw.sceneDataTransfer.isReadyForDraw = false;
		}

		draw.requestInitialiseRace();
		draw.gameLoopMessage = null;
		trackReady = true;
	}

	/** The replay of one track of a player's race, or null when that track has none. */
	private int[][] getTrackReplay(ReplayData replayData) {
		if (replayData == null) {
			return null;
		}
		ReplayDataPoints points = replayData.getReplayDataPoints();
		if (points == null || points.getReplayData().length <= trackNum || points.getReplayData()[trackNum].length == 0) {
			return null;
		}
		return points.getReplayData()[trackNum];
	}

	private String getWaitingMessage() {
		if (tiltWithoutKeys || keyAccelerate == ControlsActivity.KEYCODE_TOUCH_SCREEN) {
			return parent.getString(R.string.lblGameWaitingTouchScreenInput);
		} else if (keyAccelerate == ControlsActivity.KEYCODE_TRACKBALL) {
			return parent.getString(R.string.lblGameWaitingTrackballOnlyInput);
		} else {
			return parent.getString(R.string.lblGameWaitingKeyPart1) + ControlsActivity.getKeyString(keyAccelerate)
			        + parent.getString(R.string.lblGameWaitingKeyPart2);
		}
	}

	/** One frame of the game: called 30 times a second by the thread. */
	synchronized void step() {
		if (!trackReady) {
			return;
		}
		vibrateLength = 0;

		if (!waitingForInput && !raceOver) {
			if (startLightFrames < CraigsRaceDrawLoopBase.START_LIGHTS_GREEN_FINISH_FRAME) {
				startLightFrames++;
			}
			updateControls();

			// The car is held on the grid until the lights turn green.
			if (startLightFrames >= CraigsRaceDrawLoopBase.START_LIGHTS_ORANGE3_FINISH_FRAME) {
				moveCar();
				frame++;
				recordReplay(frame);

				if (nextCheckpoint < track.checkpoints.length) {
					if (track.checkpoints[nextCheckpoint].isOnCheckpoint(carX, carY)) {
						nextCheckpoint++;
					}
				} else if (track.finishLine.isOnCheckpoint(carX, carY)) {
					finishTrack();
				}

				if (!raceOver && frame >= track.maxTimeAllowed) {
					// Time is up: the track ends without a score.
					raceOver = true;
					showMenuDialog();
				}
			}
		}

		publishScene();
	}

	private void updateControls() {
		if (useTilt) {
			controlTurnPercent = tiltTurn;
		} else if (leftDown || rightDown) {
			// The turn eases in while a key is held.
			keyTurn = clamp(keyTurn + (rightDown ? keyTurnSpeed : 0) - (leftDown ? keyTurnSpeed : 0));
			controlTurnPercent = keyTurn;
		} else {
			keyTurn = 0;
			if (keyLeft == ControlsActivity.KEYCODE_TOUCH_SCREEN) {
				controlTurnPercent = touchTurn;
			} else if (keyLeft == ControlsActivity.KEYCODE_TRACKBALL) {
				if (useTrackballAutoCenter) {
					trackballTurn -= trackballTurn * trackBallAutoCenterPercent / 100f * 0.25f;
				}
				controlTurnPercent = trackballTurn;
			} else {
				controlTurnPercent = 0;
			}
		}

		if (useTilt && useAutoAccelerate) {
			controlSpeedPercent = 1;
		} else if (useTilt && !useKeysWithTilt) {
			controlSpeedPercent = tiltSpeed;
		} else if (brakeDown) {
			controlSpeedPercent = -1;
		} else if (accelerateDown) {
			controlSpeedPercent = 1;
		} else if (keyAccelerate == ControlsActivity.KEYCODE_TOUCH_SCREEN) {
			controlSpeedPercent = touchSpeed;
		} else if (keyAccelerate == ControlsActivity.KEYCODE_TRACKBALL) {
			controlSpeedPercent = trackballSpeed;
		} else {
			controlSpeedPercent = 0;
		}
	}

	private void moveCar() {
		onTrackType = 0;
		for (int i = 0; i < track.pieces.length; i++) {
			if (track.pieces[i].contains(carX, carY)) {
				onTrackType = track.pieces[i].typeSurface;
				break;
			}
		}
		int surface = Math.min(onTrackType, 3);

		float maxSpeed = MAX_SPEED[carType] * SURFACE_SPEED[surface];
		if (controlSpeedPercent > 0) {
			speed += ACCELERATION[carType] * controlSpeedPercent;
		} else if (controlSpeedPercent < 0) {
			// Brakes, then reverses slowly.
			speed += BRAKING[carType] * controlSpeedPercent;
		} else {
			speed *= 0.98f;
		}
		// Off the track, or on a slower surface, the car slows to that surface's top speed.
		if (speed > maxSpeed) {
			speed = Math.max(maxSpeed, speed - 0.5f);
		}
		if (speed < -maxSpeed / 3) {
			speed = -maxSpeed / 3;
		}

		// Steering needs the car to roll; grip then pulls the motion towards the heading.
		carDir += TURN_RATE[carType] * controlTurnPercent * Math.min(1f, Math.abs(speed) / 2f) * Math.signum(speed);
		motionDir += angleBetween(carDir, motionDir) * GRIP[carType] * SURFACE_GRIP[surface];
		slip = angleBetween(carDir, motionDir);
		boolean wasSliding = sliding;
		sliding = Math.abs(slip) > SLIDE_ANGLE && Math.abs(speed) > 2;
		if (sliding) {
			speed *= 1 - Math.abs(slip) * 0.05f;
		}

		carX += (float) Math.sin(motionDir) * speed;
		carY -= (float) Math.cos(motionDir) * speed;

		float forwardX = (float) Math.sin(carDir), forwardY = (float) -Math.cos(carDir);
		if (sliding) {
			skidMarksFrontLeft.addPoint(carX + forwardX * 7 + forwardY * 4, carY + forwardY * 7 - forwardX * 4);
			skidMarksFrontRight.addPoint(carX + forwardX * 7 - forwardY * 4, carY + forwardY * 7 + forwardX * 4);
			skidMarksRearLeft.addPoint(carX - forwardX * 7 + forwardY * 4, carY - forwardY * 7 - forwardX * 4);
			skidMarksRearRight.addPoint(carX - forwardX * 7 - forwardY * 4, carY - forwardY * 7 + forwardX * 4);
		} else if (wasSliding) {
			skidMarksFrontLeft.moveToNewSkidMark();
			skidMarksFrontRight.moveToNewSkidMark();
			skidMarksRearLeft.moveToNewSkidMark();
			skidMarksRearRight.moveToNewSkidMark();
		}

		// A standing tree that is hit falls over in the direction of travel and slows the car.
		for (float[] scenery : track.scenery) {
			if (scenery[0] < CraigsRaceDrawLoopBase.SCENERY_TREE_GREEN_FALLEN
			        && CraigsRaceDrawLoopBase.circlesColliding((int) carX, (int) carY, CAR_RADIUS, (int) scenery[1], (int) scenery[2], TREE_RADIUS)) {
				scenery[0] += 3;
				scenery[3] = (float) Math.toDegrees(motionDir);
				speed *= 0.3f;
				vibrateLength = 100;
			}
		}
	}

	/** The frame's replay point: position times ten and the heading in whole degrees. */
	private void recordReplay(int index) {
		replay[index] = new int[] { (int) (carX * 10), (int) (carY * 10), ((int) Math.toDegrees(carDir) % 360 + 360) % 360 };
	}

	/** Scores the frames left; a score above our stored one replaces that track's score and replay. */
	private void finishTrack() {
		raceOver = true;
		if (PreferencesActivity.getUseSound(settings) && parent.mediaPlayerCheering != null) {
			parent.mediaPlayerCheering.start();
		}

		int score = track.maxTimeAllowed - frame;
		int[] scores = getOurScores();
		if (score > scores[trackNum]) {
			int positionBefore = (opponents != null) ? opponents.getOurPosition(getTotal(scores)) : 0;
			pointsGained = score - scores[trackNum];
			scores[trackNum] = score;
			int[] carTypes = (ourReplay != null) ? ourReplay.getCarTypes().clone() : new int[numTracks];
			carTypes[trackNum] = carType;
			ReplayDataPoints points = (ourReplay != null) ? ourReplay.getReplayDataPoints() : null;
			if (points == null) {
				points = new ReplayDataPoints(numTracks);
			}
			points.setData(trackNum, 0, Arrays.copyOf(replay, frame + 1));

			ourReplay = new ReplayData(CraigsRaceActivity.VERSION_NUMBER_TO_SEND_TO_SERVER, PreferencesActivity.getPlayerUID(parent),
			        PreferencesActivity.getPlayerName(settings), raceNum, scores, carTypes, points);
			try {
				ReplayMgr.saveOurReplayDataToPhoneMemory(raceNum, parent, ourReplay);
				parent.setResult(StartScreenActivity.RETURN_CODE_REQUEST_PLAYER_NAME_AND_SAVE);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (opponents != null) {
				positionGain = Math.max(0, positionBefore - opponents.getOurPosition(getTotal(scores)));
			}
		}

		showMenuDialog();
	}

	/** Our stored score for each track of the race, zeros where there is none. */
	private int[] getOurScores() {
		return (ourReplay != null) ? ourReplay.getScores().clone() : new int[numTracks];
	}

	private static int getTotal(int[] scores) {
		int total = 0;
		for (int score : scores) {
			total += score;
		}
		return total;
	}

	/** Pauses the race and opens the menu with our scores for the race. */
	public void showMenuDialog() {
		draw.pauseGame = true;

		int[] scores = getOurScores();
		final Intent intent = new Intent(parent, MenuActivity.class);
		intent.putExtra(MenuActivity.SCORES_POINTS, scores);
		intent.putExtra(MenuActivity.SCORES_RACE_NUM, trackNum);
		intent.putExtra(MenuActivity.SCORES_TRACK_NAME, track.name);
		intent.putExtra(MenuActivity.SCORES_POINTS_GAINED_KEY, pointsGained);
		if (opponents != null) {
			intent.putExtra(MenuActivity.SCORE_POSITION, opponents.getOurPosition(getTotal(scores)));
			intent.putExtra(MenuActivity.SCORE_EXTRA_POSITION, positionGain);
		}
		parent.runOnUiThread(new Runnable() {
			public void run() {
				parent.startActivityForResult(intent, CraigsRaceActivity.MENU_ACTIVITY);
			}
		});
	}

	/** Runs the same track again, or goes on to the race's next track; after the last one the race ends. */
	public void restart(boolean next) {
		if (next) {
			if (trackNum + 1 >= numTracks) {
				parent.finish();
				return;
			}
			trackNum++;
		}
		setupTrack(!next);
	}

	/** True when the key is bound to a control. */
	public boolean updateKey(int keyCode, boolean down) {
		boolean bound = false;
		if (!tiltWithoutKeys) {
			if (keyCode == keyAccelerate) {
				accelerateDown = down;
				bound = true;
				if (down && waitingForInput) {
					waitingForInput = false;
				}
			}
			if (keyCode == keyBrake) {
				brakeDown = down;
				bound = true;
			}
		}
		if (!useTilt) {
			if (keyCode == keyLeft) {
				leftDown = down;
				bound = true;
			}
			if (keyCode == keyRight) {
				rightDown = down;
				bound = true;
			}
		}
		return bound;
	}

	/** The touch's offset from the screen centre steers, and up or down of it accelerates or brakes. */
	public void handleTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			touchTurn = 0;
			touchSpeed = 0;
			return;
		}
		View view = draw.getView();
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			touchTurn = clamp((event.getX() - view.getWidth() / 2f) / (view.getWidth() / 2f));
			touchSpeed = clamp((view.getHeight() / 2f - event.getY()) / (view.getHeight() / 2f));
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN && waitingForInput
		        && (tiltWithoutKeys || keyAccelerate == ControlsActivity.KEYCODE_TOUCH_SCREEN)) {
			waitingForInput = false;
		}
	}

	/** The trackball turns the wheel, and rolling it up or down accelerates or brakes. */
	public void handleTrackballEvent(MotionEvent event) {
		trackballTurn = clamp(trackballTurn + event.getX() * TRACKBALL_SCALE / trackBallSpeed);
		trackballSpeed = clamp(trackballSpeed - event.getY() * TRACKBALL_SCALE / trackBallSpeed);
		if (waitingForInput && keyAccelerate == ControlsActivity.KEYCODE_TRACKBALL) {
			waitingForInput = false;
		}
	}

	/** Maps the orientation as TiltCalibrateActivity does, with its stored calibration. */
	public void onSensorChanged(int sensor, float[] values) {
		float y = values[SensorManager.RAW_DATA_Y];
		tiltTurn = clamp((y > 0) ? -y / tiltLeft : y / tiltRight);
		float z = values[SensorManager.RAW_DATA_Z] - tiltCoast;
		tiltSpeed = clamp((z > 0) ? z / (tiltAccelerate - tiltCoast) : z / (tiltCoast - tiltBrake));
	}

	public void onAccuracyChanged(int sensor, int accuracy) {
	}

	private static float clamp(float value) {
		return Math.max(-1f, Math.min(1f, value));
	}

	/** The signed angle from b to a, between -PI and PI. */
	private static float angleBetween(float a, float b) {
		double d = (a - b) % (2 * Math.PI);
		if (d > Math.PI) {
			d -= 2 * Math.PI;
		} else if (d < -Math.PI) {
			d += 2 * Math.PI;
		}
		return (float) d;
	}

	/** Fills the transfer's SceneData with this frame and tells the draw loop. */
	private void publishScene() {
		synchronized (draw.sceneDataTransfer) {
			SceneData scene = draw.sceneDataTransfer.sceneData;
			// A swap leaves the draw loop's old scene, or null at first, in the transfer.
			if (scene == null) {
				scene = new SceneData();
				draw.sceneDataTransfer.sceneData = scene;
			}
			if (scene.trkVisible == null || scene.trkVisible.length != track.pieces.length
			        || scene.sceneryData.length != track.scenery.length) {
				scene.initialise(useOpenGL, track.pieces.length, track.scenery.length);
			}

			scene.carX = carX;
			scene.carY = carY;
			scene.carDir = carDir;
			scene.motionDir = motionDir;
			scene.frame = frame;
			scene.start_light_frames = waitingForInput ? 0 : startLightFrames;
			scene.secondsRemaining = (track.maxTimeAllowed - frame + Track.FRAMES_PER_SECOND - 1) / Track.FRAMES_PER_SECOND;
			scene.message = waitingForInput ? waitingMessage : null;
			scene.onTrackType = onTrackType;
			scene.vibrateLength = vibrateLength;
			scene.controlTurnPercent = controlTurnPercent;
			scene.controlSpeedPercent = controlSpeedPercent;

			// World to screen, as the GL renderer draws it.
			float zoom = (draw.zoomLevel > 0) ? draw.zoomLevel : 1;
			scene.matrixScene.reset();
			scene.matrixScene.preTranslate(draw.CAR_SCREEN_X, draw.CAR_SCREEN_Y);
			scene.matrixScene.preRotate((float) Math.toDegrees(-motionDir));
			scene.matrixScene.preScale(zoom, zoom);
			scene.matrixScene.preTranslate(-carX, -carY);
			scene.matrixScene.invert(inverse);
			point[0] = draw.CENTER_SCREEN_NON_TRANSFORMED[0];
			point[1] = draw.CENTER_SCREEN_NON_TRANSFORMED[1];
			inverse.mapPoints(point);
			scene.CENTER_SCREEN_TRANSFORMED_X = (int) point[0];
			scene.CENTER_SCREEN_TRANSFORMED_Y = (int) point[1];

			for (int i = 0; i < track.pieces.length; i++) {
				scene.trkVisible[i] = track.pieces[i].isNear(point[0], point[1], draw.VIEW_DISTANCE);
			}

			scene.sceneryDataSize = 0;
			for (float[] scenery : track.scenery) {
				if (CraigsRaceDrawLoopBase.circleContainsPoint((int) scenery[1], (int) scenery[2], draw.VIEW_DISTANCE + 50,
				        scene.CENTER_SCREEN_TRANSFORMED_X, scene.CENTER_SCREEN_TRANSFORMED_Y)) {
					point[0] = scenery[1];
					point[1] = scenery[2];
					scene.matrixScene.mapPoints(point);
					scene.sceneryData[scene.sceneryDataSize][0] = scenery[0];
					scene.sceneryData[scene.sceneryDataSize][1] = point[0];
					scene.sceneryData[scene.sceneryDataSize][2] = point[1];
					scene.sceneryFaceDir[scene.sceneryDataSize] = (int) scenery[3];
					scene.sceneryDataSize++;
				}
			}

			scene.skidMarksFrontLeft.copy(skidMarksFrontLeft, scene.CENTER_SCREEN_TRANSFORMED_X, scene.CENTER_SCREEN_TRANSFORMED_Y, draw.VIEW_DISTANCE);
			scene.skidMarksFrontRight.copy(skidMarksFrontRight, scene.CENTER_SCREEN_TRANSFORMED_X, scene.CENTER_SCREEN_TRANSFORMED_Y, draw.VIEW_DISTANCE);
			scene.skidMarksRearLeft.copy(skidMarksRearLeft, scene.CENTER_SCREEN_TRANSFORMED_X, scene.CENTER_SCREEN_TRANSFORMED_Y, draw.VIEW_DISTANCE);
			scene.skidMarksRearRight.copy(skidMarksRearRight, scene.CENTER_SCREEN_TRANSFORMED_X, scene.CENTER_SCREEN_TRANSFORMED_Y, draw.VIEW_DISTANCE);

			scene.soundSkidLowPitchVolume = sliding ? Math.min(1f, Math.abs(slip) * 3) * soundVolume : 0;
			scene.soundSkidHighPitchVolume = (sliding && Math.abs(slip) > 0.3f) ? Math.min(1f, Math.abs(slip) * 2) * soundVolume : 0;

			draw.sceneDataTransfer.isReadyForDraw = true;
			// Told under the lock, so that a waiting draw loop never wakes to a scene it has
			// already taken.
			draw.repaint();
		}
	}
}
