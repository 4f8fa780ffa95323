/*
 * Tests the tilt calibration screen in two ways: reset then OK, and a full pass fed by fake
 * orientation events. open() starts it the way the controls screen does. stored() reads the five
 * saved values through the activity's static getters as "left|right|accelerate|brake|coast", so
 * one string compares them all.
 */
package com.quadebex.craig;

import static com.quadebex.craig.ScreenTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TiltCalibrateActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("craigsRacePrefs", 0);

	/** Opened as the controls screen opens it with automatic accelerate and brake off. */
	private TiltCalibrateActivity open() {
		// With CALIBRATE_ACC_BRAKE true the pass also has the accelerate and brake stages, which
		// the expected strings include.
		Intent intent = new Intent(app, TiltCalibrateActivity.class).putExtra(TiltCalibrateActivity.CALIBRATE_ACC_BRAKE, true);
		return Robolectric.buildActivity(TiltCalibrateActivity.class, intent).setup().get();
	}

	private String stored() {
		return TiltCalibrateActivity.getTiltLeftMax(prefs) + "|" + TiltCalibrateActivity.getTiltRightMax(prefs) + "|"
				+ TiltCalibrateActivity.getTiltAccelerateMax(prefs) + "|" + TiltCalibrateActivity.getTiltBrakeMax(prefs) + "|"
				+ TiltCalibrateActivity.getTiltCoast(prefs);
	}

	@Test
	public void resetThenOkStoresTheDefaults() {
		// Every value is set away from the defaults, so the assertion proves that reset replaced
		// each one.
		prefs.edit().putFloat("keyTiltLeft", 31).putFloat("keyTiltRight", -32).putFloat("keyTiltAccelerate", -33)
				.putFloat("keyTiltBrake", -34).putFloat("keyTiltCoast", -35).commit();
		TiltCalibrateActivity calibrate = open();
		calibrate.findViewById(R.id.buttonReset).performClick();
		calibrate.findViewById(R.id.buttonOK).performClick();
		assertTrue(calibrate.isFinishing());
		assertEquals("20.0|-20.0|-40.0|-50.0|-45.0", stored());
	}

	/** Runs one real pass: five stages of five one-second steps. */
	@Test
	public void aCalibrationPassStoresTheReadingOfEachStage() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The sensor must be registered before open(), so the screen can find it when it starts
		// listening.
		shadowOf(sensors).addSensor(orientation);
		TiltCalibrateActivity calibrate = open();
		// Left/right and forward/back tilt the phone reports while each stage's instruction shows.
		Map<String, float[]> readings = new HashMap<>();
		int[] stages = {R.string.lblLEFT, R.string.lblRIGHT, R.string.lblACCELERATE, R.string.lblBRAKE, R.string.lblCENTER};
		// Each pair is {left/right, forward/back}. Left and right keep the first value (25, -22);
		// accelerate, brake and centre keep the second (-38, -53, -46), which gives the expected
		// stored string.
		float[][] tilts = {{25, -1}, {-22, -2}, {3, -38}, {4, -53}, {5, -46}};
		for (int i = 0; i < stages.length; i++) {
			readings.put(calibrate.getString(stages[i]), tilts[i]);
		}
		TextView instruction = calibrate.findViewById(R.id.textViewInstructions);

		calibrate.findViewById(R.id.buttonStart).performClick();
		// Five stages of five one-second steps take about 25 seconds of looper time, and the 40000
		// limit leaves room beyond that.
		idleUntil(40000, () -> {
			// remove() sends each stage's reading only once, the first time its instruction shows,
			// and the emptiness check below proves that every stage was seen.
			float[] tilt = readings.remove(instruction.getText().toString());
			if (tilt != null) {
				// The legacy orientation listener gets the event's third value negated.
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
						.setValues(new float[] {0, tilt[0], -tilt[1]}).setTimestamp(1).build());
			}
			return instruction.getText().toString().equals(calibrate.getString(R.string.lblFinished));
		});
		assertTrue(readings.isEmpty());

		calibrate.findViewById(R.id.buttonOK).performClick();
		assertEquals("25.0|-22.0|-38.0|-53.0|-46.0", stored());
	}
}
