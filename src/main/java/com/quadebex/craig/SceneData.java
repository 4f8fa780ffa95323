/*
 * Holds one frame's worth of state for drawing: car position and heading, timer and message, which
 * track pieces are visible, scenery positions with facing directions, skid marks for each wheel,
 * sound and vibration levels, and a scene transform matrix. initialise must run before use,
 * because it sizes the arrays from the track and scenery piece counts.
 */
package com.quadebex.craig;

import android.graphics.Matrix;

public class SceneData {
	 public static final int STAGE_OF_DATA_READY_FOR_UPDATE = 0;
	 public static final int STAGE_OF_DATA_READY_FOR_DISPLAY = 1;
	 public static final int STAGE_OF_DATA_DISPLAYING = 2;
	 
	 boolean isReadyForDraw;
	 float carX, carY;
	 float motionDir;
	 float carDir;
	 int frame;
	 int start_light_frames;
	 int secondsRemaining;
	 String message;
	 boolean[] trkVisible;
	 float[][] sceneryData;
	 int[] sceneryFaceDir;
	 int sceneryDataSize;
	 
	 int vibrateLength;
	 int onTrackType;
	 float controlTurnPercent, controlSpeedPercent;
	 /**
	  * SkidMarkCollection for each wheel
	  */
	 SkidMarkCollection skidMarksFrontLeft;
	 SkidMarkCollection skidMarksFrontRight;
	 SkidMarkCollection skidMarksRearLeft;
	 SkidMarkCollection skidMarksRearRight;
	 
	 float soundSkidLowPitchVolume;
	 float soundSkidHighPitchVolume;
	 
	 int CENTER_SCREEN_TRANSFORMED_X;
	 int CENTER_SCREEN_TRANSFORMED_Y;
	 Matrix matrixScene = new Matrix();
	 
	 /**
	  * The front-wheel collections keep 2 marks each and the rear ones keep 4; each scenery row
	  * holds 3 floats, and sceneryDataSize starts at 0 with no entries filled.
	  */
	 public void initialise(boolean useOpenGL, int trackPieces, int sceneryPieces)
	 {
		isReadyForDraw = false;
		trkVisible = new boolean[trackPieces];
		skidMarksFrontLeft = new SkidMarkCollection(useOpenGL, 2);
	    skidMarksFrontRight = new SkidMarkCollection(useOpenGL, 2);
	    skidMarksRearLeft = new SkidMarkCollection(useOpenGL, 4);
	    skidMarksRearRight = new SkidMarkCollection(useOpenGL, 4);
	    sceneryDataSize = 0;
		sceneryData = new float[sceneryPieces][3];
		sceneryFaceDir = new int[sceneryPieces];
	 }
}
