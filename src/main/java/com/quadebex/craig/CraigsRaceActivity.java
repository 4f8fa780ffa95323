/*
 * Hosts a race. onCreate picks the OpenGL or the standard-graphics draw loop from a preference,
 * builds the game loop around it, shows the draw loop's view full screen, holds a screen wake lock
 * and loads three sound players. Input events go to the game loop. Results from the menu and
 * pink-slip screens restart, resume or end the race. finish() tears everything down once, waiting
 * for the loops to stop before handing over to the platform.
 */
package com.quadebex.craig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public class CraigsRaceActivity extends Activity {

	public MediaPlayer mediaPlayerTyreSkidHigh;
	public MediaPlayer mediaPlayerTyreSkidLow;
	public MediaPlayer mediaPlayerCheering;

	/**
	 * Set by the first finish() call, so later calls, such as one after forceClose, skip the
	 * teardown.
	 */
	private volatile boolean isFinishing;

	private CraigsRaceDrawLoopBase threadDraw;
	private CraigsRaceGameLoop threadGame;

	public volatile boolean keepRunning;

	// Activities
	public static final int MENU_ACTIVITY = 1;
	public static final int PINK_SLIP_RACE_FINISHED_ACTIVITY = 2;
	public static final int PINK_SLIP_RACE_START_ACTIVITY = 3;

	protected PowerManager.WakeLock mWakeLock;

	public static final int VERSION_NUMBER_TO_SEND_TO_SERVER = 2;

	public boolean pinkSlipConfirmQuit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isFinishing = false;

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The activity reports a cancelled result unless a later call sets a different one.
		this.setResult(Activity.RESULT_CANCELED);
		// Set to full screen
		this
		        .getWindow()
		        .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		keepRunning = true;

		// The draw loop must exist first, because the game loop constructor receives it and
		// setContentView uses its view.
		if (PreferencesActivity.getUseOpenGL(this)) {
			threadDraw = new CraigsRaceDrawLoopOpenGL(this);
		} else {
			threadDraw = new CraigsRaceDrawLoopStandardGfx(this);
		}
		threadGame = new CraigsRaceGameLoop(this, threadDraw);

		setContentView(threadDraw.getView());

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the screen bright while the race is on screen. onPause() and finish() release the
		// lock, and onResume() takes it again.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CraigsRaceTag");
		mWakeLock.acquire();

		pinkSlipConfirmQuit = false;

		mediaPlayerTyreSkidHigh = MediaPlayer.create(this, R.raw.tyre_skid_high);
		mediaPlayerTyreSkidLow = MediaPlayer.create(this, R.raw.tyre_skid_low);
		mediaPlayerCheering = MediaPlayer.create(this, R.raw.cheering);

		// The skid sounds repeat until stopped, while the cheering plays once.
		mediaPlayerTyreSkidHigh.setLooping(true);
		mediaPlayerTyreSkidLow.setLooping(true);
		mediaPlayerCheering.setLooping(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// In the menu case, resume() always follows restart. The pink-slip start result is
		// ignored, and any other request code does nothing.
		switch (requestCode) {
			case MENU_ACTIVITY:
				if (resultCode == MenuActivity.RESULT_CODE_RETRY) {
					threadGame.restart(false);
				} else if (resultCode == MenuActivity.RESULT_CODE_NEXT) {
					threadGame.restart(true);
				} else {
					if (threadGame.isRaceOver()) {
						// Reload main menu after they die
						threadGame.restart(true);
					} else {
						// Resume game from last checkpoint if they haven't died and pressed back
						threadGame.restart(false);
					}
				}

				threadGame.resume();
				break;

			case PINK_SLIP_RACE_START_ACTIVITY:
				break;

			case PINK_SLIP_RACE_FINISHED_ACTIVITY:
				finish();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys the game loop accepts (updateKey returns true) are consumed first, so a menu key
		// bound as a control never opens the menu.
		if (threadGame.updateKey(keyCode, true)) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			threadGame.showMenuDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (threadGame.updateKey(keyCode, false)) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key's release is swallowed to match the press, which was already handled.
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	public void handleTouchEvent(MotionEvent event) {
		threadGame.handleTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (threadGame != null) {
			threadGame.handleTrackballEvent(event);
		}

		// Always reports the trackball event as handled, even when there is no game loop to
		// forward it to.
		return true;
	}

	public void forceClose() {
		// The flag is set before finish() so it already reads true while the teardown runs.
		pinkSlipConfirmQuit = true;
		finish();
	}

	public void resume() {
		if (threadGame != null) {
			threadGame.resume();
		}
	}

	@Override
	public void finish() {
		if (!isFinishing) {
			isFinishing = true;

			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}

			keepRunning = false;

			// The sound players are released here, so nothing may use them after finish(). The
			// tilt sensor stops before the waits.
			threadDraw.stopBackgroundMusic();
			mediaPlayerTyreSkidHigh.release();
			mediaPlayerTyreSkidLow.release();
			mediaPlayerCheering.release();

			threadGame.stopTiltSensor();

			int numTimesTried = 0;
			// Polls every 150 ms. After 5 tries (about 750 ms) it calls stop() on each further
			// pass, and after 10 it gives up.
			while (threadGame != null && threadGame.isRunning()) {
				numTimesTried++;
				// With 150 ms sleeps, passes 6 to 10 each call stop() and the 11th pass breaks
				// out, so a stuck loop delays closing by about 1.5 s.
				if (numTimesTried > 5 && numTimesTried <= 10) {
					// assume game loop crashed, force it to end by itself
					Log.v("CraigsRace", "Forcing game loop to terminate ...");

					threadGame.stop();
				} else if (numTimesTried > 10) {
					Log.w("CraigsRace", "Giving up on waiting for game loop to stop");

					break;
				} else {
					Log.v("CraigsRace", "Waiting for game loop to terminate ...");
				}

				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					// should be ok
				}
			}

			// make sure other thread stopped first before continuing
			numTimesTried = 0;
			// Only the OpenGL draw loop is waited for, on the same 5/10 schedule. The
			// standard-graphics loop is skipped.
			while (threadDraw != null && threadDraw instanceof CraigsRaceDrawLoopOpenGL
			        && ((CraigsRaceDrawLoopOpenGL) threadDraw).isRunning()) {
				numTimesTried++;
				if (numTimesTried > 5 && numTimesTried <= 10) {
					// assume draw loop crashed, force it to end by itself
					Log.v("CraigsRace", "Forcing draw loop to terminate ...");

					threadDraw.stop();
				} else if (numTimesTried > 10) {
					Log.w("CraigsRace", "Giving up on waiting for draw loop to stop");

					break;
				} else {
					Log.v("CraigsRace", "Waiting for draw loop to terminate ...");
				}

				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					// should be ok
				}
			}

			// Runs after both waits, even if a loop was given up on.
			super.finish();
		}
	}
}
