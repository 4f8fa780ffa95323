/*
 * Calibrates and previews tilt steering. An orientation listener keeps the latest side-to-side and
 * forward-back readings in volatile fields. While no calibration runs, each reading is scaled by
 * the stored limits and drawn as a rotated wheel and a gas/brake gauge. Start runs a background
 * pass that, for each pose, shows a target image and instruction, counts down five seconds and
 * copies the latest reading into a limit. Reset restores the defaults, and finish writes all five
 * limits to shared preferences, which the static getters read back with the same defaults.
 */
package com.quadebex.craig;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * On screen use:
 *  5 second count down, then stores left tilt,
 *  5 second count down, then stores right tilt,
 *  5 second count down and store forward tilt,
 *  5 second count down and store backward tilt,
 *  5 second count down and store center tilt.
 */

public class TiltCalibrateActivity extends Activity implements SensorListener
{

    /**
     * Preference keys under which finish stores the limits and the static getters read them back,
     * so both sides must use the same names.
     */
    private static final String KEY_TILT_LEFT = "keyTiltLeft";
    private static final String KEY_TILT_RIGHT = "keyTiltRight";
    private static final String KEY_TILT_ACCELERATE = "keyTiltAccelerate";
    private static final String KEY_TILT_COAST = "keyTiltCoast";
    private static final String KEY_TILT_BRAKE = "keyTiltBrake";
    /**
     * Intent extra read in onCreate, true when absent; when false the forward, back and centre
     * steps are skipped and no gauge is drawn.
     */
    public static final String CALIBRATE_ACC_BRAKE = "calibrateAccBrake";

    /**
     * Defaults used when nothing is stored and after Reset. Left is positive and right negative,
     * matching the sign test in onSensorChanged; coast sits between accelerate and brake, so with
     * these values both speed divisors come to 5.
     */
    private static final int LEFT_DEFAULT = 20;
    private static final int RIGHT_DEFAULT = -20;
    private static final int ACC_DEFAULT = -40;
    private static final int BRAKE_DEFAULT = -50;
    private static final int COAST_DEFAULT = -45;

    /**
     * Current limits: loaded in onCreate, overwritten by calibration or Reset, read by every
     * sensor update and saved in finish; volatile because the calibration thread writes them.
     */
    private volatile float leftVal;
    private volatile float rightVal;
    private volatile float accVal;
    private volatile float brakeVal;
    private volatile float coastVal;

    /**
     * Latest raw Y and Z readings, written by the sensor callback and copied by the calibration
     * thread when a countdown ends.
     */
    private volatile float leftRightTilt;
    private volatile float forwardBackTilt;

