/*
 * Renders the racing game with OpenGL ES 1.0 on a dedicated thread that draws into the surface of
 * a CraigsRaceDrawLoopOpenGLView. The surface callbacks start that thread, pass it size changes
 * and wait for it to finish. run() then creates the EGL context, loads its textures into numbered
 * slots and loops. Each pass does one of three things: it shows a loading message while one is
 * pending, or rebuilds race textures when a race start is requested, or waits on sceneDataTransfer
 * for the next scene and draws it. To draw, it swaps its SceneData with the one held there, then
 * draws ground, track, lines, scenery, skid marks, map, other cars, the player's car and the
 * on-screen controls. Each loaded slot keeps a GL texture name, a centred quad and the half sizes
 * used to position it.
 */
package com.quadebex.craig;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.quadebex.craig.common.ReplayData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The SurfaceHolder callbacks, invoked through the view's holder, start and stop a thread that
 * executes run(). The EGL context is made current on that thread in initialiseGL, and every GL
 * call in this class is made from methods reached from run().
 */
public class CraigsRaceDrawLoopOpenGL extends CraigsRaceDrawLoopBase implements SurfaceHolder.Callback, Runnable
{
	// Texture Positions
	public static final int TEXTURE_ASPHALT_WITH_CENTER_LINE = 0;
	/**
	 * Each TEXTURE_ constant is a slot index shared by textureIds, textureVerts, textureWidthHalf
	 * and textureHeightHalf. Slots run from 0 to 60 without gaps, which is why TEXTURE_COUNT is
	 * 61. run() also binds whatever slot a track piece stores in its texture field.
	 */
	public static final int TEXTURE_ASPHALT_CENTER_LINE_DOUBLE = 1;
	public static final int TEXTURE_RACETRACK = 2;
	public static final int TEXTURE_RACETRACK_RED_WHITE = 3;
	public static final int TEXTURE_DIRT = 4;
	public static final int TEXTURE_SNOW_TRACK = 5;	
	private static final int TEXTURE_SNOW = 6;
	private static final int TEXTURE_GRASS = 7;	
	public static final int TEXTURE_CAR_YELLOW = 8;
	private static final int TEXTURE_CAR_RED = 9;
	private static final int TEXTURE_CAR_BLUE_1 = 10;
	private static final int TEXTURE_CAR_BLUE_2 = 11;
	private static final int TEXTURE_CAR_BLUE_3 = 12;
	private static final int TEXTURE_CAR_SUV_YELLOW = 13;
	private static final int TEXTURE_CAR_SUV_BLUE = 14;
	private static final int TEXTURE_CAR_SUV_RED = 15;
	private static final int TEXTURE_SCOOTER_YELLOW = 16;
	private static final int TEXTURE_SCOOTER_BLUE = 17;	
	private static final int TEXTURE_SCOOTER_RED = 18;
	private static final int TEXTURE_MOTORBIKE_YELLOW = 19;
	private static final int TEXTURE_MOTORBIKE_BLUE = 20;	
	private static final int TEXTURE_MOTORBIKE_RED = 21;
	private static final int TEXTURE_F1_YELLOW = 22;
	private static final int TEXTURE_F1_BLUE = 23;	
	private static final int TEXTURE_F1_RED = 24;
	private static final int TEXTURE_TREE_GREEN = 25;
	private static final int TEXTURE_TREE_GREEN_FALLEN = 26;
	private static final int TEXTURE_TREE_BROWN = 27;
	private static final int TEXTURE_TREE_BROWN_FALLEN = 28;	
	private static final int TEXTURE_TREE_WHITE = 29;
	private static final int TEXTURE_TREE_WHITE_FALLEN = 30;	
	private static final int TEXTURE_GRANDSTAND = 31;	
	private static final int TEXTURE_START_GRID_LINES = 32;
	private static final int TEXTURE_OPPONENT_1_NAME = 33;
	private static final int TEXTURE_OPPONENT_2_NAME = 34;
	private static final int TEXTURE_OPPONENT_3_NAME = 35;
	private static final int TEXTURE_MAP = 36;
	private static final int TEXTURE_MAP_YELLOW_DOT = 37;
	private static final int TEXTURE_MAP_RED_DOT = 38;
	private static final int TEXTURE_MAP_BLUE_DOT = 39;
	private static final int TEXTURE_NUM_0 = 40;
	private static final int TEXTURE_NUM_1 = 41;
	private static final int TEXTURE_NUM_2 = 42;
	private static final int TEXTURE_NUM_3 = 43;
	private static final int TEXTURE_NUM_4 = 44;
	private static final int TEXTURE_NUM_5 = 45;
	private static final int TEXTURE_NUM_6 = 46;
	private static final int TEXTURE_NUM_7 = 47;
	private static final int TEXTURE_NUM_8 = 48;
	private static final int TEXTURE_NUM_9 = 49;
	private static final int TEXTURE_SCREEN_CONTROLS = 50;
	private static final int TEXTURE_STEERING_WHEEL = 51;
	private static final int TEXTURE_STEERING_WHEEL_GAS_BRAKE_INDICATOR = 52;
	private static final int TEXTURE_STEERING_WHEEL_GAS = 53;
	private static final int TEXTURE_STEERING_WHEEL_BRAKE = 54;
	private static final int TEXTURE_TRACK_NAME = 55;
	private static final int TEXTURE_SCREEN_MESSAGE = 56;
	private static final int TEXTURE_START_LIGHTS = 57;
	private static final int TEXTURE_LINE_START_FINISH = 58;
	private static final int TEXTURE_LINE_RED_WHITE = 59;
	private static final int TEXTURE_LINE_WHITE = 60;	
	/**
	 * Most binds and draws in run() are guarded by this constant. When it is false, the ground
	 * quad is still drawn but with no texture bound for it.
	 */
	private static final boolean DRAW_TEXTURES = true;	
	/**
	 * Sizes every per-slot array and the glGenTextures call; a new slot needs a constant below
	 * this value and this count raised by one.
	 */
	private static final int TEXTURE_COUNT = 61;

	
	/**
	 * Surface view whose holder supplies the window for the EGL surface; getView() returns it to
	 * callers.
	 */
	private CraigsRaceDrawLoopOpenGLView view;
	/**
	 * EGL and GL handles created by initialiseGL on the draw thread; the display, surface and
	 * context are released and set to null at the end of run().
	 */
	private EGL10 egl;
	private GL10 gl;
	private EGLDisplay dpy;
	private EGLSurface surface;
	private EGLContext context;

	/**
	 * Texture coordinates (0,0), (1,0), (0,1), (1,1) with a zero third component. They match the
	 * vertex order of every centred quad in textureVerts, so a sprite shows its whole bitmap. Draw
	 * calls that only change the vertex pointer rely on this still being the active
	 * texture-coordinate array.
	 */
	private FloatBuffer textureMapingVerts;
	/**
	 * Per-slot quad of four vertices (12 floats) centred on the origin at plus and minus the
	 * slot's half width and height, built by loadTexture. A sprite is placed by translating to its
	 * centre before drawing.
	 */
	private FloatBuffer[] textureVerts;
	/**
	 * World-space ground quad centred on the origin and its repeating texture coordinates, used
	 * for grass or snow. Both are built by initialiseRace and are not rebuilt on a retry.
	 */
	private FloatBuffer backgroundVerts;
	private FloatBuffer backgroundTextureVerts;
	/**
	 * GL texture names generated once in initialiseGL. loadTexture replaces the image behind a
	 * name, so a slot can be reloaded, as the message and start lights are, without creating new
	 * names.
	 */
	private int[] textureIds;
	private SurfaceHolder sHolder;
	/**
	 * Slot indices, not GL names, chosen by setCarTextures for the player's car, the target ghost
	 * and the three opponents. run() looks up both textureIds and textureVerts with them.
	 */
	private int ourCarTexture;
	private int ourGhostCarTexture;
	private int opponent1CarTexture;
	private int opponent2CarTexture;
	private int opponent3CarTexture;	
	/**
	 * Thread executing run(); a new one is created on each surfaceCreated.
	 */
	private volatile Thread thread = null;	
	private boolean useMusic;
	private float musicVolume;	
	/**
	 * Progress step passed to createTextBitmap for loading messages, cycling from 0 to 9.
	 */
	private int loadingMessageCounter;
	/**
	 * Target zoom read from preferences, -1 until first read. run() moves zoomLevel towards this
	 * value each frame instead of jumping to it.
	 */
	private volatile float requestedZoom = -1;
	private boolean showControls;
	/**
	 * True only when createScreenControlsBitmap produced a bitmap, which is then held in
	 * TEXTURE_SCREEN_CONTROLS.
	 */
	private boolean drawScreenControls;
	/**
	 * Whether each tyre-skid player has been started and not since paused. run() uses these flags
	 * to call start() and pause() only when the state changes, rather than every frame.
	 */
	private boolean soundSkidHighPlaying;
	private boolean soundSkidLowPlaying;
	/**
	 * Set in surfaceCreated and cleared as the last step of run(), after EGL is released.
	 * surfaceDestroyed polls it to know the draw thread is done.
	 */
	private volatile boolean drawLoopRunning;
	/**
	 * Set by surfaceDestroyed on the UI thread and checked in the draw loop condition; volatile so
	 * the draw thread sees the change.
	 */
	private volatile boolean surfaceDestroyed;
	/**
	 * Set by surfaceChanged and cleared by initialiseSceenSize once the viewport and car position
	 * are recomputed on the draw thread.
	 */
	private volatile boolean resize;	
	/**
	 * Raised by requestInitialiseRace() and consumed by run(). run() clears it before calling
	 * initialiseRace, so the GL work happens on the draw thread.
	 */
	private volatile boolean requestInitialiseRace;	
	/**
	 * Stage of the start-lights bitmap currently in TEXTURE_START_LIGHTS. The field starts at 0,
	 * which no stage uses, so the first drawStartLights call always builds the bitmap.
	 */
	private int loadedStartLightsIndex;	
	
	/**
	 * Creates the scene transfer object before registering the callback, because the draw thread
	 * started from surfaceCreated synchronises on it, and so does repaint().
	 */
	public CraigsRaceDrawLoopOpenGL(final CraigsRaceActivity context) 
	{
		super(context);

		sceneDataTransfer = new SceneDataTransfer();

		view = new CraigsRaceDrawLoopOpenGLView(context);
		sHolder = view.getHolder();
		sHolder.addCallback(this);
    	sHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}
	
