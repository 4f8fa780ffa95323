package com.quadebex.craig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.quadebex.craig.common.ReplayData;
import com.quadebex.craig.common.ReplayDataPoints;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

/**
 * Shared by the screen tests: waiting for the app's worker threads, which post their results to
 * the main looper, and building the replays the screens read from the phone.
 */
final class ScreenTestSupport {

	private ScreenTestSupport() {
	}

	/** Idles the main looper until the condition holds, failing after timeoutMillis. */
	static void idleUntil(long timeoutMillis, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The race's game loop once its thread has loaded the track, stopped then, so that the test
	 * steps the frames itself.
	 */
	static CraigsRaceGameLoop loadedRace(CraigsRaceActivity activity) throws Exception {
		CraigsRaceGameLoop loop = (CraigsRaceGameLoop) field(activity, "threadGame");
		long until = System.currentTimeMillis() + 10000;
		while (!loop.trackReady && System.currentTimeMillis() < until) {
			Thread.sleep(10);
		}
		assertTrue(loop.trackReady);
		loop.stop();
		while (loop.isRunning()) {
			Thread.sleep(10);
		}
		return loop;
	}

	static CraigsRaceDrawLoopBase drawLoop(CraigsRaceActivity activity) {
		return (CraigsRaceDrawLoopBase) field(activity, "threadDraw");
	}

	/** The message that the game loop last handed the renderer. */
	static String raceMessage(CraigsRaceActivity activity) {
		return drawLoop(activity).sceneDataTransfer.sceneData.message;
	}

	private static Object field(CraigsRaceActivity activity, String name) {
		try {
			Field field = CraigsRaceActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A replay with these track scores, every track driven in the given car. */
	static ReplayData replay(String name, int position, int car, int... scores) {
		int[] cars = new int[scores.length];
		Arrays.fill(cars, car);
		ReplayData replay = new ReplayData(2, 1L, name, 0, scores, cars, new ReplayDataPoints(scores.length));
		replay.setPosition(position);
		return replay;
	}

	/** The texts of these views, joined by "|". */
	static String text(Activity activity, int... ids) {
		StringJoiner texts = new StringJoiner("|");
		for (int id : ids) {
			texts.add(activity.<TextView>findViewById(id).getText());
		}
		return texts.toString();
	}
}