    /**
     * Non-null while a pass runs; onSensorChanged skips its own drawing then, so the target images
     * stay on screen.
     */
    private Thread calibrateThread;
    private Bitmap bitmapSteeringWheel;
    private Bitmap bitmapAccBrakeFrame;
    private Bitmap bitmapAccBrake;
    private Bitmap bitmapSteeringWheelRotated;
    private Bitmap bitmapAcc;
    private Bitmap bitmapBrake;
    /**
     * Shared by both draw methods, each of which points the canvas at a fresh bitmap before
     * drawing.
     */
    private Matrix matrix;
    private Canvas canvas;
    /**
     * Both start at the full frame size; only the destination's top moves later, so the fill is
     * drawn into the lower part of the frame.
     */
    private Rect accBrakeRectSrc;
    private Rect accBrakeRectDst;
    private volatile boolean doAccBrake;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tilt_calibrate);

        ((LinearLayout)findViewById(R.id.linearLayoutHoldPhoneFor)).setVisibility(View.INVISIBLE);

        SharedPreferences settings = getSharedPreferences("craigsRacePrefs", MODE_PRIVATE);

        leftVal = getTiltLeftMax(settings);
        rightVal = getTiltRightMax(settings);
        accVal = getTiltAccelerateMax(settings);
        coastVal = getTiltCoast(settings);
        brakeVal = getTiltBrakeMax(settings);

        this.doAccBrake = this.getIntent().getBooleanExtra(CALIBRATE_ACC_BRAKE, true);

        matrix = new Matrix();
        canvas = new Canvas();
        bitmapSteeringWheel = BitmapFactory.decodeResource(getResources(), R.drawable.steering_wheel);
        bitmapAccBrakeFrame = BitmapFactory.decodeResource(getResources(), R.drawable.steering_wheel_gas_brake_indicator);
        bitmapAcc = BitmapFactory.decodeResource(getResources(), R.drawable.steering_wheel_gas);
        bitmapBrake = BitmapFactory.decodeResource(getResources(), R.drawable.steering_wheel_brake);

        accBrakeRectSrc = new Rect();
        accBrakeRectSrc.right = bitmapAccBrakeFrame.getWidth();
        accBrakeRectSrc.bottom = bitmapAccBrakeFrame.getHeight();

        accBrakeRectDst = new Rect();
        accBrakeRectDst.right = bitmapAccBrakeFrame.getWidth();
        accBrakeRectDst.bottom = bitmapAccBrakeFrame.getHeight();

        try
        {
            // Drops any earlier registration of this activity before adding it, so at most one
            // remains; any failure is only logged and the screen stays usable without live tilt.
            final SensorManager sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
            try
            {
                sensorMgr.unregisterListener(this);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            sensorMgr.registerListener(this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_UI);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        final Button startBtn = (Button)findViewById(R.id.buttonStart);
        startBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Disabling Start keeps a second pass from being launched; runCalibrate enables it
                // again when it ends.
                startBtn.setEnabled(false);
                TiltCalibrateActivity.this.findViewById(R.id.linearLayoutHoldPhoneFor).setVisibility(View.VISIBLE);
                // Runs off the UI thread because countdown sleeps; every view change goes back
                // through runOnUiThread.
                calibrateThread = new Thread(new Runnable()
                {

                    public void run()
                    {
                        runCalibrate();
                    }
                });
                calibrateThread.start();
            }
        });

        final Button resetBtn = (Button)findViewById(R.id.buttonReset);
        resetBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Interrupt first so a running pass stops before it stores another reading and
                // cannot overwrite the defaults. Nothing is saved until finish.
                stopCalibrate();
                leftVal = LEFT_DEFAULT;
                rightVal = RIGHT_DEFAULT;
                accVal = ACC_DEFAULT;
                brakeVal = BRAKE_DEFAULT;
                coastVal = COAST_DEFAULT;
            }
        });

        final Button okBtn = (Button)findViewById(R.id.buttonOK);
        okBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // finish is overridden to save the limits and unregister the sensor before
                // closing.
                finish();
            }
        });
    }

    /**
     * Posts 5 down to 1, one second apart, about five seconds in all. An interrupt during a sleep
     * throws InterruptedException out to runCalibrate, so the reading that would follow is not
     * stored.
     */
    private void countdown(final TextView tv) throws InterruptedException
    {
        for (int i = 5; i > 0; i--)
        {
            final int val = i;
            this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    tv.setText(String.valueOf(val));
                }
            });
            Thread.sleep(1000);
        }
        // A Reset pressed after the last sleep must still stop the reading being stored.
        if (Thread.interrupted())
            throw new InterruptedException();
    }

    private void setInstruction(final TextView instruction, final String str)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                instruction.setText(str);
            }
        });
    }

    /**
     * Posts both draws as one task to the UI thread, letting the calibration thread show the pose
     * to copy.
     */
    private void updateSteeringWheelImage(final float turn, final float accBrake)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                drawSteeringWheel(turn);
                drawAccBrake(accBrake);
            }
        });
    }

    /**
     * Each step draws the target pose, shows its instruction, waits out the countdown and then
     * copies the latest tilt; the left step draws turn -0.3, a wheel angle of -38.4 degrees. An
     * interrupt ends the pass early, and limits already copied stay as they are.
     */
    private void runCalibrate()
    {
        TextView coundown = (TextView)findViewById(R.id.textViewCoutdown);
        TextView instruction = (TextView)findViewById(R.id.textViewInstructions);
        try
        {
            updateSteeringWheelImage(-0.3f, 0);
            setInstruction(instruction, getText(R.string.lblLEFT).toString());
            countdown(coundown);
            this.leftVal = this.leftRightTilt;

            updateSteeringWheelImage(0.3f, 0);
            setInstruction(instruction, getText(R.string.lblRIGHT).toString());
            countdown(coundown);
            this.rightVal = this.leftRightTilt;

            if (doAccBrake)
            {
                updateSteeringWheelImage(0, 1.0f);
                setInstruction(instruction, getText(R.string.lblACCELERATE).toString());
                countdown(coundown);
                this.accVal = this.forwardBackTilt;

                updateSteeringWheelImage(0, -1.0f);
                setInstruction(instruction, getText(R.string.lblBRAKE).toString());
                countdown(coundown);
                this.brakeVal = this.forwardBackTilt;

                updateSteeringWheelImage(0, 0);
                setInstruction(instruction, getText(R.string.lblCENTER).toString());
                countdown(coundown);
                this.coastVal = this.forwardBackTilt;
            }

            setInstruction(instruction, getText(R.string.lblFinished).toString());
        }
        catch (InterruptedException e)
        {
            // A dash marks a cancelled pass in place of the finished label.
            setInstruction(instruction, " - ");
        }
        // Runs on both the finished and the cancelled path, clearing the counter, re-enabling
        // Start and hiding the hold prompt.
        setInstruction(coundown, "");
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                ((Button)findViewById(R.id.buttonStart)).setEnabled(true);
                TiltCalibrateActivity.this.findViewById(R.id.linearLayoutHoldPhoneFor).setVisibility(View.INVISIBLE);
            }
        });

        // Clearing the reference lets onSensorChanged resume its live preview.
        calibrateThread = null;
    }

    /**
     * Interrupts a running pass and clears the reference at once, so the live preview resumes
     * without waiting for the thread to exit.
     */
    private void stopCalibrate()
    {
        if (calibrateThread != null)
        {
            calibrateThread.interrupt();
            calibrateThread = null;
        }
    }

    /**
     * Scales -1..1 to -128..128 degrees (0.5 gives 64) and rotates about the image centre into a
     * new bitmap, recycling the previous rotated copy first.
     */
    private void drawSteeringWheel(float controlTurnPercent)
    {
        float angle = controlTurnPercent * 128f;
        matrix.reset();
        matrix.preRotate(angle, bitmapSteeringWheel.getWidth() / 2, bitmapSteeringWheel.getHeight() / 2);
        if (bitmapSteeringWheelRotated != null)
            bitmapSteeringWheelRotated.recycle();
        bitmapSteeringWheelRotated = Bitmap.createBitmap(bitmapSteeringWheel.getWidth(), bitmapSteeringWheel.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmapSteeringWheelRotated);
        canvas.drawBitmap(bitmapSteeringWheel, matrix, null);

        ImageView si = (ImageView)findViewById(R.id.imageViewSteeringWheel);
        si.setImageBitmap(bitmapSteeringWheelRotated);
    }

    /**
     * Redraws the frame, then draws the gas image for positive values or the brake image for
     * negative ones, squeezed into the lower part of the frame. With a frame 100 high, 0.25 sets
     * the top to 75 and -0.6 sets it to 40; zero draws the frame alone.
     */
    private void drawAccBrake(float controlSpeedPercent)
    {
        if (doAccBrake)
        {
            if (bitmapAccBrake != null)
                bitmapAccBrake.recycle();
            bitmapAccBrake = Bitmap.createBitmap(bitmapAccBrakeFrame.getWidth(), bitmapAccBrakeFrame.getHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmapAccBrake);
            canvas.drawBitmap(bitmapAccBrakeFrame, 0, 0, null);
            if (controlSpeedPercent > 0)
            {
                float height = accBrakeRectSrc.bottom;
                height = height * (1.0f - controlSpeedPercent);
                accBrakeRectDst.top = (int) height;
                canvas.drawBitmap(bitmapAcc, accBrakeRectSrc, accBrakeRectDst, null);
            }
            else if (controlSpeedPercent < 0)
            {
                float height = accBrakeRectSrc.bottom;
                height = height * (1.0f + controlSpeedPercent);
                accBrakeRectDst.top = (int) height;
                canvas.drawBitmap(bitmapBrake, accBrakeRectSrc, accBrakeRectDst, null);
            }
            ImageView accBrakeImgView = (ImageView)findViewById(R.id.imageViewGasBrake);
            accBrakeImgView.setImageBitmap(bitmapAccBrake);
        }
    }

    @Override
    public void finish()
    {
        // Stops any running pass before the limits are written.
        stopCalibrate();

        SharedPreferences settings = getSharedPreferences("craigsRacePrefs", MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(KEY_TILT_LEFT, leftVal);
        editor.putFloat(KEY_TILT_RIGHT, rightVal);
        editor.putFloat(KEY_TILT_ACCELERATE, accVal);
        editor.putFloat(KEY_TILT_COAST, coastVal);
        editor.putFloat(KEY_TILT_BRAKE, brakeVal);
        // commit writes synchronously, so the values are stored before the activity closes.
        editor.commit();

        final SensorManager sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        try
        {
            sensorMgr.unregisterListener(this);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        super.finish();
    }

    public void onAccuracyChanged(int sensor, int accuracy)
    {
    }

    /**
     * Always records the raw Y and Z; only when no pass is running does it also draw the live
     * preview.
     */
    public void onSensorChanged(int sensor, float[] values)
    {
        leftRightTilt = values[SensorManager.RAW_DATA_Y];
        forwardBackTilt = values[SensorManager.RAW_DATA_Z];
        if (calibrateThread == null)
        {
            float controlTurnPercent;
            // Positive Y is divided by the left limit and negated, negative Y by the right limit:
            // with defaults Y=10 gives -0.5 and Y=-10 gives 0.5, so left tilt turns negative, as
            // in the calibration's left pose.
            if (values[SensorManager.RAW_DATA_Y] > 0)
                controlTurnPercent = -values[SensorManager.RAW_DATA_Y] / leftVal;
            else
                controlTurnPercent = values[SensorManager.RAW_DATA_Y] / rightVal;
            // Clamped so tilting past a calibrated limit still reads as full lock.
            if (controlTurnPercent > 1.0f)
                controlTurnPercent = 1.0f;
            if (controlTurnPercent < -1.0f)
                controlTurnPercent = -1.0f;

            drawSteeringWheel(controlTurnPercent);

            // Measured from the coast point and scaled by the gap to accelerate or brake: with
            // defaults Z=-42 gives 3/5 = 0.6 and Z=-48 gives -3/5 = -0.6, then clamped to -1..1.
            float controlSpeedPercent = values[SensorManager.RAW_DATA_Z] - coastVal;
            if (controlSpeedPercent > 0)
                controlSpeedPercent = controlSpeedPercent / (accVal - coastVal);
            else
                controlSpeedPercent = controlSpeedPercent / (coastVal - brakeVal);
            if (controlSpeedPercent > 1.0f)
                controlSpeedPercent = 1.0f;
            if (controlSpeedPercent < -1.0f)
                controlSpeedPercent = -1.0f;

            drawAccBrake(controlSpeedPercent);
        }
    }

    /**
     * Each getter returns the stored limit or its default, as a float even though the defaults are
     * ints.
     */
    public static float getTiltLeftMax(SharedPreferences settings)
    {
        return settings.getFloat(KEY_TILT_LEFT, LEFT_DEFAULT);
    }

    public static float getTiltRightMax(SharedPreferences settings)
    {
        return settings.getFloat(KEY_TILT_RIGHT, RIGHT_DEFAULT);
    }

    public static float getTiltAccelerateMax(SharedPreferences settings)
    {
        return settings.getFloat(KEY_TILT_ACCELERATE, ACC_DEFAULT);
    }

    public static float getTiltCoast(SharedPreferences settings)
    {
        return settings.getFloat(KEY_TILT_COAST, COAST_DEFAULT);
    }

    public static float getTiltBrakeMax(SharedPreferences settings)
    {
        return settings.getFloat(KEY_TILT_BRAKE, BRAKE_DEFAULT);
    }
}