	public boolean isRunning()
	{
		return drawLoopRunning;
	}
	
	@Override
	public void requestInitialiseRace()
	{
		requestInitialiseRace = true;
	}
	
	@Override
	public boolean isRequestInitialiseRace()
	{
		return requestInitialiseRace;
	}
	
	@Override
	public void stop()
	{
		// Interrupts the draw thread; the InterruptedException thrown from its sleep or wait
		// leaves the loop in run(), which then releases EGL. An interrupt that arrives between
		// waits only sets the thread's flag, and the next wait or sleep throws on it.
		thread.interrupt();
	}
	
	private void initialiseGL() 
	{
		// Waits at most ten 100 ms sleeps, one second in all, for surfaceChanged to supply the
		// screen width. Once the width arrives, the remaining iterations pass without sleeping. An
		// interrupt during these sleeps is swallowed.
		if (widthScreen == 0)
		{
			for (int i = 0; i < 10; i++) 
			{
				if (widthScreen == 0) 
				{
					try 
					{
						Thread.sleep(100);
					} 
					catch (InterruptedException e) 
					{}
				}
			}
		}

		// EGL 1.0 setup: initialise the default display, choose a config, create a context and a
		// window surface on the view's holder, then make them current on this thread. Every later
		// GL call must run on this same thread.
		egl = (EGL10) EGLContext.getEGL();
		dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		egl.eglInitialize(dpy, version);

		// An attribute list holding only EGL_NONE places no constraints, so the first config the
		// display returns is used.
		int[] configSpec = 
		{
			EGL10.EGL_NONE
		};

		EGLConfig[] configs = new EGLConfig[1];
		int[] num_config = new int[1];
		egl.eglChooseConfig(dpy, configSpec, configs, 1, num_config);
		EGLConfig config = configs[0];
		context = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, null);
		surface = egl.eglCreateWindowSurface(dpy, config, sHolder, null);
		egl.eglMakeCurrent(dpy, surface, surface, context);
		gl = (GL10) context.getGL();
	
		// Fixed GL state for 2D sprite drawing: no depth test or lighting, texturing on, and
		// vertex and texture-coordinate arrays enabled for every draw.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
	
