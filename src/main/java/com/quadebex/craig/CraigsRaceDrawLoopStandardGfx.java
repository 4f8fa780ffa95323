/*
 * Renders a race with Android Canvas 2D drawing into an off-screen RGB_565 bitmap, which is copied
 * to the view's canvas at the end of each onDraw. onDraw drives all of it on the view's draw
 * thread. It rebuilds the buffer when the canvas size changes, loads shared bitmaps once, shows a
 * game-loop message screen, and runs race setup when requestInitialiseRace has flagged it.
 * Otherwise it swaps in the newest SceneData from the game loop under the lock on
 * sceneDataTransfer. A new frame draws the track, lines, skid marks, mini-map, ghost cars with
 * name labels, the player's car and the HUD, and starts or pauses music and skid sounds. Sprites
 * are scaled by the zoom preference when loaded, so later draws need no per-frame bitmap scaling.
 */
package com.quadebex.craig;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import com.quadebex.craig.common.ReplayData;

public class CraigsRaceDrawLoopStandardGfx extends CraigsRaceDrawLoopBase {
	/**
	 * Draw filter set on canvasGame before each frame, so the paths and sprites drawn there lose
	 * the anti-alias flag their paints carry; it stays set on canvasGame afterwards.
	 */
	private static final PaintFlagsDrawFilter antiAliasOff = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, 0);
	/**
	 * A 5 on, 5 off dash drawn in black over a solid white stroke, giving the start/finish line
	 * alternating black and white segments.
	 */
	private static final DashPathEffect FINISH_LINE_DASH_EFFECT = new DashPathEffect(new float[] {5, 5}, 0);
	private static final DashPathEffect RED_WHITE_LINE_DASH_EFFECT = new DashPathEffect(new float[] {8,8}, 0);
	private static final int LINE_RED_DASH = Color.rgb(255, 96, 96);
	
	private CraigsRaceDrawLoopStandardGfxView view;
	/**
	 * Cleared by stop(). While false, onDraw never takes new SceneData and only re-copies the last
	 * frame.
	 */
	private volatile boolean running = false;
	/**
	 * Guards initialiseGame so its one-time loading runs on the first onDraw only.
	 */
	private volatile boolean hasInitialised = false;
	
	/**
	 * Frame buffer with no alpha channel, sized to the view. Every frame is composed here and then
	 * copied to the screen in one draw. It is re-created whenever the view size changes.
	 */
	private Bitmap bitmapGame;
	private Canvas canvasGame;
	
	private Paint paint;
	
	/**
	 * Shared loop index reused by most methods and, in onDraw, also as the x position of the
	 * countdown digits. A method must not call another method that uses it from inside its own
	 * counter loop.
	 */
	private int counter;
	private int secondaryCounter;
	
	private Bitmap[] bitmapNumbers;
	/**
	 * Side of the half-size steering wheel bitmap; each rotated copy is a square of this size.
	 */
	private int STEERING_WHEEL_DIAMETER;
	private float STEERING_WHEEL_RADIUS;
	/**
	 * Holds 51 frames: index 25 is the unrotated wheel, and index 25+k is rotated by 4k degrees
	 * for k from -25 to 25, so the two ends are turned 100 degrees either way.
	 */
	private Bitmap[] steeringWheelBitmap;
	private Bitmap ourCar;
	private Bitmap ourGhostCar;
	private Bitmap opponent1Car;
	private Bitmap opponent2Car;
	private Bitmap opponent3Car;
	/**
	 * Player car size in scene units before zoom, that is the sprite size divided by
	 * CAR_SCALED_TO_SCENE. The halves are also the pivot for the player's ghost car.
	 */
	private int carWidthOurs;
	private int carHeightOurs;
	private int carWidthOursHalf;
	private int carHeightOursHalf;
	/**
	 * Half size of the zoomed player bitmap in screen pixels, used to centre it on CAR_SCREEN_X/Y.
	 */
	private int carWidthOursHalfWithZoom;
	private int carHeightOursHalfWithZoom;
	/**
	 * Opponent half sizes in scene units. For the zoomed bitmaps only the half heights are kept,
	 * to place name labels under each car.
	 */
	private int carWidthOpponent1Half;
	private int carHeightOpponent1Half;
	private int carHeightOpponent1HalfWithZoom;
	private int carWidthOpponent2Half;
	private int carHeightOpponent2Half;
	private int carHeightOpponent2HalfWithZoom;
	private int carWidthOpponent3Half;
	private int carHeightOpponent3Half;
	private int carHeightOpponent3HalfWithZoom;
	private Bitmap bitmapMap;
	private Bitmap bitmapMapDotBlue;
	private Bitmap bitmapMapDotRed;
	private Bitmap bitmapMapDotYellow;
	private Bitmap bitmapStartLights;
	private Bitmap bitmapTrackName;
	
	/**
	 * Scene currently being drawn, null until the first swap. sceneDataTmp only holds the old
	 * reference during the swap.
	 */
	SceneData sceneData = null;
	SceneData sceneDataTmp;
	
	private boolean showControls;
	private Bitmap screenControlsBitmap;
	private Bitmap[] sceneryObjects;
	private int[] sceneryRadius;
	
	/**
	 * Zoom read from preferences. Sprite bitmaps are scaled by it directly, while zoomLevel eases
	 * toward it in 0.1 steps.
	 */
	private float requestedZoom;
	
	/**
	 * Stage of the cached start lights bitmap. It starts at 0, which no stage uses, so the first
	 * call always builds the bitmap.
	 */
	private int loadedStartLightsIndex;
	private int loadingMessageCounter;
	private Bitmap gameLoopOverlayMessageBmp;
	/**
	 * Text of the cached overlay bitmap, compared so the bitmap is rebuilt only when the message
	 * text changes.
	 */
	private String gameLoopOverlayMessageOld;
	/**
	 * Tracks whether each player is playing, so start and pause are called only when the wanted
	 * state changes.
	 */
	private boolean soundSkidHighPlaying;
	private boolean soundSkidLowPlaying;
	private boolean soundBackgroundMusicPlaying;
	private boolean useMusic;
	private float musicVolume;
	/**
	 * Written from another thread by requestInitialiseRace and consumed by onDraw, hence volatile.
	 */
	private volatile boolean requestInitialiseRace;
	
	/**
	 * Shared transform reused for wheel rotation at load time and for ghost and player car
	 * placement each frame; every use resets it first.
	 */
	private Matrix matrixTransform = new Matrix();
	/**
	 * An x,y pair mapped in place to find a ghost's centre on screen.
	 */
	private float[] opponentNamePos = new float[2];
	private int opponent1NameWidthHalf;
	private int opponent2NameWidthHalf;
	private int opponent3NameWidthHalf;
	private Bitmap opponent1Name;
	private Bitmap opponent2Name;
	private Bitmap opponent3Name;
	/**
	 * Last surface type seen under the car. -1 means none seen yet, so the first frame records it
	 * without vibrating.
	 */
	private int wasOnTrackType = -1;

	/**
	 * Fills the given canvas with grass green and draws the message centred on it. With
	 * showProgress, the text bitmap gets loadingMessageCounter out of 10, and the counter steps
	 * each call, wrapping from 9 to 0, so repeated redraws animate. Without it, -1 values are
	 * passed.
	 */
	private void drawLoadingMessage(Canvas canvasScreen, String message, boolean showProgress) {
		Paint myPaint = new Paint();
		Bitmap txtBmp;
		myPaint.setTextSize(24);
		myPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		
		if (showProgress) {
			txtBmp = createTextBitmap(myPaint, message, loadingMessageCounter, 10);
			loadingMessageCounter = (loadingMessageCounter + 1) % 10;
		}
		else {
			txtBmp = createTextBitmap(myPaint, message, -1, -1);
		}
		
		canvasScreen.drawColor(Color.rgb(10, 150, 10));
		canvasScreen.drawBitmap(txtBmp, (widthScreen / 2) - (txtBmp.getWidth() / 2), (heightScreen / 2) - (txtBmp.getHeight() / 2), myPaint);
	}
	
	/**
	 * Loads eight scenery sprites into the slots named by the SCENERY_ indices. Those indices must
	 * be distinct values from 0 to 7, or a slot stays null and getWidth fails in the loops below.
	 */
	private void loadBitmapsScenery() {
		sceneryObjects = new Bitmap[8];
		
		sceneryObjects[SCENERY_TREE_GREEN] = BitmapFactory.decodeResource(parent.getResources(), R.drawable.tree_green);
		sceneryObjects[SCENERY_TREE_BROWN] = BitmapFactory.decodeResource(parent.getResources(), R.drawable.tree_brown);
		sceneryObjects[SCENERY_TREE_WHITE] = BitmapFactory.decodeResource(parent.getResources(), R.drawable.tree_white);
		sceneryObjects[SCENERY_TREE_GREEN_FALLEN] = BitmapFactory.decodeResource(parent.getResources(), R.drawable.tree_green_fallen);
		sceneryObjects[SCENERY_TREE_BROWN_FALLEN] = BitmapFactory.decodeResource(parent.getResources(), R.drawable.tree_brown_fallen);
		sceneryObjects[SCENERY_TREE_WHITE_FALLEN] = BitmapFactory.decodeResource(parent.getResources(), R.drawable.tree_white_fallen);
		sceneryObjects[SCENERY_GRANDSTAND] = BitmapFactory.decodeResource(parent.getResources(), R.drawable.grandstand);
		sceneryObjects[SCENERY_START_GRID_LINES] = BitmapFactory.decodeResource(parent.getResources(), R.drawable.start_grid);
		
		sceneryRadius = new int[sceneryObjects.length];
		
		// Must run before the scaling loop: the radius is half the unscaled width, so it stays in
		// scene units whatever the zoom (a 40 px wide tree gives 20).
		for (counter = 0; counter < sceneryObjects.length; counter++) {
			sceneryRadius[counter] = sceneryObjects[counter].getWidth() / 2;
		}
		
		// Replaces each sprite with a copy scaled by requestedZoom, truncated to whole pixels; a
		// 40x40 sprite becomes 60x60 at zoom 1.5.
		for (counter = 0; counter < sceneryObjects.length; counter++) {
			sceneryObjects[counter] = Bitmap.createScaledBitmap(sceneryObjects[counter],
					(int)(sceneryObjects[counter].getWidth() * requestedZoom),
					(int)(sceneryObjects[counter].getHeight() * requestedZoom), true);
		}
	}
		
	/**
	 * Picks the red ghost sprite from the car type stored with the player's replay for trackNum,
	 * falling back to the plain red car for any other type. It then scales the sprite by
	 * requestedZoom / CAR_SCALED_TO_SCENE, the same way as the live car.
	 */
	private void loadBitmapsCarsOurGhost() {
		if (replayDataPlayerCarTypes[trackNum] == CarSelectActivity.CAR_TYPE_SCOOTER) {
    		ourGhostCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.scooter_red);
    	}
    	else if (replayDataPlayerCarTypes[trackNum] == CarSelectActivity.CAR_TYPE_SUV) {
    		ourGhostCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_suv_red);
    	}    		
    	else if (replayDataPlayerCarTypes[trackNum] == CarSelectActivity.CAR_TYPE_MOTORCYCLE) {
    		ourGhostCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.bike_red);
    	}
    	else if (replayDataPlayerCarTypes[trackNum] == CarSelectActivity.CAR_TYPE_RACE_CAR) {
    		ourGhostCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_racecar_red);
    	}
    	else {
			ourGhostCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_red);
    	}
    	
    	ourGhostCar = Bitmap.createScaledBitmap(ourGhostCar,
				(int)((ourGhostCar.getWidth() * requestedZoom) / CAR_SCALED_TO_SCENE),
				(int)((ourGhostCar.getHeight() * requestedZoom) / CAR_SCALED_TO_SCENE), true);
	}
	
	/**
	 * Loads and scales the sprites for the player, the player's ghost and three opponents, and
	 * derives their half sizes. Both unzoomed sizes (scene units) and zoomed sizes (screen pixels)
	 * are kept, because ghosts are positioned in scene units and then drawn with bitmaps that are
	 * already zoomed.
	 */
	private void loadBitmapsCars() {
		if (carType == CarSelectActivity.CAR_TYPE_SCOOTER) {
			ourCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.scooter_yellow);
		}
		else if (carType == CarSelectActivity.CAR_TYPE_SUV) {
			ourCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_suv_yellow);
		}
		else if (carType == CarSelectActivity.CAR_TYPE_MOTORCYCLE) {
			ourCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.bike_yellow);
		}
		else if (carType == CarSelectActivity.CAR_TYPE_RACE_CAR) {
			ourCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_racecar_yellow);
		}
		else {
			ourCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_yellow);
		}
			
		// Scene-unit size. For example, a 60 px sprite with CAR_SCALED_TO_SCENE at 2 gives 30
		// units, half 15.
		carWidthOurs = (int)(ourCar.getWidth() / CAR_SCALED_TO_SCENE);
		carHeightOurs = (int)(ourCar.getHeight() / CAR_SCALED_TO_SCENE);
		carWidthOursHalf = carWidthOurs / 2;
		carHeightOursHalf = carHeightOurs / 2;
		
		// Zoomed copy. The same 60 px sprite at zoom 1.5 becomes 45 px, so its half for on-screen
		// centring is 22.
		ourCar = Bitmap.createScaledBitmap(ourCar,
				(int)((ourCar.getWidth() * requestedZoom) / CAR_SCALED_TO_SCENE),
				(int)((ourCar.getHeight() * requestedZoom) / CAR_SCALED_TO_SCENE), true);
		carWidthOursHalfWithZoom = ourCar.getWidth() / 2;
		carHeightOursHalfWithZoom = ourCar.getHeight() / 2;
		
		loadBitmapsCarsOurGhost();

		// With no stored opponents, fixed numbered blue sprites are used.
		if (replayDataOpponentsStored == null) {
			opponent1Car = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_blue_1);
			opponent2Car = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_blue_2);
			opponent3Car = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_blue_3);
		}
		else {
			ReplayData opponent;
			Bitmap opponentCar;
			// One pass per opponent slot: the opponent's car type for this track picks a blue
			// variant. A null opponent or any other type falls back to the slot's numbered sprite.
			for (counter = 0; counter < 3; counter++) {
				if (counter == 0) {
					opponent = replayDataOpponentsStored.getOpponent1();
				}
				else if (counter == 1) {
					opponent = replayDataOpponentsStored.getOpponent2();
				}
				else {
					opponent = replayDataOpponentsStored.getOpponent3();
				}
				
				if ((opponent != null) && (opponent.getCarTypes()[trackNum] == CarSelectActivity.CAR_TYPE_SCOOTER)) {
					opponentCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.scooter_blue);
				}
				else if ((opponent != null) && (opponent.getCarTypes()[trackNum] == CarSelectActivity.CAR_TYPE_SUV)) {
					opponentCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_suv_blue);
				}
				else if ((opponent != null) && (opponent.getCarTypes()[trackNum] == CarSelectActivity.CAR_TYPE_MOTORCYCLE)) {
					opponentCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.bike_blue);
				}
				else if ((opponent != null) && (opponent.getCarTypes()[trackNum] == CarSelectActivity.CAR_TYPE_RACE_CAR)) {
					opponentCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_racecar_blue);
				}
				else if (counter == 0) {
					opponentCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_blue_1);
				}
				else if (counter == 1) {
					opponentCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_blue_2);
				}
				else {
					opponentCar = BitmapFactory.decodeResource(parent.getResources(), R.drawable.car_blue_3);
				}
				
				if (counter == 0) {
					opponent1Car = opponentCar;
				}
				else if (counter == 1) {
					opponent2Car = opponentCar;
				}
				else {
					opponent3Car = opponentCar;
				}
			}
		}
		
		// Half sizes are taken before scaling so they are in scene units. After scaling, only the
		// zoomed half height is kept, as the name label offset.
		carWidthOpponent1Half = (int)(opponent1Car.getWidth() / CAR_SCALED_TO_SCENE / 2f);
		carHeightOpponent1Half = (int)(opponent1Car.getHeight() / CAR_SCALED_TO_SCENE / 2f);
		opponent1Car = Bitmap.createScaledBitmap(opponent1Car,
				(int)((opponent1Car.getWidth() * requestedZoom) / CAR_SCALED_TO_SCENE),
				(int)((opponent1Car.getHeight() * requestedZoom) / CAR_SCALED_TO_SCENE), true);
		carHeightOpponent1HalfWithZoom = opponent1Car.getHeight() / 2;
		
		carWidthOpponent2Half = (int)(opponent2Car.getWidth() / CAR_SCALED_TO_SCENE / 2f);
		carHeightOpponent2Half = (int)(opponent2Car.getHeight() / CAR_SCALED_TO_SCENE / 2f);
		opponent2Car = Bitmap.createScaledBitmap(opponent2Car,
				(int)((opponent2Car.getWidth() * requestedZoom) / CAR_SCALED_TO_SCENE),
				(int)((opponent2Car.getHeight() * requestedZoom) / CAR_SCALED_TO_SCENE), true);
		carHeightOpponent2HalfWithZoom = opponent2Car.getHeight() / 2;
		
		carWidthOpponent3Half = (int)(opponent3Car.getWidth() / CAR_SCALED_TO_SCENE / 2f);
		carHeightOpponent3Half = (int)(opponent3Car.getHeight() / CAR_SCALED_TO_SCENE / 2f);
		opponent3Car = Bitmap.createScaledBitmap(opponent3Car,
				(int)((opponent3Car.getWidth() * requestedZoom) / CAR_SCALED_TO_SCENE),
				(int)((opponent3Car.getHeight() * requestedZoom) / CAR_SCALED_TO_SCENE), true);
		carHeightOpponent3HalfWithZoom = opponent3Car.getHeight() / 2;
	}

	/**
	 * Builds a half-size wheel and 50 copies rotated about its centre, so drawing a turn each
	 * frame is an array lookup with no rotation.
	 */
	private void createSteeringWheelBitmaps() {
		steeringWheelBitmap = new Bitmap[51];
		
		steeringWheelBitmap[25] = BitmapFactory.decodeResource(parent.getResources(), R.drawable.steering_wheel);
		steeringWheelBitmap[25] = Bitmap.createScaledBitmap(steeringWheelBitmap[25],
				(int)(steeringWheelBitmap[25].getWidth() / 2f),
				(int)(steeringWheelBitmap[25].getHeight() / 2f),
				true);
		
		STEERING_WHEEL_DIAMETER = steeringWheelBitmap[25].getWidth();
		// The integer division happens before widening, so an odd diameter such as 101 gives a
		// radius of 50.0 rather than 50.5.
		STEERING_WHEEL_RADIUS = STEERING_WHEEL_DIAMETER / 2;
		
		Bitmap bitmap;
		Canvas canvas;
		
		// Right turns: counter 1 to 25 fills indices 26 to 50 with rotations of 4 to 100 degrees.
		for (counter = 1; counter < 26; counter++) {
			matrixTransform.reset();
			matrixTransform.preRotate(counter * 4, STEERING_WHEEL_RADIUS, STEERING_WHEEL_RADIUS);
			// Each copy is a new ARGB square the size of the wheel, so parts rotated past its
			// edges are clipped.
			bitmap = Bitmap.createBitmap(STEERING_WHEEL_DIAMETER, STEERING_WHEEL_DIAMETER, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.drawBitmap(steeringWheelBitmap[25], matrixTransform, null);
			steeringWheelBitmap[counter + 25] = bitmap;
		}
		
		// Left turns: counter 0 to 24 fills indices 0 to 24 with rotations of -100 to -4 degrees.
		// Index 25 keeps the unrotated source.
		for (counter = 0; counter < 25; counter++) {
			matrixTransform.reset();
			matrixTransform.preRotate((counter * 4) - 100, STEERING_WHEEL_RADIUS, STEERING_WHEEL_RADIUS);
			bitmap = Bitmap.createBitmap(STEERING_WHEEL_DIAMETER, STEERING_WHEEL_DIAMETER, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.drawBitmap(steeringWheelBitmap[25], matrixTransform, null);
			steeringWheelBitmap[counter] = bitmap;
		}
	}
	
	/**
	 * Pre-renders the digits 0 to 9 as bitmaps cropped to each digit's measured text bounds, so
	 * the countdown needs no text layout per frame.
	 */
	private void createNumbersBitmap() {
		Rect rectangle = new Rect();
		String number;
		bitmapNumbers = new Bitmap[10];
		Paint paintNums = new Paint();
		paintNums.setColor(Color.rgb(32, 32, 32));
		paintNums.setTextSize(24);
		paintNums.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		paintNums.setAntiAlias(true);

		for (counter = 0; counter < 10; counter++) {
    		number = String.valueOf(counter);
    		paintNums.getTextBounds(number, 0, number.length(), rectangle);
    		
    		// The size comes from the measured bounds, and the text is drawn with its baseline on
    		// the bitmap's bottom edge.
    		bitmapNumbers[counter] = Bitmap.createBitmap(rectangle.right - rectangle.left, rectangle.bottom - rectangle.top, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapNumbers[counter]);
			canvas.drawColor(Color.argb(0, 0, 0, 0));
			canvas.drawText(number, 0, bitmapNumbers[counter].getHeight(), paintNums);				
		}
	}
	
	/**
	 * Maps start_light_frames to one of seven stages, by the first START_LIGHTS_*_FINISH_FRAME
	 * threshold it is below. Stage 1 lights both red rows, stages 2 to 6 light one row each, and
	 * stage 7 lights both green rows; a value past every threshold leaves stage -1 with all lamps
	 * dim. The bitmap is rebuilt only when the stage differs from the cached one, and it is drawn
	 * centred on canvasGame.
	 */
	private void drawStartLights(int start_light_frames) {
		boolean pRed1 = false;
		boolean pRed2 = false;
		boolean pOrange1 = false;
		boolean pOrange2 = false;
		boolean pOrange3 = false;
		boolean pGreen = false;
		int startLightStage = -1;
		
		if (start_light_frames < START_LIGHTS_RED_ALL_FINISH_FRAME) {
			startLightStage = 1;
			pRed1 = true;
			pRed2 = true;
			pOrange1 = false;
			pOrange2 = false;
			pOrange3 = false;
			pGreen = false;
		}
		else if (start_light_frames < START_LIGHTS_RED1_FINISH_FRAME) {
			startLightStage = 2;
			pRed1 = true;
			pRed2 = false;
			pOrange1 = false;
			pOrange2 = false;
			pOrange3 = false;
			pGreen = false;
		}
		else if (start_light_frames < START_LIGHTS_RED2_FINISH_FRAME) {
			startLightStage = 3;
			pRed1 = false;
			pRed2 = true;
			pOrange1 = false;
			pOrange2 = false;
			pOrange3 = false;
			pGreen = false;
		}
		else if (start_light_frames < START_LIGHTS_ORANGE1_FINISH_FRAME) {
			startLightStage = 4;
			pRed1 = false;
			pRed2 = false;
			pOrange1 = true;
			pOrange2 = false;
			pOrange3 = false;
			pGreen = false;
		}
		else if (start_light_frames < START_LIGHTS_ORANGE2_FINISH_FRAME) {
			startLightStage = 5;
			pRed1 = false;
			pRed2 = false;
			pOrange1 = false;
			pOrange2 = true;
			pOrange3 = false;
			pGreen = false;
		}
		else if (start_light_frames < START_LIGHTS_ORANGE3_FINISH_FRAME) {
			startLightStage = 6;
			pRed1 = false;
			pRed2 = false;
			pOrange1 = false;
			pOrange2 = false;
			pOrange3 = true;
			pGreen = false;
		}
		else if (start_light_frames < START_LIGHTS_GREEN_FINISH_FRAME) {
			startLightStage = 7;
			pRed1 = false;
			pRed2 = false;
			pOrange1 = false;
			pOrange2 = false;
			pOrange3 = false;
			pGreen = true;
		}
		
		if (startLightStage != loadedStartLightsIndex) {
			// The height fits seven 25 px rows: the last row's lamps are centred at y 162 with
			// radius 12, spanning 150 to 174.
			bitmapStartLights = Bitmap.createBitmap(50, 174, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapStartLights);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.drawColor(Color.argb(0, 0, 0, 0));
			int colInner = 0;
			int colOuter = 0;
			
			for (int i = 0; i < 7; i++) {
				// Dim default colour per row: rows 0 and 1 dark red, rows 2 to 4 olive, rows 5 and
				// 6 dark green, each with a black rim.
				switch (i) {
					case 0:
					case 1:
						colInner = Color.rgb(200, 0, 0);
						colOuter = Color.BLACK;
						break;
					case 2:
					case 3:
					case 4:
						colInner = Color.rgb(128, 128, 0);
						colOuter = Color.BLACK;
						break;
					case 5:
					case 6:
						colInner = Color.rgb(0, 128, 0);
						colOuter = Color.BLACK;
						break;
				}
				
				// A lit row switches to its bright colour, with the dim colour as its rim.
				if ((i == 0 && pRed1) ||
							(i == 1 && pRed2)) {
					colInner = Color.RED;
					colOuter = Color.rgb(200, 0, 0);
				}
				else if ((i == 2 && pOrange1) ||
							(i == 3 && pOrange2) ||
							(i == 4 && pOrange3)) {
					colInner = Color.rgb(255, 200, 0);
					colOuter = Color.rgb(128, 128, 0);
				}
				else if (((i == 5) || (i == 6)) && pGreen) {
					colInner = Color.GREEN;
					colOuter = Color.rgb(0, 128, 0);
				}
				
				// Each row has two lamps, at x 12 and 38. Each is a radius 12 rim with a radius 10
				// fill on top, leaving a 2 px ring.
				paint.setColor(colOuter);
				canvas.drawCircle(12, (i * 25) + 12, 12, paint);
				canvas.drawCircle(38, (i * 25) + 12, 12, paint);
				paint.setColor(colInner);
				canvas.drawCircle(12, (i * 25) + 12, 10, paint);
				canvas.drawCircle(38, (i * 25) + 12, 10, paint);
			}
			
			loadedStartLightsIndex = startLightStage;
		}
		
		canvasGame.drawBitmap(bitmapStartLights, (widthScreen / 2) - (bitmapStartLights.getWidth() / 2), (heightScreen / 2) - (bitmapStartLights.getHeight() / 2), null);
	}

	/**
	 * Creates the paint, the SceneData hand-off object and the view built around this loop.
	 * Size-dependent setup and asset loading wait for the first onDraw, when the canvas size is
	 * known.
	 */
	public CraigsRaceDrawLoopStandardGfx(CraigsRaceActivity context) {
		super(context);
		
		paint = new Paint();
		sceneDataTransfer = new SceneDataTransfer();
		view = new CraigsRaceDrawLoopStandardGfxView(this, context);
		
		hasInitialised = false;
		running = true;
	}
	
	@Override
	public View getView() {
		return view;
	}
	
	/**
	 * Recomputes all size-dependent values for the canvas and allocates a new frame buffer cleared
	 * to grass green. VIEW_DISTANCE is the distance from screen centre to corner in scene units:
	 * 800x480 at zoom 1 gives hypot(400, 240), about 466, and at zoom 2 it gives 233.
	 */
	private void initialiseSceen(int width, int height) {
		widthScreen = width;
		heightScreen = height;
		
		SharedPreferences settings = parent.getSharedPreferences("craigsRacePrefs", Context.MODE_PRIVATE);
		requestedZoom = PreferencesActivity.getZoomLevel(settings);
		VIEW_DISTANCE = (int)(Math.hypot(widthScreen / 2, heightScreen / 2) / requestedZoom);
		
		CENTER_SCREEN_NON_TRANSFORMED[0] = widthScreen / 2;
		CENTER_SCREEN_NON_TRANSFORMED[1] = heightScreen / 2;
		CAR_SCREEN_X = widthScreen / 2;
		// The car sits 50 px above the bottom in landscape and 120 px above it in portrait.
		if (width > height) {
			CAR_SCREEN_Y = heightScreen - 50;
		}
		else {
			CAR_SCREEN_Y = heightScreen - 120;
		}
		
		bitmapGame = Bitmap.createBitmap(widthScreen, heightScreen, Bitmap.Config.RGB_565);
		canvasGame = new Canvas(bitmapGame);
		canvasGame.drawColor(Color.rgb(10, 150, 10));
		paint.setAntiAlias(true);
	}
	
	/**
	 * One-time loading on the first onDraw. It shows the loading screen, reads the zoom, sound,
	 * music and controls preferences, then builds the digit, steering wheel and scenery bitmaps.
	 * Scenery scaling uses requestedZoom, so it must come after the preference read.
	 */
	private void initialiseGame(Canvas canvasScreen) {
    	drawLoadingMessage(canvasScreen, parent.getText(R.string.lblLoading).toString(), false);
    	
    	SharedPreferences settings = parent.getSharedPreferences("craigsRacePrefs", Context.MODE_PRIVATE);
        requestedZoom = PreferencesActivity.getZoomLevel(settings);

        useSound = PreferencesActivity.getUseSound(settings);
        useMusic = PreferencesActivity.getUseMusic(settings);
        musicVolume = PreferencesActivity.getMusicVolume(settings);
		screenControlsBitmap = createScreenControlsBitmap(settings);
		showControls = PreferencesActivity.getShowControls(settings);
		
		createNumbersBitmap();
    	createSteeringWheelBitmaps();
    	loadBitmapsScenery();
	}
	
	/**
	 * Race-specific setup, run from onDraw. It prepares music if enabled and, unless doingRetry is
	 * set, rebuilds the mini-map, its three dots, the car sprites, the name labels and the track
	 * name bitmap. On a retry, those bitmaps from the previous race are kept.
	 */
	private void initialiseRace() {
		if (useMusic) {
			prepareBackgorundMusic(parent);
		}
		
		if (!doingRetry) {
			bitmapMap = createMapBitmap();
			bitmapMapDotBlue = createMapDot(0);
			bitmapMapDotRed = createMapDot(1);
			bitmapMapDotYellow = createMapDot(2);
			
	    	loadBitmapsCars();
	    	
	    	// Name label bitmaps and their half widths are made only for opponents that have a
	    	// name.
	    	if (replayOpponent1Name != null) {
	        	opponent1Name = createOpponentNameBitmap(replayOpponent1Name);
	        	opponent1NameWidthHalf = opponent1Name.getWidth() / 2;
			}
			if (replayOpponent2Name != null) {
	        	opponent2Name = createOpponentNameBitmap(replayOpponent2Name);
	        	opponent2NameWidthHalf = opponent2Name.getWidth() / 2;
			}
			if (replayOpponent3Name != null) {
	        	opponent3Name = createOpponentNameBitmap(replayOpponent3Name);
	        	opponent3NameWidthHalf = opponent3Name.getWidth() / 2;
			}
	    	
			Paint paintName = new Paint();
			paintName.setColor(Color.rgb(32, 32, 32));
			paintName.setTextSize(24);
			paintName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));       
			bitmapTrackName = createTextBitmap(paintName, trackName);
		}
	}
	
	/**
	 * True while a race setup has been requested and onDraw has not yet run it.
	 */
	@Override
	public boolean isRequestInitialiseRace() {
		return requestInitialiseRace;
	}
	
	/**
	 * May be called from any thread: the flag is volatile, and postInvalidate queues a redraw in
	 * which onDraw runs initialiseRace.
	 */
	@Override
	public void requestInitialiseRace() {
		requestInitialiseRace = true;
		view.postInvalidate();
	}
	
	/**
	 * Only clears running. onDraw then stops taking new scenes and keeps showing the last frame.
	 */
	@Override
	public void stop() {
		running = false;
	}
	
	/**
	 * Each call does at most one of these: the game-loop message screen, race setup, a full new
	 * frame, or a re-copy of the last frame. The size check and one-time loading run first,
	 * because every later step draws into bitmapGame.
	 */
	protected void onDraw(Canvas canvasScreen) {
		// Check if screen rotated or onDraw is being called as screen is shown for first time.
		if ((widthScreen != canvasScreen.getWidth()) || (heightScreen != canvasScreen.getHeight())) {
			initialiseSceen(canvasScreen.getWidth(), canvasScreen.getHeight());
		}

		if (!hasInitialised) {
			initialiseGame(canvasScreen);
			hasInitialised = true;
		}
    	
		// While the game loop has a message to show, draw it with progress and redraw.
		if (gameLoopMessage != null) {
			drawLoadingMessage(canvasScreen, gameLoopMessage, true);
			// Sleeping 200 ms before invalidating limits the message screen to about five redraws
			// a second, and each redraw advances the progress animation. An interrupt ends the
			// cycle without scheduling another redraw.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
			view.invalidate();
			return;
		}
		
		// Race setup gets its own pass; the invalidate makes the next onDraw draw a frame with the
		// new bitmaps.
		if (requestInitialiseRace) {
			requestInitialiseRace = false;
			initialiseRace();
			view.invalidate();
			return;
		}
		
		// Check if game main loop has changed SceneData.
	    if (sceneDataTransfer.isReadyForDraw  && running) {
	    	// Swap SceneData between threads.	    	
	    	synchronized (sceneDataTransfer) {
	    		// While paused, the frozen scene is kept and only the message is copied into it,
	    		// so pause text can still change. The transfer object keeps its own scene.
	    		if ((pauseGame) && (sceneData != null)) {
	    			sceneData.message = sceneDataTransfer.sceneData.message;
	    		}
	    		else {
	    			// Carry out the following swap without being affected by the main game loop changing scenedata.
	    			sceneDataTmp = sceneData;
	    			sceneData = sceneDataTransfer.sceneData;
	    			// The game loop gets back the scene just drawn to fill next, so the two
	    			// objects alternate between the threads.
	    			sceneDataTransfer.sceneData = sceneDataTmp;
	    		}
	    		// Cleared under the lock, so this scene is not taken again until the game loop
	    		// marks a new one ready.
	    		sceneDataTransfer.isReadyForDraw = false;
	    	}
	    	
	    	// Music plays only while enabled and not paused, and the flag limits start and pause
	    	// to one call per change. The stored volume is divided by 100 for both channels, so 80
	    	// becomes 0.8.
	    	if (useMusic && !pauseGame) {
		    	if (!soundBackgroundMusicPlaying) {
		    		mediaPlayerBackgroundMusic.start();
			    	mediaPlayerBackgroundMusic.setVolume(musicVolume / 100, musicVolume / 100);
		    		soundBackgroundMusicPlaying = true;
		    	}
	    	}
	    	else {
	    		if (soundBackgroundMusicPlaying) {
		    		mediaPlayerBackgroundMusic.pause();
	    			soundBackgroundMusicPlaying = false;
	    		}	    		
	    	}
	    	
	    	// Each skid sound follows its volume in the scene. It is started when the volume first
	    	// rises above zero, its volume is updated every frame, and it is paused when the
	    	// volume is zero, sound is off or the game is paused.
	    	if (useSound && !pauseGame && sceneData.soundSkidHighPitchVolume > 0) {
		    	if (!soundSkidHighPlaying) {
		    		parent.mediaPlayerTyreSkidHigh.start();
		    		soundSkidHighPlaying = true;
		    	}
		    	parent.mediaPlayerTyreSkidHigh.setVolume(sceneData.soundSkidHighPitchVolume, sceneData.soundSkidHighPitchVolume);
		    }
	    	else {
	    		if (soundSkidHighPlaying) {
		    		parent.mediaPlayerTyreSkidHigh.pause();
	    			soundSkidHighPlaying = false;
	    		}	    		
	    	}

	    	if (useSound && !pauseGame && sceneData.soundSkidLowPitchVolume > 0) {
		    	if (!soundSkidLowPlaying) {
		    		parent.mediaPlayerTyreSkidLow.start();
		    		soundSkidLowPlaying = true;
		    	}
		    	parent.mediaPlayerTyreSkidLow.setVolume(sceneData.soundSkidLowPitchVolume, sceneData.soundSkidLowPitchVolume);
		    }
	    	else {
	    		if (soundSkidLowPlaying) {
		    		parent.mediaPlayerTyreSkidLow.pause();
	    			soundSkidLowPlaying = false;
	    		}	    		
	    	}

	    	// Eases zoomLevel toward requestedZoom by 0.1 per drawn frame and snaps once within
	    	// 0.1. From 1.0 to 1.5 it steps through about 1.1, 1.2, 1.3 and 1.4, then 1.5.
	    	if (requestedZoom < zoomLevel - 0.1f) {
	    		zoomLevel -= 0.1f;
	    	}
	    	else if (requestedZoom > zoomLevel + 0.1f) {
	    		zoomLevel += 0.1f;
	    	}
	    	else {
	    		zoomLevel = requestedZoom;
	    	}
	    	
	    	canvasGame.setDrawFilter(antiAliasOff);
	    	// Background is pale grey-blue for snow tracks and grass green otherwise.
	    	if (trackBackground == TRACK_BACKGROUND_SNOW) {
	    		canvasGame.drawColor(Color.rgb(200, 200, 210));
	    	}
	    	else {
		    	canvasGame.drawColor(Color.rgb(10, 150, 10));
	    	}

	    	// The game loop's scene matrix maps scene coordinates to screen pixels for the track,
	    	// lines and skid marks.
	    	canvasGame.setMatrix(sceneData.matrixScene);
	    	 
	    	paint.setStyle(Paint.Style.FILL);
	    	// Only pieces flagged visible in the scene are filled. The colour depends on the
	    	// surface type, and its shade alternates with index parity so piece boundaries show;
	    	// pieces 4 and 5 of surface 1 get greys of 128 and 138.
	    	for (counter = 0; counter < trkPieces.length; counter++) {
	    		if (sceneData.trkVisible[counter]) {
	    			switch (trkPieces[counter].typeSurface) {
						case 1:
							if ((counter % 2) == 0) {
								paint.setColor(Color.rgb(128, 128, 128));
							}
							else {
								paint.setColor(Color.rgb(138, 138, 138));
							}
							break;
						case 2:
							if ((counter % 2) == 0) {
								paint.setColor(Color.rgb(192, 128, 64));
							}
							else {
								paint.setColor(Color.rgb(197, 123, 69));
							}
							break;
						default:
							if ((counter % 2) == 0) {
								paint.setColor(Color.rgb(215, 215, 225));
							}
							else {
								paint.setColor(Color.rgb(220, 220, 230));
							}
							break;
					}
		    		canvasGame.drawPath(trkPieces[counter].trackPath, paint);
	    		}
	    	}
	    	
	    	paint.setStyle(Paint.Style.STROKE);
	    	// Lines are culled by their bounding box against a square of half-side VIEW_DISTANCE
	    	// around the transformed screen centre. Only the start/finish and thin white types are
	    	// drawn.
	    	for (counter = 0; counter < lines.length; counter++) {
	    		if (lines[counter].bounds.intersects(sceneData.CENTER_SCREEN_TRANSFORMED_X - VIEW_DISTANCE, sceneData.CENTER_SCREEN_TRANSFORMED_Y - VIEW_DISTANCE, sceneData.CENTER_SCREEN_TRANSFORMED_X + VIEW_DISTANCE, sceneData.CENTER_SCREEN_TRANSFORMED_Y + VIEW_DISTANCE)) {
		    		switch (lines[counter].type) {
						case TrackLine.LINE_TYPE_START_FINISH: // finish line
							paint.setStrokeWidth(4);
			    			paint.setColor(Color.WHITE);
			    			canvasGame.drawPath(lines[counter].path, paint);
			    			paint.setColor(Color.BLACK);
			    			// The dashes over the white stroke give alternating black and white.
			    			// The effect is cleared right after, so later strokes are solid.
			    			paint.setPathEffect(FINISH_LINE_DASH_EFFECT);
				    		canvasGame.drawPath(lines[counter].path, paint);
				    		paint.setPathEffect(null);
							break;
						case TrackLine.LINE_TYPE_STRAIGHT_WHITE_THIN: // inner line
							paint.setStrokeWidth(2);
			    			paint.setColor(Color.WHITE);
			    			canvasGame.drawPath(lines[counter].path, paint);
							break;
						default:
							break;
					}
	    		}
	    	}
	    	
	    	// Vibrates only once a surface type has been recorded: a 50 ms pulse on each change of
	    	// onTrackType, and while it is 0, a 20 ms pulse on every frame number divisible by 15.
	    	if ((myVibratorService != null) && (wasOnTrackType != -1)) {
	    		if (wasOnTrackType != sceneData.onTrackType) {
					myVibratorService.vibrate(50);
					wasOnTrackType = sceneData.onTrackType;
	    		}
	    		
	    		if ((sceneData.onTrackType == 0) && ((sceneData.frame % 15) == 0)) {
	    			myVibratorService.vibrate(20);
	    		}
	    	}
	    	else {
	    		wasOnTrackType = sceneData.onTrackType;
	    	}

	    	// Skid marks are drawn black at alpha 40 and 4 px wide. Each mark holds numPoints x,y
	    	// pairs in points, drawn as numPoints-1 joined segments, and marks with fewer than two
	    	// points are skipped. The four wheels' collections are drawn the same way.
	    	paint.setColor(Color.BLACK);
	    	paint.setStyle(Paint.Style.FILL);
    		paint.setStrokeWidth(4);
	    	paint.setAlpha(40);
	    	for (counter = 0; counter < sceneData.skidMarksRearLeft.collection.length; counter++) {
    			if (sceneData.skidMarksRearLeft.collection[counter].numPoints > 1) {
    				SkidMark skid = sceneData.skidMarksRearLeft.collection[counter];
		    		for (secondaryCounter = 0; secondaryCounter < skid.numPoints - 1; secondaryCounter++) {
		    			canvasGame.drawLine(skid.points[secondaryCounter * 2], skid.points[(secondaryCounter * 2) + 1], skid.points[(secondaryCounter + 1) * 2], skid.points[((secondaryCounter + 1) * 2) + 1], paint);
		    		}
    			}
	    	}
	    	for (counter = 0; counter < sceneData.skidMarksRearRight.collection.length; counter++) {
    			if (sceneData.skidMarksRearRight.collection[counter].numPoints > 1) {
    				SkidMark skid = sceneData.skidMarksRearRight.collection[counter];
		    		for (secondaryCounter = 0; secondaryCounter < skid.numPoints - 1; secondaryCounter++) {
		    			canvasGame.drawLine(skid.points[secondaryCounter * 2], skid.points[(secondaryCounter * 2) + 1], skid.points[(secondaryCounter + 1) * 2], skid.points[((secondaryCounter + 1) * 2) + 1], paint);
		    		}
    			}
	    	}
	    	for (counter = 0; counter < sceneData.skidMarksFrontLeft.collection.length; counter++) {
    			if (sceneData.skidMarksFrontLeft.collection[counter].numPoints > 1) {
    				SkidMark skid = sceneData.skidMarksFrontLeft.collection[counter];
		    		for (secondaryCounter = 0; secondaryCounter < skid.numPoints - 1; secondaryCounter++) {
		    			canvasGame.drawLine(skid.points[secondaryCounter * 2], skid.points[(secondaryCounter * 2) + 1], skid.points[(secondaryCounter + 1) * 2], skid.points[((secondaryCounter + 1) * 2) + 1], paint);
		    		}
    			}
	    	}
	    	for (counter = 0; counter < sceneData.skidMarksFrontRight.collection.length; counter++) {
    			if (sceneData.skidMarksFrontRight.collection[counter].numPoints > 1) {
    				SkidMark skid = sceneData.skidMarksFrontRight.collection[counter];
		    		for (secondaryCounter = 0; secondaryCounter < skid.numPoints - 1; secondaryCounter++) {
		    			canvasGame.drawLine(skid.points[secondaryCounter * 2], skid.points[(secondaryCounter * 2) + 1], skid.points[(secondaryCounter + 1) * 2], skid.points[((secondaryCounter + 1) * 2) + 1], paint);
		    		}
    			}
	    	}
	    	

	    	// Back to screen pixels for the mini-map and its dots, which are drawn at fixed
	    	// positions.
	    	canvasGame.setMatrix(null);
	    	canvasGame.drawBitmap(bitmapMap, 0, 0, null);
	    	

   		    // Replay values are ten times scene coordinates: X/10 (integer division) times
   		    // SCALE_MAP gives map pixels, then 3 is subtracted. Replay dots show only while the
   		    // frame is below maxTimeAllowed and the replay reaches that frame; the player's yellow
   		    // dot always shows.
   		    if (sceneData.frame < maxTimeAllowed) {
	    		if ((replayDataPlayerTarget != null) && (replayDataPlayerTarget.length > sceneData.frame)) {
		    		canvasGame.drawBitmap(bitmapMapDotRed, ((replayDataPlayerTarget[sceneData.frame][REPLAY_DATA_X] / 10) * SCALE_MAP) - 3, ((replayDataPlayerTarget[sceneData.frame][REPLAY_DATA_Y] / 10) * SCALE_MAP) - 3, null);
	    		}
		    	if ((replayDataOpponent1 != null) && (replayDataOpponent1.length > sceneData.frame)) {
		    		canvasGame.drawBitmap(bitmapMapDotBlue, ((replayDataOpponent1[sceneData.frame][REPLAY_DATA_X] / 10) * SCALE_MAP) - 3, ((replayDataOpponent1[sceneData.frame][REPLAY_DATA_Y] / 10) * SCALE_MAP) - 3, null);
		    	}
		    	if ((replayDataOpponent2 != null) && (replayDataOpponent2.length > sceneData.frame)) {
		    		canvasGame.drawBitmap(bitmapMapDotBlue, ((replayDataOpponent2[sceneData.frame][REPLAY_DATA_X] / 10) * SCALE_MAP) - 3, ((replayDataOpponent2[sceneData.frame][REPLAY_DATA_Y] / 10) * SCALE_MAP) - 3, null);
		    	}
		    	if ((replayDataOpponent3 != null) && (replayDataOpponent3.length > sceneData.frame)) {
		    		canvasGame.drawBitmap(bitmapMapDotBlue, ((replayDataOpponent3[sceneData.frame][REPLAY_DATA_X] / 10) * SCALE_MAP) - 3, ((replayDataOpponent3[sceneData.frame][REPLAY_DATA_Y] / 10) * SCALE_MAP) - 3, null);
		    	}
   		    }

		    canvasGame.drawBitmap(bitmapMapDotYellow, (sceneData.carX * SCALE_MAP) - 3, (sceneData.carY * SCALE_MAP) - 3, null);
	    	
	    	// Ghosts are drawn at alpha 150. Slots 0 to 2 are the opponents and slot 3 is the
	    	// player's target replay, each using its matching unzoomed half sizes. A slot is
	    	// skipped when its replay is null or has ended.
	    	paint.setAlpha(150);
	    	int[][] replayData;
	    	int carWidthHalf;
	    	int carHeightHalf;
	    	for (counter = 0; counter < 4; counter++) {
	    		 replayData = null;
	    		 carWidthHalf = 0;
	    		 carHeightHalf = 0;
	    		 
				switch (counter) {
				case 0:
					replayData = replayDataOpponent1;
					carWidthHalf = carWidthOpponent1Half;
					carHeightHalf = carHeightOpponent1Half;
					break;
				case 1:
					replayData = replayDataOpponent2;
					carWidthHalf = carWidthOpponent2Half;
					carHeightHalf = carHeightOpponent2Half;
					break;
				case 2:
					replayData = replayDataOpponent3;
					carWidthHalf = carWidthOpponent3Half;
					carHeightHalf = carHeightOpponent3Half;
					break;
				case 3:
					replayData = replayDataPlayerTarget;
					carWidthHalf = carWidthOursHalf;
					carHeightHalf = carHeightOursHalf;
					break;
				}
				
	    		if ((replayData != null) && (sceneData.frame < replayData.length)) {
	    			// Ghost's top-left corner in scene units: the replay position divided by 10,
	    			// minus the half size.
	    			float replayPtX = (replayData[sceneData.frame][REPLAY_DATA_X] / 10f) - carWidthHalf;
	    			float replayPtY = (replayData[sceneData.frame][REPLAY_DATA_Y] / 10f) - carHeightHalf;
					// Culls ghosts whose corner lies beyond VIEW_DISTANCE from the transformed
					// screen centre, as tested by circleContainsPoint.
					if (CraigsRaceDrawLoopOpenGL.circleContainsPoint((int)replayPtX, (int)replayPtY, VIEW_DISTANCE, sceneData.CENTER_SCREEN_TRANSFORMED_X, sceneData.CENTER_SCREEN_TRANSFORMED_Y)) {
		    			// Builds a scene-to-screen transform: the car's screen position, a
		    			// rotation by -motionDir (radians to degrees), zoom, and the offset from
		    			// the player's car. It then moves to the ghost's corner and turns by its
		    			// stored direction about its centre.
		    			matrixTransform.reset();
		    			matrixTransform.preTranslate(CAR_SCREEN_X, CAR_SCREEN_Y);
		    			matrixTransform.preRotate((0f - sceneData.motionDir) * 57.295826f);
		    			matrixTransform.preScale(zoomLevel, zoomLevel);
		    			matrixTransform.preTranslate(-sceneData.carX, -sceneData.carY);
		    			matrixTransform.preTranslate(replayPtX, replayPtY);
		    			matrixTransform.preRotate(replayData[sceneData.frame][REPLAY_DATA_DIR], carWidthHalf, carHeightHalf);
		    			
		    			// Maps the ghost's centre to screen pixels for its name label, then
		    			// removes the matrix zoom, because the bitmap was already scaled by
		    			// requestedZoom at load time.
		    			opponentNamePos[0] = carWidthHalf;
		    			opponentNamePos[1] = carHeightHalf;
		    			matrixTransform.mapPoints(opponentNamePos);
		    			matrixTransform.preScale(1 / zoomLevel, 1 / zoomLevel);
		    			// Labels are drawn with the identity matrix, centred horizontally under
		    			// the car, 2 px below its zoomed half height. The player's ghost in slot 3
		    			// has no label.
		    			if (counter == 0) {
					    	canvasGame.setMatrix(null);
					    	canvasGame.drawBitmap(opponent1Name, opponentNamePos[0] - opponent1NameWidthHalf, opponentNamePos[1] + carHeightOpponent1HalfWithZoom + 2, null);
		    			}
		    			else if (counter == 1) {
					    	canvasGame.setMatrix(null);
					    	canvasGame.drawBitmap(opponent2Name, opponentNamePos[0] - opponent2NameWidthHalf, opponentNamePos[1] + carHeightOpponent2HalfWithZoom + 2, null);
		    			}
		    			else if (counter == 2) {
					    	canvasGame.setMatrix(null);
					    	canvasGame.drawBitmap(opponent3Name, opponentNamePos[0] - opponent3NameWidthHalf, opponentNamePos[1] + carHeightOpponent3HalfWithZoom + 2, null);
		    			}
					    
		    			// Restores the ghost transform for the car bitmap, which is drawn at its
		    			// local origin.
		    			canvasGame.setMatrix(matrixTransform);

		    			switch (counter) {
						case 0:
							canvasGame.drawBitmap(opponent1Car, 0, 0, paint);
							break;
						case 1:
							canvasGame.drawBitmap(opponent2Car, 0, 0, paint);
							break;
						case 2:
							canvasGame.drawBitmap(opponent3Car, 0, 0, paint);
							break;
						case 3:
							canvasGame.drawBitmap(ourGhostCar, 0, 0, paint);
							break;
						}
					}
				}
	    	}

	    	// The player's car is centred at CAR_SCREEN_X/Y and turned only by carDir minus
	    	// motionDir, matching the -motionDir rotation applied to the ghosts.
	    	matrixTransform.reset();
	    	matrixTransform.preTranslate(CAR_SCREEN_X - carWidthOursHalfWithZoom, CAR_SCREEN_Y - carHeightOursHalfWithZoom);
	    	matrixTransform.preRotate((float)Math.toDegrees(sceneData.carDir - sceneData.motionDir), carWidthOursHalfWithZoom, carHeightOursHalfWithZoom);
	    	canvasGame.setMatrix(matrixTransform);
	    	canvasGame.drawBitmap(ourCar, 0, 0, null);
	    						
	    	canvasGame.setMatrix(null);
	    	// Countdown digits are drawn 20 px above the bottom, starting 6 px left of
	    	// CAR_SCREEN_X per digit: 123 starts 18 px left and draws 1, 2 and 3 with 1 px gaps.
	    	// Above 5 seconds they draw at alpha 60; from 5 down they keep the alpha of 150 left
	    	// over from the ghosts.
	    	if (sceneData.secondsRemaining > 0) {
	    		if (sceneData.secondsRemaining > 5) {
	    			paint.setAlpha(60);
	    		}

	    		if (sceneData.secondsRemaining > 99) {
	    			counter = CAR_SCREEN_X - 18;
	    		}
	        	else if (sceneData.secondsRemaining > 9) {
	    			counter = CAR_SCREEN_X - 12;
	    		}
	        	else {
	    			counter = CAR_SCREEN_X - 6;
	    		}
	        	
	        	if (sceneData.secondsRemaining > 99) {
	    			secondaryCounter = sceneData.secondsRemaining / 100 % 10;
	    			canvasGame.drawBitmap(bitmapNumbers[secondaryCounter], counter, heightScreen - 20, paint);
	    			counter += bitmapNumbers[secondaryCounter].getWidth() + 1;
	        	}
	        	if (sceneData.secondsRemaining > 9) {
	    			secondaryCounter = sceneData.secondsRemaining / 10 % 10;
	    			canvasGame.drawBitmap(bitmapNumbers[secondaryCounter], counter, heightScreen - 20, paint);
	    			counter += bitmapNumbers[secondaryCounter].getWidth() + 1;
	        	}
	        	secondaryCounter = sceneData.secondsRemaining % 10;
	    		canvasGame.drawBitmap(bitmapNumbers[secondaryCounter], counter, heightScreen - 20, paint);
	    	}

	    	// The track name shows only on frame 1, centred near the top.
	    	if (sceneData.frame == 1) {
    			canvasGame.drawBitmap(bitmapTrackName, CAR_SCREEN_X - bitmapTrackName.getWidth()/2, 20, null);
	    	}
	    	
	    	// Start lights are drawn until start_light_frames passes the end of the green stage.
	    	if (sceneData.start_light_frames < START_LIGHTS_GREEN_FINISH_FRAME) {
	    		drawStartLights(sceneData.start_light_frames);
	    	}
	    	
	    	// The overlay text bitmap is cached and rebuilt only when the message text changes.
	    	// Messages over 45 characters use text size 12 instead of 14.
	    	if (sceneData.message != null) {
	    		if ((gameLoopOverlayMessageOld == null) || (!sceneData.message.contentEquals(gameLoopOverlayMessageOld))) {
	                Paint paint = new Paint();
	                paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	                if (sceneData.message.length() > 45) {
	                	paint.setTextSize(12);
	                }
	                else {
	                	paint.setTextSize(14);
	                }
	                
	    			gameLoopOverlayMessageBmp = createTextBitmap(paint, sceneData.message);
	    			gameLoopOverlayMessageOld = sceneData.message;
	    		}
	    		canvasGame.drawBitmap(gameLoopOverlayMessageBmp, (widthScreen / 2) - (gameLoopOverlayMessageBmp.getWidth() / 2), (heightScreen / 2) - (gameLoopOverlayMessageBmp.getHeight() / 2), null);
	    	}
    	    
	    	if (showControls) {
	    		// Wheel frame index is 25 + (int)(controlTurnPercent * 25), so 0.5 gives 37,
	    		// turned 48 degrees, and the range -1 to 1 maps to frames 0 to 50.
	    		canvasGame.drawBitmap(steeringWheelBitmap[25 + (int)(sceneData.controlTurnPercent * 25)], STEERING_WHEEL_MARGIN, heightScreen - STEERING_WHEEL_DIAMETER - STEERING_WHEEL_MARGIN, null);
	    		
				// Speed bars right of the wheel grow up from the bottom margin by the wheel
				// diameter times the percent. Forward is green at +10 to +15 px and reverse is red
				// at +3 to +8 px; for example, 0.5 with a 100 px wheel gives a bar 50 px tall.
				if (sceneData.controlSpeedPercent > 0) {
					paint.setColor(Color.GREEN);
					canvasGame.drawRect(STEERING_WHEEL_DIAMETER + STEERING_WHEEL_MARGIN + 10, heightScreen - STEERING_WHEEL_MARGIN, STEERING_WHEEL_DIAMETER + STEERING_WHEEL_MARGIN + 15, heightScreen - STEERING_WHEEL_MARGIN - (STEERING_WHEEL_DIAMETER * sceneData.controlSpeedPercent), paint);
			    }
			    if (sceneData.controlSpeedPercent < 0) {
					paint.setColor(Color.RED);
					canvasGame.drawRect(STEERING_WHEEL_DIAMETER + STEERING_WHEEL_MARGIN + 3, heightScreen - STEERING_WHEEL_MARGIN, STEERING_WHEEL_DIAMETER + STEERING_WHEEL_MARGIN + 8, heightScreen - STEERING_WHEEL_MARGIN - (STEERING_WHEEL_DIAMETER * (0 - sceneData.controlSpeedPercent)), paint);
			    }
	    	}
	    	
	    	// The on-screen controls bitmap, when there is one, is centred under the car,
	    	// SCREEN_CONTROLS_MARGIN above the bottom.
	    	if (screenControlsBitmap != null) {
	    		canvasGame.drawBitmap(screenControlsBitmap, CAR_SCREEN_X - (screenControlsBitmap.getWidth() / 2), heightScreen - screenControlsBitmap.getHeight() - SCREEN_CONTROLS_MARGIN, null);
	    	}

	    	// Copies the finished frame to the view's canvas in one draw.
	    	canvasScreen.setMatrix(null);
	    	canvasScreen.drawBitmap(bitmapGame, 0, 0, null);
	    	
	    	return;
	    }
	    else {
	    	// With no new scene, the last frame is copied again so the view is not left blank.
	    	canvasScreen.setMatrix(null);
	    	canvasScreen.drawBitmap(bitmapGame, 0, 0, null);
	    }
	}

	/**
	 * Queues a redraw from any thread; onDraw then checks whether a new scene is ready.
	 */
	@Override
	public void repaint() {
		view.postInvalidate();
	}
}