		gl.glEnable(GL10.GL_TEXTURE_2D);
			
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	
	    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); 
	    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);      
	   				
		// With GL_ONE as the source factor, a texel's colour is added unscaled and the destination
		// is scaled by one minus its alpha. Texel colours are therefore treated as already
		// multiplied by their alpha.
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);						
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// Opaque white leaves textures unchanged under GL_MODULATE. run() changes this colour only
		// for skid marks and restores it afterwards.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		textureMapingVerts = TrackPiece.makeFloatBuffer 
				(new float[]
  					{ 
						0.0f, 0.0f, 0.0f, 
						1.0f, 0.0f, 0.0f, 
						0.0f, 1.0f, 0.0f, 
						1.0f, 1.0f, 0.0f });
	
		// One entry per slot, filled as each slot is loaded. A slot that is never loaded keeps a
		// null vertex buffer and zero half sizes.
		textureVerts = new FloatBuffer[TEXTURE_COUNT];
		textureHeightHalf = new float[TEXTURE_COUNT];
		textureWidthHalf = new float[TEXTURE_COUNT];	
		textureIds = new int[TEXTURE_COUNT];

		gl.glGenTextures(TEXTURE_COUNT, textureIds, 0);		
	}
	
	private void initialiseGame()
	{			
		// Puts a plain loading message on screen first, so the screen shows something while
		// loadTextures decodes and uploads every resource bitmap.
		drawLoadingMessage(parent.getText(R.string.lblLoading).toString(), false);
	
		loadTextures();		
		
		SharedPreferences settings = parent.getSharedPreferences("craigsRacePrefs", Context.MODE_PRIVATE);
		// Sound, music and control settings are read once per draw thread start. The zoom is also
		// read again on every resize by initialiseSceenSize.
		useSound = PreferencesActivity.getUseSound(settings);
		useMusic = PreferencesActivity.getUseMusic(settings);
		musicVolume = PreferencesActivity.getMusicVolume(settings);
		
		requestedZoom = PreferencesActivity.getZoomLevel(settings);
				
		showControls = PreferencesActivity.getShowControls(settings);
		loadScreenControlsBitmap(settings);
		
		createNumbersBitmap();

		// Starts zoomLevel on the far side of the requested zoom so run() animates into it. A
		// requested zoom of 1.0 starts at 2 and steps down 0.1 per frame; a requested 3.0 starts
		// at 1 and steps up.
		if (requestedZoom < 2) zoomLevel = 2;
		else
		zoomLevel = 1;
		
		System.gc();		
	}
	
	private void loadMapBitmap()
	{
		// The map image is uploaded at its own size with nearest filtering and edge clamping; the
		// three dots use linear filtering. createMapDot's argument selects the dot: 0 is stored as
		// blue, 1 as red and 2 as yellow.
		Bitmap bitmapMap = createMapBitmap();
		loadTexture(bitmapMap, TEXTURE_MAP, 1, false, false);

		Bitmap bitmapDot = createMapDot(0);
		loadTexture(bitmapDot, TEXTURE_MAP_BLUE_DOT);
			
		bitmapDot = createMapDot(1);
		loadTexture(bitmapDot, TEXTURE_MAP_RED_DOT);
		
		bitmapDot = createMapDot(2);
		loadTexture(bitmapDot, TEXTURE_MAP_YELLOW_DOT);
	}
		
	private void loadTrackNameBitmap()
	{
		// Dark grey bold track name at size 24. run() draws it near the top of the screen only on
		// frame 1.
		Paint paintName = new Paint();
		
		paintName.setColor(Color.rgb(32,32,32));
		paintName.setTextSize(24);		
		paintName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));			
		
		Bitmap bitmapTrackName = createTextBitmap(paintName, trackName);
		loadTexture(bitmapTrackName, TEXTURE_TRACK_NAME);
	}
	
	private void setCarTextures()
	{
		//Our Car		
		switch (carType)
		{
			// The player always gets a yellow variant of carType. The target ghost gets a red
			// variant of the type stored for this track in replayDataPlayerCarTypes, and unknown
			// types fall back to the sports car textures. trackNum must already be set for the
			// race, since both this and the opponent code index by it.
			case CarSelectActivity.CAR_TYPE_SPORTS:
			{
				ourCarTexture = TEXTURE_CAR_YELLOW;
				break;
			}			
			case CarSelectActivity.CAR_TYPE_SCOOTER:
			{
				ourCarTexture = TEXTURE_SCOOTER_YELLOW;
				break;
			}
			case CarSelectActivity.CAR_TYPE_SUV:
			{
				ourCarTexture = TEXTURE_CAR_SUV_YELLOW;
				break;
			}
			case CarSelectActivity.CAR_TYPE_MOTORCYCLE:
			{
				ourCarTexture = TEXTURE_MOTORBIKE_YELLOW;
				break;
			}
			case CarSelectActivity.CAR_TYPE_RACE_CAR:
			{
				ourCarTexture = TEXTURE_F1_YELLOW;
				break;
			}
			default:
			{
				ourCarTexture = TEXTURE_CAR_YELLOW;		
				break;
			}		
		}
	
		//Ghost Car 
		switch (replayDataPlayerCarTypes[trackNum])
		{
			case CarSelectActivity.CAR_TYPE_SPORTS:
			{
				ourGhostCarTexture = TEXTURE_CAR_RED;
				break;
			}			
			case CarSelectActivity.CAR_TYPE_SCOOTER:
			{
				ourGhostCarTexture = TEXTURE_SCOOTER_RED;
				break;
			}
			case CarSelectActivity.CAR_TYPE_SUV:
			{
				ourGhostCarTexture = TEXTURE_CAR_SUV_RED;
				break;
			}
			case CarSelectActivity.CAR_TYPE_MOTORCYCLE:
			{
				ourGhostCarTexture = TEXTURE_MOTORBIKE_RED;
				break;
			}
			case CarSelectActivity.CAR_TYPE_RACE_CAR:
			{
				ourGhostCarTexture = TEXTURE_F1_RED;
				break;
			}
			default:
			{
				ourGhostCarTexture = TEXTURE_CAR_RED;		
				break;
			}		
		}	
		
		// Without stored opponent replays, each opponent gets its own sports car shade, blue 1 to
		// 3.
		if (replayDataOpponentsStored == null)
		{
			//Use default textures
			opponent1CarTexture = TEXTURE_CAR_BLUE_1;
			opponent2CarTexture = TEXTURE_CAR_BLUE_2;
			opponent3CarTexture = TEXTURE_CAR_BLUE_3;				
		}
		else
		{		
			// Each pass maps one opponent: i values 0, 1 and 2 read opponents 1, 2 and 3 and write
			// the matching texture field.
			for (int i = 0; i < 3; i++)
			{
				ReplayData replayData;

				if (i == 0)
				{
					replayData = replayDataOpponentsStored.getOpponent1();
				}
				else
				if (i == 1)
				{
					replayData = replayDataOpponentsStored.getOpponent2();
				}
				else
				{
					replayData = replayDataOpponentsStored.getOpponent3();
				}
			
				int textureToUse = 0;
				
				// A missing replay, or a sports or unknown car type, falls to the last branch,
				// which keeps the per-opponent sports car shades. Scooter, SUV, motorcycle and
				// race car each have only one blue texture, shared by all opponents.
				if (replayData != null && replayData.getCarTypes()[trackNum] == CarSelectActivity.CAR_TYPE_SCOOTER)
				{
					textureToUse = TEXTURE_SCOOTER_BLUE;
				}
				else
				if (replayData != null && replayData.getCarTypes()[trackNum] == CarSelectActivity.CAR_TYPE_SUV)
				{
					textureToUse = TEXTURE_CAR_SUV_BLUE;
				}
				else	
				if (replayData != null && replayData.getCarTypes()[trackNum] == CarSelectActivity.CAR_TYPE_MOTORCYCLE)
				{
					textureToUse = TEXTURE_MOTORBIKE_BLUE;
				}
				else	
				if (replayData != null && replayData.getCarTypes()[trackNum] == CarSelectActivity.CAR_TYPE_RACE_CAR)
				{
					textureToUse = TEXTURE_F1_BLUE;
				}
				else
				{
					if (i == 0)
					{
						textureToUse = TEXTURE_CAR_BLUE_1;
					}
					else
					if (i == 1)
					{
						textureToUse = TEXTURE_CAR_BLUE_2;				
					}
					else
					{
						textureToUse = TEXTURE_CAR_BLUE_3;								
					}
				}
				
				if (i == 0)
				{
					opponent1CarTexture = textureToUse;
				}
				else
				if (i == 1)
				{				
					opponent2CarTexture = textureToUse;				
				}
				else
				{
					opponent3CarTexture = textureToUse;
				}
			}			
		}			
	}
	
	private void initialiseRace()
	{			
		// Runs on the draw thread for each race start, including retries. Music preparation and
		// VIEW_DISTANCE are redone every time; textures and the ground quad are rebuilt only when
		// doingRetry is false.
		if (useMusic)
		{
			prepareBackgorundMusic(parent);
		}
	
		// Half the screen diagonal in world units. On an 800x480 screen at zoom 1, hypot(400, 240)
		// is about 466.5, so VIEW_DISTANCE is 466; at zoom 2 it becomes 233.
		VIEW_DISTANCE = (int) (Math.hypot(widthScreen / 2, heightScreen / 2) / requestedZoom);

		if (!doingRetry)
		{
			// Opponent names, map, track name and car slots depend on the chosen track and
			// replays, so they are rebuilt here rather than in initialiseGame.
			updateOpponentNameBitmap();	
			loadMapBitmap();		
			loadTrackNameBitmap();
		
			setCarTextures();

			// Distance from the car's screen point to a far corner, using CAR_SCREEN_X and the
			// full height because the car sits near the bottom centre. On 800x480 at zoom 1,
			// hypot(400, 480) is about 624.8, truncated to 624.
			float viewDistanceFromCar = (int) (Math.hypot(CAR_SCREEN_X, heightScreen) / requestedZoom);

			// Side of the square ground quad: twice that distance plus its remainder modulo 32.
			// With 624 this is 1248 + 0 = 1248, so the texture repeats 1248 / 32 = 39 times across
			// it.
			float backgroundSize = (viewDistanceFromCar * 2) + (viewDistanceFromCar * 2) % 32;
			float backgroundCoords[] =
				{ 
					-backgroundSize/2, -backgroundSize/2, 0.0f, 
					backgroundSize/2, -backgroundSize/2, 0.0f, 
					-backgroundSize/2, backgroundSize/2, 0.0f, 
					backgroundSize/2, backgroundSize/2, 0.0f };
				
			// Coordinates run past 1 so the repeating ground texture tiles once every 32 world
			// units. The carX % 32 shift in run() depends on this period.
			float backgroundTextureCoords[] = 
					{ 
						0.0f, 0.0f, 0.0f, 
						backgroundSize/32, 0.0f, 0.0f, 
						0.0f, backgroundSize/32, 0.0f, 
						backgroundSize/32, backgroundSize/32, 0.0f };		
			backgroundVerts = TrackPiece.makeFloatBuffer(backgroundCoords);
			backgroundTextureVerts = TrackPiece.makeFloatBuffer(backgroundTextureCoords);			
		}
	}	
	
	/**
	 * Applies a new surface size on the draw thread. It resets the matrix and viewport, rereads
	 * the zoom preference, and recomputes VIEW_DISTANCE, the screen centre and the car's fixed
	 * screen position.
	 */
	private void initialiseSceenSize()
	{
		gl.glLoadIdentity();				
		gl.glViewport(0, 0, widthScreen, heightScreen);

		SharedPreferences settings = parent.getSharedPreferences("craigsRacePrefs", Context.MODE_PRIVATE);
		requestedZoom = PreferencesActivity.getZoomLevel(settings);
			
		VIEW_DISTANCE = (int) (Math.hypot(widthScreen / 2, heightScreen / 2) / requestedZoom);
	
		CENTER_SCREEN_NON_TRANSFORMED[0] = widthScreen / 2;
		CENTER_SCREEN_NON_TRANSFORMED[1] = heightScreen / 2;

		// The car is drawn horizontally centred near the bottom: 50 pixels above it in landscape
		// and 120 in portrait, for example y 680 on a 480x800 screen.
		CAR_SCREEN_X = widthScreen / 2;
		if (widthScreen > heightScreen)
		{
			CAR_SCREEN_Y = heightScreen - 50;
		}
		else
		{
			CAR_SCREEN_Y = heightScreen - 120;
		}		
	
		resize = false;		
	}
	
	/**
	 * Renders the digits 0 to 9 into slots TEXTURE_NUM_0 to TEXTURE_NUM_9, so digit d is drawn
	 * from slot TEXTURE_NUM_0 + d. The time display in run() uses each digit's half width for
	 * spacing.
	 */
	private void createNumbersBitmap()
	{
		Rect rectangle = new Rect();
		Bitmap bitmapNumber;
		Canvas canvas;
		Paint paintNums = new Paint();

		paintNums.setColor(Color.argb(64, 0, 0, 0));
		paintNums.setTextSize(24);		
		paintNums.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));		
		paintNums.setAntiAlias(true);
		
		for (int i = 0; i < 10; i++)
		{
			String number = String.valueOf(i);
			
			// Each digit bitmap is cut to its own text bounds, and the text is drawn with its
			// left bound on the left edge and its baseline on the bottom edge. Digits are
			// translucent black at alpha 64.
			paintNums.getTextBounds(number, 0, number.length(), rectangle);

			bitmapNumber = Bitmap.createBitmap(
					rectangle.right - rectangle.left,
					rectangle.bottom - rectangle.top,
					Bitmap.Config.ARGB_8888);						
			
			canvas = new Canvas(bitmapNumber);
			canvas.drawColor(Color.argb(0, 0, 0, 0));
			
			canvas.drawText(number, -rectangle.left, bitmapNumber.getHeight(), paintNums);
					
			loadTexture(bitmapNumber, TEXTURE_NUM_0 + i);			
		}			
	}
	
	/**
	 * A null bitmap from createScreenControlsBitmap turns the on-screen controls off for this draw
	 * thread.
	 */
	private void loadScreenControlsBitmap(SharedPreferences settings)
	{
		Bitmap screenControlsBitmap = createScreenControlsBitmap(settings);
		drawScreenControls = false;
		if (screenControlsBitmap != null)
		{
			drawScreenControls = true;			
			loadTexture(screenControlsBitmap, TEXTURE_SCREEN_CONTROLS);
		}
	}
	
	/**
	 * Draws a complete frame by itself, so it works before any race data exists. It uploads the
	 * message to TEXTURE_SCREEN_MESSAGE, clears to green, centres the message and swaps buffers.
	 * With showProgress, each call passes the next counter step from 0 to 9; run() calls it every
	 * 200 ms while gameLoopMessage is set.
	 */
	private void drawLoadingMessage(String message, boolean showProgress)
	{
		Bitmap txtBmp;
		Paint myPaint = new Paint();	
		
		myPaint.setTextSize(24);		
		myPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));		
		
		if (showProgress)
		{
			txtBmp = createTextBitmap(myPaint, message, loadingMessageCounter, 10);
			loadingMessageCounter = (loadingMessageCounter + 1) % 10;
		}
		else
		{
			txtBmp = createTextBitmap(myPaint, message, -1, -1);
		}
		
		loadTexture(txtBmp, TEXTURE_SCREEN_MESSAGE);

		gl.glViewport(0, 0, widthScreen, heightScreen);
		gl.glClearColor(10.0f / 255.0f, 150.0f / 255.0f, 10.0f / 255.0f, 0);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);							

		gl.glLoadIdentity();			
		// Orthographic projection with top 0 and bottom heightScreen, so y grows downward as in
		// Android view coordinates. Every screen-space draw in this class uses the same
		// projection.
		gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1.0f);			
		gl.glTranslatef(widthScreen / 2, heightScreen / 2, 0);
			
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_SCREEN_MESSAGE]);				
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_SCREEN_MESSAGE]);
		gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);			
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);						

		egl.eglSwapBuffers(dpy, surface);					
	}	
	
	private void loadTexture(int bmpId, int textureIndex, boolean linear, boolean repeat)
	{		
		loadTexture(bmpId, textureIndex, 1, 0, linear, repeat);
	}
	
	/**
	 * Decodes a drawable and can lower its alpha before upload. Each pixel's alpha drops by
	 * overlayAlpha, clamped at 0, and its colour is kept. With 128, an opaque pixel (255) becomes
	 * 127 and a pixel at 100 becomes fully transparent. loadTextures passes 128 for the red and
	 * blue vehicles and 0 for the yellow ones.
	 */
	private void loadTexture(int bmpId, int textureIndex, float scaleDownTexture, int overlayAlpha, boolean linear, boolean repeat)
	{		
		Bitmap bitmap = BitmapFactory.decodeResource(parent.getResources(), bmpId);

		if (overlayAlpha > 0)
		{
			Bitmap bitmapWithAlpha = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	
			for (int i = 0; i < bitmap.getWidth(); i++)
			{
				for (int j = 0; j < bitmap.getHeight(); j++)
				{
					int col = bitmap.getPixel(i, j);
					int alphaValue = Math.max(0, Color.alpha(col) - overlayAlpha);						
				        
					bitmapWithAlpha.setPixel(i, j, Color.argb(alphaValue, Color.red(col), Color.green(col), Color.blue(col)));
				}
			}
			bitmap = bitmapWithAlpha;
		}
			
		loadTexture(bitmap, textureIndex, scaleDownTexture, linear, repeat);			
	}
	
	/**
	 * Uploads a bitmap at scale 1 with linear filtering and edge clamping.
	 */
	private void loadTexture(Bitmap bitmap, int textureIndex)
	{
		loadTexture(bitmap, textureIndex, 1, true, false);
	}	
	
	/**
	 * Uploads a bitmap into a slot and takes ownership of it: the passed bitmap and any resized
	 * copy are recycled, so callers must not use it afterwards. The quad and half sizes come from
	 * the original size divided by scaleDownTexture. A 128x128 steering wheel loaded at 2 gets
	 * half sizes of 32 and draws 64 units wide.
	 */
	private void loadTexture(Bitmap bitmap, int textureIndex, float scaleDownTexture, boolean linear, boolean repeat)
	{	
		float aimWidth = bitmap.getWidth();
		float aimHeight = bitmap.getHeight();

		textureWidthHalf[textureIndex] = aimWidth / 2 / scaleDownTexture;
		textureHeightHalf[textureIndex] = aimHeight / 2 / scaleDownTexture;
		
		textureVerts[textureIndex] = 
				ByteBuffer
					.allocateDirect(4 * 3 * 4)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();
		
		textureVerts[textureIndex].put(0, 0 - textureWidthHalf[textureIndex]);
		textureVerts[textureIndex].put(1, 0 - textureHeightHalf[textureIndex]);
		textureVerts[textureIndex].put(2, 0);																		
		textureVerts[textureIndex].put(3, textureWidthHalf[textureIndex]);
		textureVerts[textureIndex].put(4, 0 - textureHeightHalf[textureIndex]);
		textureVerts[textureIndex].put(5, 0);
		textureVerts[textureIndex].put(6, 0 - textureWidthHalf[textureIndex]);
		textureVerts[textureIndex].put(7, textureHeightHalf[textureIndex]);
		textureVerts[textureIndex].put(8, 0);
		textureVerts[textureIndex].put(9, textureWidthHalf[textureIndex]);
		textureVerts[textureIndex].put(10, textureHeightHalf[textureIndex]);
		textureVerts[textureIndex].put(11, 0);		
	
		//Round texture sizes up to a power of two
		if (Math.log(bitmap.getWidth()) / Math.log(2) - Math.floor(Math.log(bitmap.getWidth()) / Math.log(2)) != 0)
		{
			// A size that is not a power of two rises to the next one: 100 gives log2 of about
			// 6.64, ceiling 7, so 128. The bitmap is stretched to that size. Because texture
			// coordinates span 0 to 1, the whole image still fills a quad sized from the original
			// dimensions.
			aimWidth = (int)Math.pow(2, Math.ceil(Math.log(bitmap.getWidth()) / Math.log(2)));
		}
		
		if (Math.log(bitmap.getHeight()) / Math.log(2) - Math.floor(Math.log(bitmap.getHeight()) / Math.log(2)) != 0)
		{
			aimHeight = (int)Math.pow(2, Math.ceil(Math.log(bitmap.getHeight()) / Math.log(2)));
		}
	
		Bitmap bitmapOld = bitmap;
		// Adding 0.5 before the cast rounds the float sizes to the nearest integer.
		bitmap = Bitmap.createScaledBitmap(bitmap, (int) (0.5F + aimWidth), (int) (0.5F + aimHeight), false);
	
		// When no resize was needed, createScaledBitmap can return the same object. Recycling it
		// then would destroy the bitmap about to be uploaded.
		if (bitmapOld != bitmap)
		{
			bitmapOld.recycle();
		}
	
		// Wrap and filter parameters apply to the texture bound here, so each slot keeps its own.
		// Ground, track and line textures repeat so they can tile; sprites clamp.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureIndex]);
	
		if (repeat)
		{
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		}
		else
		{
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		}	
		
		if (linear)
		{
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}
		else
		{
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);			
		}
	
		// GL_MODULATE multiplies texels by the current colour. That is how run()'s black colour at
		// alpha 0.15 turns the white line texture into translucent dark skid marks.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_MODULATE);
	
		// Replaces level 0 of the bound name, so reloading a slot overwrites its previous image.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
	}
	
	/**
	 * Loads every slot that comes from a drawable resource. Repeating slots are the tiling ground,
	 * track and line textures. Vehicles are scaled by CAR_SCALED_TO_SCENE, the yellow ones opaque
	 * and the red and blue ones at reduced alpha, and the steering wheel images draw at half size.
	 * Generated slots (names, map, dots, digits, message, start lights, screen controls) are
	 * loaded elsewhere.
	 */
	private void loadTextures()
	{
		//Tracks
		loadTexture(R.drawable.texture_asphalt_with_center_line, TEXTURE_ASPHALT_WITH_CENTER_LINE, true, true);
		loadTexture(R.drawable.texture_asphalt_center_line_double, TEXTURE_ASPHALT_CENTER_LINE_DOUBLE, true, true);
		
		//Backgrounds
		loadTexture(R.drawable.texture_dirt, TEXTURE_DIRT, true, true);
		loadTexture(R.drawable.texture_snow, TEXTURE_SNOW, true, true);	
		loadTexture(R.drawable.texture_snow_track, TEXTURE_SNOW_TRACK, true, true);		
		loadTexture(R.drawable.texture_grass, TEXTURE_GRASS, true, true);	
		
		//Racetracks
		loadTexture(R.drawable.texture_racetrack, TEXTURE_RACETRACK, true, true);
		loadTexture(R.drawable.texture_racetrack_red_white, TEXTURE_RACETRACK_RED_WHITE, true, true);			
		
		//Lines
		loadTexture(R.drawable.texture_line_start_finish, TEXTURE_LINE_START_FINISH, true, true);
		loadTexture(R.drawable.texture_line_red_white, TEXTURE_LINE_RED_WHITE, true, true);
		loadTexture(R.drawable.texture_line_white, TEXTURE_LINE_WHITE, true, true);		
		
		//Cars
		loadTexture(R.drawable.car_yellow, TEXTURE_CAR_YELLOW, CAR_SCALED_TO_SCENE, 0, true, false);
		loadTexture(R.drawable.car_red, TEXTURE_CAR_RED, CAR_SCALED_TO_SCENE, 128, true, false);
		loadTexture(R.drawable.car_blue_1, TEXTURE_CAR_BLUE_1, CAR_SCALED_TO_SCENE, 128, true, false);
		loadTexture(R.drawable.car_blue_2, TEXTURE_CAR_BLUE_2, CAR_SCALED_TO_SCENE, 128, true, false);
		loadTexture(R.drawable.car_blue_3, TEXTURE_CAR_BLUE_3, CAR_SCALED_TO_SCENE, 128, true, false);	
		loadTexture(R.drawable.car_suv_yellow, TEXTURE_CAR_SUV_YELLOW, CAR_SCALED_TO_SCENE, 0, true, false);
		loadTexture(R.drawable.car_suv_blue, TEXTURE_CAR_SUV_BLUE, CAR_SCALED_TO_SCENE, 128, true, false);
		loadTexture(R.drawable.car_suv_red, TEXTURE_CAR_SUV_RED, CAR_SCALED_TO_SCENE, 128, true, false);	
		loadTexture(R.drawable.scooter_yellow, TEXTURE_SCOOTER_YELLOW, CAR_SCALED_TO_SCENE, 0, true, false);
		loadTexture(R.drawable.scooter_blue, TEXTURE_SCOOTER_BLUE, CAR_SCALED_TO_SCENE, 128, true, false);
		loadTexture(R.drawable.scooter_red, TEXTURE_SCOOTER_RED, CAR_SCALED_TO_SCENE, 128, true, false);		
		loadTexture(R.drawable.bike_yellow, TEXTURE_MOTORBIKE_YELLOW, CAR_SCALED_TO_SCENE, 0, true, false);
		loadTexture(R.drawable.bike_blue, TEXTURE_MOTORBIKE_BLUE, CAR_SCALED_TO_SCENE, 128, true, false);	
		loadTexture(R.drawable.bike_red, TEXTURE_MOTORBIKE_RED, CAR_SCALED_TO_SCENE, 128, true, false);		
		loadTexture(R.drawable.car_racecar_yellow, TEXTURE_F1_YELLOW, CAR_SCALED_TO_SCENE, 0, true, false);
		loadTexture(R.drawable.car_racecar_blue, TEXTURE_F1_BLUE, CAR_SCALED_TO_SCENE, 128, true, false);	
		loadTexture(R.drawable.car_racecar_red, TEXTURE_F1_RED, CAR_SCALED_TO_SCENE, 128, true, false);		
		
		//Scenery
		loadTexture(R.drawable.tree_green, TEXTURE_TREE_GREEN, true, false);
		loadTexture(R.drawable.tree_green_fallen, TEXTURE_TREE_GREEN_FALLEN, true, false);
		loadTexture(R.drawable.tree_brown, TEXTURE_TREE_BROWN, true, false);
		loadTexture(R.drawable.tree_brown_fallen, TEXTURE_TREE_BROWN_FALLEN, true, false);
		loadTexture(R.drawable.tree_white, TEXTURE_TREE_WHITE, true, false);
		loadTexture(R.drawable.tree_white_fallen, TEXTURE_TREE_WHITE_FALLEN, true, false);
		
		loadTexture(R.drawable.grandstand, TEXTURE_GRANDSTAND, true, false);
		loadTexture(R.drawable.start_grid, TEXTURE_START_GRID_LINES, true, false);		
	
		loadTexture(R.drawable.steering_wheel, TEXTURE_STEERING_WHEEL, 2F, 0, true, false);
		loadTexture(R.drawable.steering_wheel_gas_brake_indicator, TEXTURE_STEERING_WHEEL_GAS_BRAKE_INDICATOR, 2F, 0, true, false);
		loadTexture(R.drawable.steering_wheel_gas, TEXTURE_STEERING_WHEEL_GAS, 2F, 0, true, false);
		loadTexture(R.drawable.steering_wheel_brake, TEXTURE_STEERING_WHEEL_BRAKE, 2F, 0, true, false);
	}	
	
	/**
	 * Each non-null name is rendered by createOpponentNameBitmap and loaded with nearest filtering
	 * at scale 1.5, so its quad is two thirds of the bitmap size. A null name leaves that slot as
	 * it was.
	 */
	private void updateOpponentNameBitmap()
	{
		if(replayOpponent1Name != null)
		{
			Bitmap bitmapName = createOpponentNameBitmap(replayOpponent1Name);
			loadTexture(bitmapName, TEXTURE_OPPONENT_1_NAME, 1.5F, false, false);	
		}

		if(replayOpponent2Name != null)
		{		
			Bitmap bitmapName = createOpponentNameBitmap(replayOpponent2Name);
			loadTexture(bitmapName, TEXTURE_OPPONENT_2_NAME, 1.5F, false, false);
		}	
			
		if(replayOpponent3Name != null)
		{
			Bitmap bitmapName = createOpponentNameBitmap(replayOpponent3Name);
			loadTexture(bitmapName, TEXTURE_OPPONENT_3_NAME, 1.5F, false, false);
		}	
	}
	
	/**
	 * Maps a scenery type from the scene data to a texture slot; any value not listed gives
	 * TEXTURE_TREE_GREEN.
	 */
	public static int getSceneryTextureId(int sceneryType)
	{
		int textureId;		

		switch (sceneryType)
		{
			case SCENERY_TREE_BROWN:
			{
				textureId = TEXTURE_TREE_BROWN;
				break;
			}
			case SCENERY_TREE_WHITE:
			{
				textureId = TEXTURE_TREE_WHITE;
				break;
			}
			case SCENERY_TREE_GREEN_FALLEN:
			{
				textureId = TEXTURE_TREE_GREEN_FALLEN;
				break;
			}
			case SCENERY_TREE_BROWN_FALLEN:
			{
				textureId = TEXTURE_TREE_BROWN_FALLEN;
				break;
			}
			case SCENERY_TREE_WHITE_FALLEN:
			{
				textureId = TEXTURE_TREE_WHITE_FALLEN;
				break;
			}
			case SCENERY_GRANDSTAND:
			{
				textureId = TEXTURE_GRANDSTAND;
				break;
			}
			case SCENERY_START_GRID_LINES:
			{
				textureId = TEXTURE_START_GRID_LINES;
				break;
			}
			default:
			{
				textureId = TEXTURE_TREE_GREEN;
				break;
			}
		}
		
		return textureId;
	}	
	
	/**
	 * Picks one of seven stages from the first threshold the frame count is below. Stage 1 lights
	 * both red rows, 2 and 3 one red row each, 4 to 6 one orange row each, and 7 both green rows.
	 * The 50x174 bitmap is rebuilt and uploaded only when the stage differs from
	 * loadedStartLightsIndex, so at most once per stage.
	 */
	private void drawStartLights(int start_light_frames)
	{
		boolean pRed1 = false;
		boolean pRed2 = false;
		boolean pOrange1 = false;
		boolean pOrange2 = false;
		boolean pOrange3 = false;
		boolean pGreen = false;		
		int startLightStage = -1;
		
		if (start_light_frames < START_LIGHTS_RED_ALL_FINISH_FRAME)
		{
			startLightStage = 1;
			pRed1 = true;			
			pRed2 = true;
			pOrange1 = false;						
			pOrange2 = false;
			pOrange3 = false;						
			pGreen = false;
		}
		else
		if (start_light_frames < START_LIGHTS_RED1_FINISH_FRAME)
		{
			startLightStage = 2;
			pRed1 = true;			
			pRed2 = false;
			pOrange1 = false;						
			pOrange2 = false;
			pOrange3 = false;						
			pGreen = false;
		}
		else
		if (start_light_frames < START_LIGHTS_RED2_FINISH_FRAME)
		{
			startLightStage = 3;
			pRed1 = false;			
			pRed2 = true;			
			pOrange1 = false;						
			pOrange2 = false;
			pOrange3 = false;						
			pGreen = false;
		}
		else
		if (start_light_frames < START_LIGHTS_ORANGE1_FINISH_FRAME)
		{
			startLightStage = 4;
			pRed1 = false;			
			pRed2 = false;
			pOrange1 = true;						
			pOrange2 = false;
			pOrange3 = false;						
			pGreen = false;
		}
		else		
		if (start_light_frames < START_LIGHTS_ORANGE2_FINISH_FRAME)
		{
			startLightStage = 5;
			pRed1 = false;			
			pRed2 = false;
			pOrange1 = false;						
			pOrange2 = true;
			pOrange3 = false;						
			pGreen = false;
		}
		else
		if (start_light_frames < START_LIGHTS_ORANGE3_FINISH_FRAME)
		{
			startLightStage = 6;
			pRed1 = false;			
			pRed2 = false;
			pOrange1 = false;						
			pOrange2 = false;
			pOrange3 = true;						
			pGreen = false;
		}		
		else
		if (start_light_frames < START_LIGHTS_GREEN_FINISH_FRAME)
		{
			startLightStage = 7;
			pRed1 = false;			
			pRed2 = false;
			pOrange1 = false;						
			pOrange2 = false;
			pOrange3 = false;						
			pGreen = true;
		}

		//Only recreate if there is a change
		if (startLightStage != loadedStartLightsIndex)
		{
			Bitmap bitmap = Bitmap.createBitmap(50, 174, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);	

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			
			canvas.drawColor(Color.argb(0, 0, 0, 0));			
		
			int colInner = 0;
			int colOuter = 0;
			
			// Seven rows of two lamps, 25 pixels apart: row i is centred at y = 25i + 12. Row 6
			// sits at 162, and its 12-pixel ring reaches the bitmap's bottom at 174. Rows 0-1 are
			// red, 2-4 orange and 5-6 green; unlit lamps get a dark inner colour inside a black
			// ring.
			for (int i = 0; i < 7; i++)
			{
				switch (i)
				{
					case 0:
					case 1:
					{						
						colInner = Color.rgb(200, 0, 0);
						colOuter = Color.BLACK;
						break;
					}
					case 2:
					case 3:
					case 4:
					{						
						colInner = Color.rgb(128, 128, 0);
						colOuter = Color.BLACK;
						break;
					}
					case 5:
					case 6:
					{						
						colInner = Color.rgb(0, 128, 0);
						colOuter = Color.BLACK;
						break;
					}
				}
				
				// A lit lamp replaces the dark defaults with a bright inner colour and a darker
				// ring of its own hue.
				if ((i == 0 && pRed1) || (i == 1 && pRed2))
				{
					colInner = Color.RED;
					colOuter = Color.rgb(200, 0, 0);
				}
				else
				if ((i == 2 && pOrange1) || (i == 3 && pOrange2) || (i == 4 && pOrange3))
				{
					colInner = Color.rgb(255, 200, 0);
					colOuter = Color.rgb(128, 128, 0);				
				}
				else 
				if ((i == 5 || i == 6) && pGreen)
				{
					colInner = Color.GREEN;
					colOuter = Color.rgb(0, 128, 0);				
				}							
			
				// Each lamp is a radius-12 ring with a radius-10 fill drawn over it, at x 12 and x
				// 38.
				paint.setColor(colOuter);
				canvas.drawCircle(12, (i * 25) + 12, 12, paint);
				canvas.drawCircle(38, (i * 25) + 12, 12, paint);
								
				paint.setColor(colInner);
				canvas.drawCircle(12, (i * 25) + 12, 10, paint);
				canvas.drawCircle(38, (i * 25) + 12, 10, paint);				
			}
			
			loadTexture(bitmap, TEXTURE_START_LIGHTS);
			
			loadedStartLightsIndex = startLightStage;
		}
			
		// Draws centred on the screen using whatever matrix is current. run() calls this after the
		// HUD code has popped back to the plain screen projection, so no glLoadIdentity is needed
		// here.
		gl.glPushMatrix();												
		
		gl.glTranslatef(widthScreen / 2, heightScreen / 2, 0);
	
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_START_LIGHTS]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_START_LIGHTS]);					
		gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);				
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);   

		gl.glPopMatrix();									
	}	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// The flags are set before the thread starts, so the loop condition and surfaceDestroyed's
		// wait see this surface's values from the first check. A new thread is created each time
		// because a finished Thread cannot be restarted.
		drawLoopRunning = true;
		surfaceDestroyed = false;
		parent.resume();
		thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// Must not return while the draw thread can still use the surface. It pauses the game,
		// then calls repaint() to wake the thread if it is blocked in wait(). It repeats every 150
		// ms until run() clears drawLoopRunning after releasing EGL.
		surfaceDestroyed = true;
		pauseGame = true;
		while(drawLoopRunning)
		{
			Log.v("CraigsRace", "Waiting for gl loop to stop...");
			//Trigger a loop
			repaint();
			
			try 
			{
				//Wait for the draw loop to finish
				Thread.sleep(150);
			}
			catch (InterruptedException e) 
			{
				//Do nothing
			}
		}		
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		// Runs on the UI thread. The draw thread applies the new size at its next loop, and
		// initialiseGL polls widthScreen for the first one.
		widthScreen = width;
		heightScreen = height;
		resize = true;
	}
	
	@Override
	public View getView()
	{
		return view;
	}	
	
	@Override
	public void run() 
	{
		// Draw thread lifecycle: create EGL and GL state, size the viewport, load textures and
		// settings, then loop. The loop ends when parent.keepRunning goes false or the surface is
		// destroyed, after which EGL is released and drawLoopRunning is cleared.
		Log.i("CraigsRace", "*** Draw Thread Started ***");
	
		SceneData sceneData = null;
		String gameLoopOverlayMessageOld = null;
	    
        initialiseGL();
    	
    	try
    	{
		    	initialiseSceenSize();
			    initialiseGame();
	
			    while (parent.keepRunning && !surfaceDestroyed)
			    {
			    	if (resize)
					{					
			    		initialiseSceenSize();
					}					    
		    	    
					//Show a loading message while there is an outstanding activity
					if (gameLoopMessage != null)
					{
						// While a message is pending, only the loading screen is redrawn, every
						// 200 ms with its next progress step, and no scene data is consumed.
						drawLoadingMessage(gameLoopMessage, true);
						
		    	        Thread.sleep(200);
						
						continue;
					}	
					
					//Starting the game...
					if (requestInitialiseRace)
					{			
						//Reset flag
						requestInitialiseRace = false;
					    // continue re-enters the loop, so the resize and message checks run again
					    // before the first scene is drawn with the new race state.
					    initialiseRace();
					    continue;
					}
					
	    	     	//On completion of each frame, a eglSwapBuffers command should
	    	        //be issued to ensure one frame does not leak into the beginning
	    	        //of the next frame.
	
	                synchronized(sceneDataTransfer)
	                {
	                	// A single wait: any notify, including the wake-up calls from
	                	// surfaceDestroyed, lets a frame through even if no new scene was flagged.
	                	// If a scene was flagged before this thread got here, isReadyForDraw is
	                	// already true and no wait happens.
	                	if (!sceneDataTransfer.isReadyForDraw)
	                	{
	                		sceneDataTransfer.wait();
	                	}
	                	
		            	// While paused, the last drawn scene stays on screen and only its message
		            	// is refreshed, so a changed message still appears over the frozen frame.
		            	if (pauseGame && sceneData != null)
	                	{
		            		//Update just the message, so it can be drawn
		            		sceneData.message = sceneDataTransfer.sceneData.message;
	                	}
		            	else
		            	{
			            	//Switch buffers
			            	SceneData sceneDataTmp = sceneData;
			            	// Swaps the two SceneData references under the lock, so the producer
			            	// fills the other object while this thread draws from this one without
			            	// copying.
			            	sceneData = sceneDataTransfer.sceneData;
			            	sceneDataTransfer.sceneData = sceneDataTmp;
		            	}
	                	
	                	// Cleared so the next iteration waits for the producer to flag a fresh
	                	// scene.
	                	sceneDataTransfer.isReadyForDraw = false;
	                }
	
	                //Music
	                if (useMusic)
	    			{
	                	// Music starts when play is not paused, at volume musicVolume / 100 on
	                	// both channels (75 becomes 0.75). It is paused whenever the game pauses.
	                	if (!pauseGame)
	                	{   
	        	    		//Start music			
	        	    		if (mediaPlayerBackgroundMusic != null && !mediaPlayerBackgroundMusic.isPlaying())
	        	    		{
	        	    			mediaPlayerBackgroundMusic.start();
	        	    			mediaPlayerBackgroundMusic.setVolume(musicVolume / 100, musicVolume / 100);
	        	    		}
	                	}
	                	else
	                	{
	                		//Pause music
	                		if (mediaPlayerBackgroundMusic != null && mediaPlayerBackgroundMusic.isPlaying())
	        	    		{
	                			mediaPlayerBackgroundMusic.pause();
	        	    		}
	                	}
	    			}
	                
	                //Sounds
	            	if (useSound && !pauseGame && sceneData.soundSkidHighPitchVolume > 0)
	            	{
	            		// A skid sound starts once and then only has its volume changed. It is
	            		// paused as soon as its volume drops to 0, sound is off or the game pauses.
	            		if (!soundSkidHighPlaying)
	            		{
				            parent.mediaPlayerTyreSkidHigh.start();
	    	            	soundSkidHighPlaying = true;
	            		}
			            parent.mediaPlayerTyreSkidHigh.setVolume(sceneData.soundSkidHighPitchVolume, sceneData.soundSkidHighPitchVolume);
	            	}
	            	else
	            	{
	            		if (soundSkidHighPlaying)
	            		{
	            			parent.mediaPlayerTyreSkidHigh.pause();
	    	            	soundSkidHighPlaying = false;
	            		}
	            	}
	            	
	            	// The low-pitched skid follows the same rules, with its own player and flag.
	            	if (useSound && !pauseGame && sceneData.soundSkidLowPitchVolume > 0)
	            	{
	            		if (!soundSkidLowPlaying)
	            		{
				            parent.mediaPlayerTyreSkidLow.start();
	    	            	soundSkidLowPlaying = true;
	            		}
			            parent.mediaPlayerTyreSkidLow.setVolume(sceneData.soundSkidLowPitchVolume, sceneData.soundSkidLowPitchVolume);
	            	}
	            	else
	            	{
	            		if (soundSkidLowPlaying)
	            		{
				            parent.mediaPlayerTyreSkidLow.pause();
	    	            	soundSkidLowPlaying = false;
	            		}
	            	}
	                
	                //Zoom
	                if (requestedZoom < (zoomLevel - 0.1F)) zoomLevel -= 0.1F;
	                else
	                if (requestedZoom > (zoomLevel + 0.1F)) zoomLevel += 0.1F;   
	                else
	                {
	                	// Zoom moves 0.1 per frame and snaps once it is within 0.1 of the target.
	                	// From 2.0 towards 1.75 it goes 1.9, then 1.8, then 1.75.
	                	zoomLevel = requestedZoom;
	                }
	                
	                //Background
	    			if (trackBackground == TRACK_BACKGROUND_SNOW)
	                {
						// Camera transform used by the ground, track, skid marks and cars: y-down
						// projection, origin moved to the car's screen point, then rotation by
						// minus the motion direction (57.2958 converts radians to degrees), then
						// zoom. The ground shifts only by carX % 32 and carY % 32. With carX 1000
						// it moves 8 units, which looks the same as 1000 because the texture
						// repeats every 32, and the quad stays centred on the car.
						gl.glLoadIdentity();			
					    gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1.0f);			
						gl.glTranslatef(CAR_SCREEN_X, CAR_SCREEN_Y, 0);
					    gl.glRotatef((0 - sceneData.motionDir) * 57.295826F, 0, 0, 1.0f);
						gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
						gl.glTranslatef(-(sceneData.carX % 32), -(sceneData.carY % 32), 0);
					
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, backgroundTextureVerts);	
						
						if (DRAW_TEXTURES)
						{
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_SNOW]);
						}
						
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, backgroundVerts);			
					    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	                }
	    			else
	                {
						// Any background other than snow uses the grass texture.
						gl.glLoadIdentity();			
					    gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1.0f);			
						gl.glTranslatef(CAR_SCREEN_X, CAR_SCREEN_Y, 0);
					    gl.glRotatef((0 - sceneData.motionDir) * 57.295826F, 0, 0, 1.0f);
						gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
						gl.glTranslatef(-(sceneData.carX % 32), -(sceneData.carY % 32), 0);
					
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, backgroundTextureVerts);	
						
						if (DRAW_TEXTURES)
						{						
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_GRASS]);
						}

						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, backgroundVerts);			
					    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	                }

					gl.glLoadIdentity();			
				    gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1.0f);			
					gl.glTranslatef(CAR_SCREEN_X, CAR_SCREEN_Y, 0);
				    gl.glRotatef((0 - sceneData.motionDir) * 57.295826F, 0, 0, 1.0f);
					gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
					// Full world offset here, so a track vertex at the car's position lands
					// exactly on CAR_SCREEN_X, CAR_SCREEN_Y.
					gl.glTranslatef(-sceneData.carX, -sceneData.carY, 0);
	
		            // Only pieces flagged visible in this scene are drawn. Each piece has its own
		            // texture coordinates and slot, and its vertex count is the buffer capacity
		            // divided by 3 floats per vertex.
		            for (int i = 0; i < trkPieces.length; i++)
		            {
		            	if (sceneData.trkVisible[i] && DRAW_TEXTURES)
		            	{
			            	gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, trkPieces[i].textureMapingVerts);
				            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[trkPieces[i].texture]);
					    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, trkPieces[i].trackVertsBuffer);
				    	    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, trkPieces[i].trackVertsBuffer.capacity() / 3);
		            	}
					}
	
		            //Draw the lines - these go over the track
		            for (int i = 0; i < lines.length; i++)
	    		    {
	    		    	// Lines are culled by testing their bounds against a square of side 2 *
	    		    	// VIEW_DISTANCE around the transformed screen centre. Line types other
	    		    	// than the three handled below draw nothing.
	    		    	if (!lines[i].bounds.intersects((sceneData.CENTER_SCREEN_TRANSFORMED_X - VIEW_DISTANCE), (sceneData.CENTER_SCREEN_TRANSFORMED_Y - VIEW_DISTANCE),
	    		    			(sceneData.CENTER_SCREEN_TRANSFORMED_X + VIEW_DISTANCE), (sceneData.CENTER_SCREEN_TRANSFORMED_Y + VIEW_DISTANCE)))
	    		    	{
	    		    		//Skip if not in view
	    		            continue;                		
	    		    	}
	    		    	 
	    		    	switch (lines[i].type)
	    			    {
	    		    		case TrackLine.LINE_TYPE_START_FINISH:
	    		    		{
	    		    			if (DRAW_TEXTURES)
    		    			    {
		    		    			gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, lines[i].textureVerts[0]);
			    		            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_LINE_START_FINISH]);	    		    			
						    		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lines[i].lineVerts[0]);
								    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);      
    		    			    }
	    		    			break;
	    		    		}
	    		    		case TrackLine.LINE_TYPE_STRAIGHT_WHITE_THIN:
	    		    		{
	    		    			if (DRAW_TEXTURES)
    		    			    {
			    		    		gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, lines[i].textureVerts[0]);
					    	        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_LINE_WHITE]);
				    		    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lines[i].lineVerts[0]);
						    	    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);       
    		    			    }
	    		    			break;
	    		    		}
	    		    		case TrackLine.LINE_TYPE_STRAIGHT_RED_WHITE:
	    		    		{
	    		    			if (DRAW_TEXTURES)
    		    			    {
			    		    		gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, lines[i].textureVerts[0]);
					    	        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_LINE_RED_WHITE]);
				    		    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lines[i].lineVerts[0]);
						    	    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);     	    			
    		    			    }
	    		    			break;
	    		    		}		
	    			    }
	    		    }
	
	
					//Draw scenery
		            for (int i = 0; i < sceneData.sceneryDataSize; i++)
		            {					
		            	// Column 0 holds the scenery type. Columns 1 and 2 are applied straight
		            	// after the screen projection, so they are already screen coordinates.
		            	// Only the first sceneryDataSize rows are used. Each item turns with the
		            	// view, then by its own facing angle in degrees, before zooming.
		            	int texture = getSceneryTextureId((int)sceneData.sceneryData[i][0]);
		            		
						gl.glLoadIdentity();			
					    gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1.0f);			
						gl.glTranslatef(sceneData.sceneryData[i][1], sceneData.sceneryData[i][2], 0);
					    gl.glRotatef((0 - sceneData.motionDir) * 57.295826F, 0, 0, 1.0f);
					    
					    if (sceneData.sceneryFaceDir[i] != 0)
					    {
				    	    gl.glRotatef(sceneData.sceneryFaceDir[i], 0, 0 , 1.0f);
					    }
					    
						gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
						
						if (DRAW_TEXTURES)
						{							
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[texture]);	        	
							gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
				    	        		
				    	    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[texture]);
						    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);      
						}
					}
		            
		            //Vibrator
		            if (sceneData.vibrateLength > 0)
		            {
		            	// A vibration length comes with each scene and is skipped when no vibrator
		            	// service is available.
		            	if (myVibratorService != null)
		            	{
		            		myVibratorService.vibrate(sceneData.vibrateLength);					
		            	}
		            }
		            
					// Skid marks reuse the camera transform and draw as strips, with the white
					// line texture bound once for all of them.
					gl.glLoadIdentity();			
				    gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1.0f);			
					gl.glTranslatef(CAR_SCREEN_X, CAR_SCREEN_Y, 0);
				    gl.glRotatef((0 - sceneData.motionDir) * 57.295826F, 0, 0, 1.0f);
					gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
					gl.glTranslatef(-sceneData.carX, -sceneData.carY, 0);	    
					
					if (DRAW_TEXTURES)
					{							
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);	        	
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_LINE_WHITE]);
					}
					
					//Skid marks
					gl.glColor4f(0, 0, 0, 0.15F);
					// The colour (0, 0, 0, 0.15) under GL_MODULATE and the GL_ONE blend adds no
					// colour to what is below and scales it by 1 - 0.15 times the texel alpha. A
					// fully opaque texel turns a 200 channel into 170. A mark needs at least two
					// points, and each point gives two strip vertices.
					for (int i = 0; i < sceneData.skidMarksRearLeft.collection.length; i++)
					{
						SkidMark skidMarkTmp = sceneData.skidMarksRearLeft.collection[i];				
						if (skidMarkTmp.numPoints > 1)
						{
							if (DRAW_TEXTURES)
							{
					        	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, skidMarkTmp.skidMarkVerts);
					        	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, skidMarkTmp.numPoints * 2);
							}
						}
					}
								
					for (int i = 0; i < sceneData.skidMarksRearRight.collection.length; i++)
					{
						SkidMark skidMarkTmp = sceneData.skidMarksRearRight.collection[i];				
						if (skidMarkTmp.numPoints > 1)
						{
							if (DRAW_TEXTURES)
							{
					        	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, skidMarkTmp.skidMarkVerts);
					        	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, skidMarkTmp.numPoints * 2);
							}
						}
					}
	
					for (int i = 0; i < sceneData.skidMarksFrontLeft.collection.length; i++)
					{
						SkidMark skidMarkTmp = sceneData.skidMarksFrontLeft.collection[i];
						if (skidMarkTmp.numPoints > 1)
						{
							if (DRAW_TEXTURES)
							{
					        	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, skidMarkTmp.skidMarkVerts);
					        	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, skidMarkTmp.numPoints * 2);
							}
						}
					}
	
		            for (int i = 0; i < sceneData.skidMarksFrontRight.collection.length; i++)
					{
		        		SkidMark skidMarkTmp = sceneData.skidMarksFrontRight.collection[i];
		        		if (skidMarkTmp.numPoints > 1)
						{
		        			if (DRAW_TEXTURES)
							{
						        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, skidMarkTmp.skidMarkVerts);
					        	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, skidMarkTmp.numPoints * 2);
							}
						}
					}	
					
					// Restored to opaque white; otherwise every later sprite would be tinted black
					// and faded.
					gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
					
					//Map bitmap
					gl.glLoadIdentity();
					// Translating by the map's half size puts its top-left corner at the screen's
					// top-left.
					gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1.0f);		
					gl.glTranslatef(textureWidthHalf[TEXTURE_MAP], textureHeightHalf[TEXTURE_MAP], 0);				
	
					if (DRAW_TEXTURES)
					{						
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_MAP]);						        
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_MAP]);			
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);   
	
						gl.glLoadIdentity();
						gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1.0f);		
						
						// Dots are placed by SCALE_MAP from the screen origin. Replay coordinates
						// are first integer-divided by 10 to match the units of carX. Each dot is
						// pushed and popped so the next starts from the same origin. Replay dots
						// stop after maxTimeAllowed frames and for replays shorter than the
						// current frame.
						if (sceneData.frame < maxTimeAllowed)
						{
							//Draw target ghost
				 		    if (replayDataPlayerTarget != null && replayDataPlayerTarget.length > sceneData.frame)
				 		    {			 		    		
								gl.glPushMatrix();
					 		    gl.glTranslatef
				 		    		(
			 		    			(replayDataPlayerTarget[sceneData.frame][REPLAY_DATA_X] / 10) * SCALE_MAP, 
			 		    			(replayDataPlayerTarget[sceneData.frame][REPLAY_DATA_Y] / 10) * SCALE_MAP, 
				 		    		0
				 		    	);
					 		    
					 		    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_MAP_RED_DOT]);
					 		    gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
				 		    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_MAP_RED_DOT]);			
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);  
								
								gl.glPopMatrix();
				 		    }		
				 		    
				 		    if (replayDataOpponent1 != null && replayDataOpponent1.length > sceneData.frame)
				 		    {			 		    		
								gl.glPushMatrix();
					 		    gl.glTranslatef
				 		    		(
			 		    			(replayDataOpponent1[sceneData.frame][REPLAY_DATA_X] / 10) * SCALE_MAP, 
			 		    			(replayDataOpponent1[sceneData.frame][REPLAY_DATA_Y] / 10) * SCALE_MAP, 
				 		    		0
				 		    	);
					 		    
					 		    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_MAP_BLUE_DOT]);
					 		    gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
				 		    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_MAP_BLUE_DOT]);			
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);  								
								gl.glPopMatrix();
				 		    }		

				 		   if (replayDataOpponent2 != null && replayDataOpponent2.length > sceneData.frame)
				 		    {			 		    		
								gl.glPushMatrix();
					 		    gl.glTranslatef
				 		    		(
			 		    			(replayDataOpponent2[sceneData.frame][REPLAY_DATA_X] / 10) * SCALE_MAP, 
			 		    			(replayDataOpponent2[sceneData.frame][REPLAY_DATA_Y] / 10) * SCALE_MAP, 
				 		    		0
				 		    	);
					 		    
					 		    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_MAP_BLUE_DOT]);
					 		    gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
				 		    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_MAP_BLUE_DOT]);			
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);  								
								gl.glPopMatrix();
				 		    }	
				 		   
				 		  if (replayDataOpponent3 != null && replayDataOpponent3.length > sceneData.frame)
				 		    {			 		    		
								gl.glPushMatrix();
					 		    gl.glTranslatef
				 		    		(
			 		    			(replayDataOpponent3[sceneData.frame][REPLAY_DATA_X] / 10) * SCALE_MAP, 
			 		    			(replayDataOpponent3[sceneData.frame][REPLAY_DATA_Y] / 10) * SCALE_MAP, 
				 		    		0
				 		    	);
					 		    
					 		    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_MAP_BLUE_DOT]);
					 		    gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
				 		    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_MAP_BLUE_DOT]);			
								gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);  
								gl.glPopMatrix();
				 		    }		
						}
	
						//Draw current car position
						gl.glTranslatef(sceneData.carX * SCALE_MAP, sceneData.carY * SCALE_MAP, 0);
										
						// The player's own dot is drawn last, from carX and carY scaled by
						// SCALE_MAP, and does not depend on the frame limit.
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_MAP_YELLOW_DOT]);
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_MAP_YELLOW_DOT]);			
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);        
					}						
					
					//Draw opponents
		            for (int i = 0; i < 4; i++)
	                {
	                	// Index 3 is the player's target ghost; 0 to 2 are the opponents. Each is
	                	// drawn only if its replay covers this frame and its position lies within
	                	// VIEW_DISTANCE of the transformed screen centre.
	                	int[][] replayData = null;
	                	switch(i)
	                	{
		                	case 0:
	                		{
		                		replayData = replayDataOpponent1;
		                		break;
	                		}
		                	case 1:
	                		{
		                		replayData = replayDataOpponent2;
		                		break;
	                		}
		                	case 2:
	                		{
		                		replayData = replayDataOpponent3;
		                		break;
	                		}
		                	case 3:
	                		{
		                		replayData = replayDataPlayerTarget;
		                		break;
	                		}
	                	}
	                	
	                	if (replayData != null && sceneData.frame < replayData.length)
	                	{
		                	// Divided by 10.0F as floats, so the sprite keeps fractional
		                	// positions, unlike the integer division used for the map dots.
		                	float replayPtX = replayData[sceneData.frame][REPLAY_DATA_X] / 10.0F;
		                	float replayPtY = replayData[sceneData.frame][REPLAY_DATA_Y] / 10.0F;
		                	
	                		//Check to see if the point is in the circle
	                		if (circleContainsPoint((int)replayPtX, (int)replayPtY, VIEW_DISTANCE, sceneData.CENTER_SCREEN_TRANSFORMED_X, sceneData.CENTER_SCREEN_TRANSFORMED_Y))
	                		{
			            		gl.glLoadIdentity();			
								gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1.0f);			
								gl.glTranslatef(CAR_SCREEN_X, CAR_SCREEN_Y, 0);
							    gl.glRotatef((0 - sceneData.motionDir) * 57.295826F, 0, 0, 1.0f);
								gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
	
							    if (DRAW_TEXTURES)
	                            {
							    	// Translates by the offset from our car, then rotates by the
							    	// stored direction, which glRotatef takes as degrees. These
							    	// draws keep the texture-coordinate pointer the map code left
							    	// set, textureMapingVerts.
							    	gl.glTranslatef(replayPtX - sceneData.carX, replayPtY - sceneData.carY, 0);
							    	gl.glRotatef(replayData[sceneData.frame][REPLAY_DATA_DIR], 0, 0, 1.0F);
	                            }
							    
					            switch(i)
					            {
				                	case 0:
			                		{
			            				if (DRAW_TEXTURES)
			    						{									
					                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[opponent1CarTexture]);
					        	    		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[opponent1CarTexture]);
					                        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			    						}
				                		break;
			                		}
				                	case 1:
			                		{
			            				if (DRAW_TEXTURES)
			    						{
					                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[opponent2CarTexture]);
					        	    		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[opponent2CarTexture]);
					                        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			    						}
				                		break;
			                		}
				                	case 2:
			                		{
			            				if (DRAW_TEXTURES)
			    						{
					                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[opponent3CarTexture]);
					        	    		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[opponent3CarTexture]);
					                        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			    						}
				                		
				                		break;
			                		}
				                	case 3:
			                		{
			            				if (DRAW_TEXTURES)
			    						{
					                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[ourGhostCarTexture]);
					        	    		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[ourGhostCarTexture]);
					                        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			    						}
				                		break;	                			
			                		}
					            }
	                		}
	                	}
	                }
	
					//Draw our car
					gl.glLoadIdentity();			
				    // Our car stays at its fixed screen point and turns by carDir - motionDir.
				    // When it moves along its own heading the sprite is unrotated and the world
				    // turns instead. The push and pop leave the plain screen projection for the
				    // HUD drawn next.
				    gl.glOrthof(0, widthScreen, heightScreen, 0, 0, 1.0f);			
					gl.glPushMatrix();
				    
				    gl.glTranslatef(CAR_SCREEN_X, CAR_SCREEN_Y, 0);
				    gl.glRotatef((sceneData.carDir - sceneData.motionDir) * 57.295826F, 0, 0, 1.0F);
					gl.glScalef(zoomLevel, zoomLevel, zoomLevel);
	
					if (DRAW_TEXTURES)
					{							
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[ourCarTexture]);	        	
			    		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[ourCarTexture]);
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);			
	
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);  
					}
					
					gl.glPopMatrix();
					
					//Draw time remaining
		            if (sceneData.secondsRemaining > 0)
	            	{
		            	// Seconds remaining are drawn as digit sprites from left to right. The
		            	// start x moves 6 units left per digit to roughly centre on CAR_SCREEN_X.
		            	// Each digit moves by its half width, draws centred, then moves its half
		            	// width plus 1. For 125 the digits are 125 / 100 % 10 = 1, 125 / 10 % 10 =
		            	// 2 and 125 % 10 = 5.
		            	gl.glPushMatrix();
						
						if (sceneData.secondsRemaining > 99)
						{
							gl.glTranslatef(CAR_SCREEN_X - 18, heightScreen - 15, 0);
						}
						else
						if (sceneData.secondsRemaining > 9)
						{
							gl.glTranslatef(CAR_SCREEN_X - 12, heightScreen - 15, 0);					
						}
						else
						{
							gl.glTranslatef(CAR_SCREEN_X - 6, heightScreen - 15, 0);											
						}
	            	
						int j;

						if (sceneData.secondsRemaining > 99)
						{
							j = ((sceneData.secondsRemaining / 100) % 10);

							gl.glTranslatef(textureWidthHalf[TEXTURE_NUM_0 + j], 0, 0);
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_NUM_0 + j]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_NUM_0 + j]);			
							gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
							
							gl.glTranslatef(textureWidthHalf[TEXTURE_NUM_0 + j] + 1, 0, 0);
						}
						
						if (sceneData.secondsRemaining > 9)
						{
							j = ((sceneData.secondsRemaining / 10) % 10);

							gl.glTranslatef(textureWidthHalf[TEXTURE_NUM_0 + j], 0, 0);
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_NUM_0 + j]);
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_NUM_0 + j]);			
							gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
							
							gl.glTranslatef(textureWidthHalf[TEXTURE_NUM_0 + j] + 1, 0, 0);
						}
		
						j = (sceneData.secondsRemaining % 10);

						gl.glTranslatef(textureWidthHalf[TEXTURE_NUM_0 + j], 0, 0);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_NUM_0 + j]);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_NUM_0 + j]);			
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);        

						gl.glPopMatrix();
	            	}
	
		            //Track name on the first frame
		            if (sceneData.frame == 1)
					{
						// The track name shows only on scene frame 1, centred 50 units from the
						// top.
						gl.glPushMatrix();							
						gl.glTranslatef(CAR_SCREEN_X, 50, 0);
						
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_TRACK_NAME]);
			    		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_TRACK_NAME]);
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);		            	
						
	            		gl.glPopMatrix();
					}
	
		            //Start Lights
		            if (sceneData.start_light_frames < START_LIGHTS_GREEN_FINISH_FRAME)
		            {
		            	// Called only before the green stage ends, so drawStartLights always finds
		            	// one of its seven stages.
		            	drawStartLights(sceneData.start_light_frames);
		            }
		            
					if (DRAW_TEXTURES)
	            	{									
			            //Draw text message on screen			            					
						if (sceneData.message != null)
			            {
							// The message bitmap is rebuilt only when the text differs, by
							// content, from the last one drawn. Messages over 45 characters use
							// size 12 instead of 14. The message is drawn at the screen's centre.
							if (gameLoopOverlayMessageOld == null || !sceneData.message.contentEquals(gameLoopOverlayMessageOld))
							{
								Paint paint = new Paint();
								paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				    			
				    			if (sceneData.message.length() > 45)
				    			{				    				
				    				paint.setTextSize(12);
				    			}
				    			else
				    			{				    				
				    				paint.setTextSize(14);	
				    			}			    									 

				    			Bitmap txtBmp = createTextBitmap(paint, sceneData.message);
				    			loadTexture(txtBmp, TEXTURE_SCREEN_MESSAGE);
				    			
				    			gameLoopOverlayMessageOld = sceneData.message;
							}

							gl.glPushMatrix();
							gl.glTranslatef(CAR_SCREEN_X, heightScreen / 2, 0);				
		
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_SCREEN_MESSAGE]);
				    		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_SCREEN_MESSAGE]);
							gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);		            	
							
		            		gl.glPopMatrix();
			            }
					}
					
					//Steering wheel
					if (showControls)
					{
						gl.glPushMatrix();
					
						// The wheel sits STEERING_WHEEL_MARGIN in from the bottom-left corner,
						// measured to its edges through the half sizes. It turns by
						// controlTurnPercent * 128 degrees, so 0.5 gives 64. The inner push and
						// pop keep that rotation off the indicator drawn next.
						gl.glTranslatef((STEERING_WHEEL_MARGIN + textureWidthHalf[TEXTURE_STEERING_WHEEL]), heightScreen - STEERING_WHEEL_MARGIN - textureHeightHalf[TEXTURE_STEERING_WHEEL], 0);
						gl.glPushMatrix();				    
					    gl.glRotatef(sceneData.controlTurnPercent * 128.0F, 0, 0, 1.0f);
					    
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_STEERING_WHEEL]);				
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_STEERING_WHEEL]);
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);			
		
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);					
						gl.glPopMatrix();	
						
						// The gas/brake indicator is centred one full wheel width to the right of
						// the wheel's centre.
						gl.glTranslatef(textureWidthHalf[TEXTURE_STEERING_WHEEL] * 2, 0, 0);					
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_STEERING_WHEEL_GAS_BRAKE_INDICATOR]);				
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_STEERING_WHEEL_GAS_BRAKE_INDICATOR]);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
						if (sceneData.controlSpeedPercent > 0)
						{
							// The bar's top edge moves by rewriting the y of the first two
							// vertices, indices 1 and 4. With half height H, the indicator's top
							// is -H and the new top is H(1 - 2p): p = 1 gives -H (full), p = 0.5
							// gives 0 (half). Texture coordinates stay 0 to 1, so the image is
							// squashed rather than cropped.
							float controlHeight = textureVerts[TEXTURE_STEERING_WHEEL_GAS_BRAKE_INDICATOR].get(1);
							controlHeight -= (1.0F - sceneData.controlSpeedPercent) * controlHeight * 2;
	
							textureVerts[TEXTURE_STEERING_WHEEL_GAS].put(1, controlHeight);
							textureVerts[TEXTURE_STEERING_WHEEL_GAS].put(4, controlHeight);
							
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_STEERING_WHEEL_GAS]);				
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_STEERING_WHEEL_GAS]);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						}
						else
						if (sceneData.controlSpeedPercent < 0)
						{
							// Braking works the same with the negative value: the top becomes H(1
							// + 2p), so -1 fills the bar and -0.5 fills half. Both bars take their
							// height from the indicator's quad, not their own.
							float controlHeight = textureVerts[TEXTURE_STEERING_WHEEL_GAS_BRAKE_INDICATOR].get(1);
							controlHeight -= (1.0F + sceneData.controlSpeedPercent) * controlHeight * 2;
							
							textureVerts[TEXTURE_STEERING_WHEEL_BRAKE].put(1, controlHeight);
							textureVerts[TEXTURE_STEERING_WHEEL_BRAKE].put(4, controlHeight);
							
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_STEERING_WHEEL_BRAKE]);				
							gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_STEERING_WHEEL_BRAKE]);
							gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
						}
						gl.glPopMatrix();
					}
					
					//Screen controls	
					if (drawScreenControls)
        			{
						gl.glPushMatrix();
						
						// Screen controls are centred horizontally, with their bottom edge
						// SCREEN_CONTROLS_MARGIN above the screen bottom.
						gl.glTranslatef(CAR_SCREEN_X, (heightScreen - textureHeightHalf[TEXTURE_SCREEN_CONTROLS]) - SCREEN_CONTROLS_MARGIN, 0);
						
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[TEXTURE_SCREEN_CONTROLS]);				
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVerts[TEXTURE_SCREEN_CONTROLS]);
						gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureMapingVerts);			
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);			
						
						gl.glPopMatrix();
        			}			
					
					//Make it visible
					egl.eglSwapBuffers(dpy, surface);
			    }	 
	    	} 
		    catch (InterruptedException f)
		    {
		    	//Ignore
		    }
    	catch (Throwable e) 
    	{
            // Any other failure inside the loop is printed and falls through to the same cleanup.
            e.printStackTrace();
        } 
    	
        // Flush and finish so queued GL work completes before the context is unbound and
        // destroyed.
        gl.glFlush();
        gl.glFinish();
        
        //Release the EGL resources
        try 
        {
	        // The context and surface are unbound from this thread before being destroyed, then
	        // the display is terminated.
	        egl.eglWaitGL();
	        egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, 
	                               EGL10.EGL_NO_SURFACE, 
	                               EGL10.EGL_NO_CONTEXT);        
	        egl.eglDestroySurface(dpy, surface);
	        surface = null;
	        egl.eglDestroyContext(dpy, context);
	        context = null;
	        egl.eglTerminate(dpy);
	        dpy = null;        
        } 
        catch (Throwable e) 
        {
            e.printStackTrace();
        } 		
		
		// Cleared last so surfaceDestroyed returns only after the EGL surface is gone.
		drawLoopRunning = false;
		Log.i("Craigs Race", "*** Draw Thread Stopped ***");
	}
	
	@Override
	public void repaint()
	{
        // Wakes the draw thread blocked in run()'s wait; notify needs the monitor, hence the
        // synchronized block. A notify with nobody waiting has no effect. That is harmless because
        // run() waits only while isReadyForDraw is false.
        synchronized (sceneDataTransfer)       	
        {
        	if (Thread.holdsLock(sceneDataTransfer))
        	{
   				sceneDataTransfer.notify();
        	}
        }		
	}	
}
