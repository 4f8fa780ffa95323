package com.quadebex.craig;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;

import java.io.IOException;

/**
 * CraigsRaceDrawLoopBase class. This is the class that provides a drawing interface
 * for the game. This class is abstract and there are two implementations, one
 * for OpenGL drawing and other for Canvas based graphics. The derived classes
 * take care of the drawing of the race.
 *
 */
public abstract class CraigsRaceDrawLoopBase {

    /** Parent pointer to the activity that is controlling this class. */
    protected volatile CraigsRaceActivity parent;

    /** Defines the type of scenery that we can draw. */
    protected static final int SCENERY_TREE_GREEN = 0;
    protected static final int SCENERY_TREE_BROWN = 1;
    protected static final int SCENERY_TREE_WHITE = 2;
    /**
     * Each fallen tree value is its standing tree's value plus 3, e.g. SCENERY_TREE_GREEN 0
     * becomes SCENERY_TREE_GREEN_FALLEN 3.
     */
    protected static final int SCENERY_TREE_GREEN_FALLEN = 3;
    protected static final int SCENERY_TREE_BROWN_FALLEN = 4;
    protected static final int SCENERY_TREE_WHITE_FALLEN = 5;
    protected static final int SCENERY_GRANDSTAND = 6;
    protected static final int SCENERY_START_GRID_LINES = 7;

    /** Defines the steering wheel margin. */
    protected static final int STEERING_WHEEL_MARGIN = 10;

    /** Index of the x value in replay data. */
    public static final int REPLAY_DATA_X = 0;

    /** Index of the y value in replay data. */
    public static final int REPLAY_DATA_Y = 1;

    /** Index of the direction value in replay data. */
    public static final int REPLAY_DATA_DIR = 2;

    /** Height of the onscreen controls. */
    public static final int HEIGHT_SCREEN_CONTROLS = 20;

    /** Scale of the cars to the scene. */
    public static final float CAR_SCALED_TO_SCENE = 1.5f;

    /** Screen controls margin around game window. */
    public static final int SCREEN_CONTROLS_MARGIN = 20;

    /** Number of game frames to red light all red. */
    public static final int START_LIGHTS_RED_ALL_FINISH_FRAME = 40;

    /** Number of game frames to red light one red. */
    public static final int START_LIGHTS_RED1_FINISH_FRAME = 45;

    /** Number of game frames to red light two red. */
    public static final int START_LIGHTS_RED2_FINISH_FRAME = 50;

    /** Number of game frames to red light one orange. */
    public static final int START_LIGHTS_ORANGE1_FINISH_FRAME = 55;

    /** Number of game frames to red light two orange. */
    public static final int START_LIGHTS_ORANGE2_FINISH_FRAME = 60;

    /** Number of game frames to red light all orange. */
    public static final int START_LIGHTS_ORANGE3_FINISH_FRAME = 65;

    /** Number of game frames to red light green, also race start. */
    public static final int START_LIGHTS_GREEN_FINISH_FRAME = 80;

    /** Defines the type of ground we want to draw. */
    protected static final int TRACK_BACKGROUND_GRASS = 0;
    protected static final int TRACK_BACKGROUND_SNOW = 1;

    /** Defines the width and height of the track minimap. */
    private static final int HEIGHT_MAP = 120;
    /**
     * The minimap is a fixed 120 by 120 pixel bitmap. createMapBitmap scales the whole track down
     * into it without changing the track's aspect ratio.
     */
    private static final int WIDTH_MAP = 120;

    /** Draw filter that turns anti aliasing on for the current canvas. */
    private static final PaintFlagsDrawFilter antiAliasOn = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG);

    /** Width of the onscreen controls. */
    public final static int WIDTH_SCREEN_CONTROLS = 200;

    /** Volitile list to store the texture half sizes. */
    public volatile float[] textureWidthHalf;
    public volatile float[] textureHeightHalf;

    /** Variable that holds the minimap scaling of drawn bitmap. */
    protected float SCALE_MAP;

    /** Volitile integer to hold the car type chosen. */
    public volatile int carType;

    /** Volitile variable to store the game loop message. */
    public volatile String gameLoopMessage;

    /** Volitile representation of the height and width of an individual track. */
    public volatile int WIDTH_TRACK;
    public volatile int HEIGHT_TRACK;

    /** Volitile boolean to indicate if the game is paused. */
    public volatile boolean pauseGame;

    /** Volitile variable to hold an array of track lines. */
    public volatile TrackLine[] lines;

    /** Volitile Integers that hold the car position on screen. */
    public volatile int CAR_SCREEN_X = 0;
    public volatile int CAR_SCREEN_Y = 0;

    /** Volitile variable to hold the view distance. */
    public volatile int VIEW_DISTANCE = 0;

    /** Volitile variables to hold the opponents names. */
    public volatile String replayOpponent1Name;
    public volatile String replayOpponent2Name;
    public volatile String replayOpponent3Name;

    /** Volitile float array, to store the center of the screen in non transformed drawing units. */
    public volatile float[] CENTER_SCREEN_NON_TRANSFORMED;

    /** An integer to hold the type of ground background our track is running acorss. */
    public volatile int trackBackground;

    /** Volitile integer to hold the track number. */
    public volatile int trackNum;

    /** Volitile integer and String to hold the max time allowed and the track name. */
    public volatile int maxTimeAllowed;
    public volatile String trackName;

    /** Volatile variables that represent the replay data for stored game runs. */
    public volatile int[] replayDataPlayerCarTypes;
    public volatile int[][] replayDataPlayerTarget;
    public volatile int[][] replayDataOpponent1;
    public volatile int[][] replayDataOpponent2;
    public volatile int[][] replayDataOpponent3;

    /** Volatile variable to store the replay data opponents. */
    public volatile ReplayDataOpponents replayDataOpponentsStored;

    /** Volatile list of trackpieces that make up the whole track. */
    public volatile TrackPiece[] trkPieces;

    /** Volatile variables to hold the current screen dimentsions. */
    public volatile int widthScreen;
    public volatile int heightScreen;

    /** Current zoom level. */
    public volatile float zoomLevel;

    /** Boolean value to determine if the retry menu is being displayed. */
    public volatile boolean doingRetry;

    /** Scene data transfer object. */
    public volatile SceneDataTransfer sceneDataTransfer;

    /** Protected boolean value to indicate we are using sound. */
    protected volatile boolean useSound;

    /** Vibrator service for vibration. */
    protected Vibrator myVibratorService;

    /** Mediaplayer for background music. */
    protected MediaPlayer mediaPlayerBackgroundMusic;

    /** Abstract method to stop the rendering, for example when leaving the activity. */
    public abstract void stop();

    /** Abstract method to repaint the surface, for game iterations. */
    public abstract void repaint();

    /** Abstract method to indicate that the game needs to be reinitialised. */
    public abstract void requestInitialiseRace();

    /** Abstract method to check whether the game needs to be reinitialised. */
    public abstract boolean isRequestInitialiseRace();

    /** Abstract method to return the view for the class. Returns either a SurfaceView or a View. */
    public abstract View getView();

    /** Constructor that sets up thee object. */
    public CraigsRaceDrawLoopBase(CraigsRaceActivity parent) {

        // get parameter
        this.parent = parent;

        /** Initialise arrays to correct size. */
        CENTER_SCREEN_NON_TRANSFORMED = new float[2];

        /** Get the menu preferences. */
        SharedPreferences settings = this.parent.getSharedPreferences("craigsRacePrefs", Context.MODE_PRIVATE);

        /** Determine whether to use vibration. */
        if (PreferencesActivity.getVibrate(settings)) {
            // The vibrator is only fetched when the vibrate preference is on. Otherwise
            // myVibratorService stays null, so anything using it must check for null first.
            myVibratorService = (Vibrator) parent.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /** Method determines if two circles are currently colliding. */
    public static boolean circlesColliding(int x1,int y1,int r1, int x2,int y2,int r2) {

        // is the distance less than the addition of their radii
        if (((x2-x1)*(x2-x1)+(y2-y1)*(y2-y1)) < ((r1+r2)*(r1+r2)) ) {

            // they are colliding
            return true;

        } else {

            // they are NOT colliding
           return false;

        }
    }

    /** Method determines if a circle contains a point. */
    public static boolean circleContainsPoint(int x1,int y1,int r1, int x2,int y2) {

        // is the distance less than the radius
        if (((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2)) < (r1*r1) ) {

            // the point is inside
            return true;

        } else {

            // the point is NOT inside
           return false;

        }
    }

    /** Stops the background music. */
    protected void stopBackgroundMusic() {

        // stop and release the background music player
        if (mediaPlayerBackgroundMusic != null) {

            // The player is stopped before it is released. Once released, this player object
            // cannot be started again.
            mediaPlayerBackgroundMusic.stop();
            mediaPlayerBackgroundMusic.release();

        }
    }

    /** Prepares the next track of background music. */
    protected void prepareBackgorundMusic(CraigsRaceActivity parent) {

        // ensure there are no other background music tracks playing
        if (mediaPlayerBackgroundMusic != null) {

            // The previous player is stopped and released before the field is replaced. This keeps
            // two tracks from playing at once and frees the old player's resources.
            mediaPlayerBackgroundMusic.stop();
            mediaPlayerBackgroundMusic.release();

        }

        // switch on the music option
        final int newTrack = PreferencesActivity.getNextBackgroundMusicTrack(parent);
        // A value of 0 picks the first music file. Every other value, including unexpected ones,
        // falls to the default and picks the second file.
        switch (newTrack) {

            case 0:

                // set background music player up
                mediaPlayerBackgroundMusic = MediaPlayer.create(parent, R.raw.background_music_1);
                break;

            default:

                // set background music player up with the second track
                mediaPlayerBackgroundMusic = MediaPlayer.create(parent, R.raw.background_music_2);
                break;

        }

        // loop the music
        mediaPlayerBackgroundMusic.setLooping(true);

        // prepare the music
        try {

            // prepare the player
            mediaPlayerBackgroundMusic.prepare();

        } catch (IllegalStateException e) {

            // print stack trace
            e.printStackTrace();

        } catch (IOException e) {

            // print stack trace
            e.printStackTrace();

        }
    }

    /** Creates a rounded rectangle message on the current scene. */
    protected Bitmap createTextBitmap(Paint paint, String text) {
        // A progress of -1 means no progress bar is drawn.
        return createTextBitmap(paint, text, -1, -1);
    }

    /** Creates a rounded rectangle message on the current scene with progress. */
    protected Bitmap createTextBitmap(Paint paint, String text, int progress, int progressTotal) {

        // get paint to return the size of the string
        Rect rectangle = new Rect();

        // define border sizes
        int borderInner = 7;
        // Each axis gets 2 * (7 + 2) = 18 pixels of padding around the text bounds. For example,
        // 100 by 14 pixel text gives a 118 by 32 bitmap.
        int borderOuter = 2;

        // turn on anti aliasing and dithering
        if (text.length() < 45) {

            // Only strings shorter than 45 characters get anti aliasing, dithering and linear
            // text. These flags are set on the caller's paint and stay set after this method
            // returns.
            paint.setAntiAlias(true);
            paint.setDither(true);

            // linear text spacing
            paint.setLinearText(true);

        }

        // get text bounds
        paint.getTextBounds(text, 0, text.length(), rectangle);

        // calcualte width and height
        int width = Math.max(rectangle.right - rectangle.left, 1) + (borderInner * 2) + (borderOuter * 2);
        // Math.max keeps both sizes at least 1 pixel, so empty text still gives a valid 19 by 19
        // bitmap. textPosY is taken from this height before the progress extension, so the text
        // keeps its place and any bar goes in the extra 20 pixels below.
        int height = Math.max(rectangle.bottom - rectangle.top, 1) + (borderInner * 2) + (borderOuter * 2);

        // adjust text draw co-ordinates
        final int textPosY = height -(int)CraigsRaceDrawLoopOpenGL.getDescent(paint, text) - borderInner - borderOuter;

        // do we have a progress bar
        if (progress != -1) {

            // extend our message box size
            height += 20;

        }

        // define new bitmap to draw to
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // construct a new canvas and start drawing
        Canvas canvas = new Canvas(result);

        // turn on anti aliasing
        canvas.setDrawFilter(antiAliasOn);

        // clear canvas
        canvas.drawColor(Color.argb(0, 0, 0, 0));

        // create rect
        RectF rect = new RectF();

        // draw first and second rounded box
        paint.setColor(Color.argb(100, 255, 255, 255));
        // The outer box covers the whole bitmap at low opacity with corner radius 8. The inner box
        // is more opaque, inset by borderOuter, with radius 7.
        rect.set(0,
                 0,
                 width,
                 height);
        canvas.drawRoundRect(rect, 8, 8, paint);
        paint.setColor(Color.argb(200, 255, 255, 255));
        rect.set(borderOuter,
                 borderOuter,
                 result.getWidth() - borderOuter,
                 result.getHeight() - borderOuter);
        canvas.drawRoundRect(rect, 7, 7, paint);

        // draw text
        paint.setColor(Color.argb(255, 0, 0, 0));
        // The text starts 9 pixels in, just inside both borders.
        canvas.drawText(text, borderInner + 2, textPosY, paint);

        // have we got a progress bar
        if (progress != -1) {

            /// draw rect for progress left to right
            paint.setColor(Color.argb(255, 0, 0, 255));

            // define progress meter block dimentions
            int totalWidth = (width - (borderInner - borderOuter) - (borderInner - borderOuter));
            // totalWidth is width - 10, so a 118 pixel box gives 108. progressTotal must be above
            // zero whenever progress is not -1, or this division throws. With 5 blocks, blockWidth
            // is 21.
            int blockWidth = totalWidth / progressTotal;
            // The bar is 15 pixels high, from height - 20 to height - 5, which places it inside
            // the 20 pixel strip added for progress.
            int maxY = height - 5;
            int minY = (maxY) - 15;

            // draw blocks
            for (int noBlocks=0; noBlocks<progress; noBlocks++) {

                // Each block's start is worked out from its index rather than by adding up
                // blockWidth, so rounding does not build up. With totalWidth 108 and 5 blocks,
                // block 2 starts at 5 + 43 = 48. progress is expected to be between 0 and
                // progressTotal; higher values draw past the box.
                int minX = borderOuter + 3 + (((totalWidth * noBlocks) / progressTotal));
                int maxX = minX + blockWidth;
                // One pixel is trimmed from each side of a block to leave gaps between blocks.
                rect.set(minX+1,
                     minY,
                     maxX-1,
                     maxY);
                canvas.drawRoundRect(rect, 3, 3, paint);

            }

        }

        // we have finished
        return result;

    }

    /** Method that returns the correct bottom anti-clipping value taking decenders into account. */
    public static float getDescent(Paint paint, String text) {

        // does the text have decenders
        if (text.matches(".*[gjpqyQ].*")) {

            // return the descent value
            return paint.descent();

        } else {

            // return no descent
            return 0.0f;

        }

    }

    /** Creates a opponent name bitmap dynamically and returns the resultant bitmap. */
    protected Bitmap createOpponentNameBitmap(String name) {

        // get paint to return the size of thestring
        Rect rectangle = new Rect();

        // define the opponent player names
        Paint paintOpponentNames = new Paint();
        // Opponent names always use a fixed 12 size, bold, dark grey, anti aliased paint, whatever
        // the caller's settings are.
        paintOpponentNames.setColor(Color.rgb(32, 32, 32));
        paintOpponentNames.setTextSize(12.0f);
        paintOpponentNames.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        paintOpponentNames.setAntiAlias(true);

        // get text bounds
        paintOpponentNames.getTextBounds(name, 0, name.length(), rectangle);

        // calcualte width and height
        int width = Math.max(rectangle.right - rectangle.left, 1);
        // Both sizes are kept to at least 1 pixel, so an empty name still gives a valid bitmap.
        int height = Math.max(rectangle.bottom - rectangle.top, 1);

        // create bitmap
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // create the canvas
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.argb(0, 0, 0, 0));

        // draw name to bitmap
        canvas.drawText(name, 0, result.getHeight() - getDescent(paintOpponentNames, name), paintOpponentNames);

        // return result
        return result;

    }

    /** Draw arrow with given stroke and style onto the canvas. */
    public static void drawArrow(Canvas canvas, int xCenter, int yCenter, int x, int y, float stroke, Paint paint) {

        // calculate the vector direction
        double aDir = Math.atan2(xCenter - x, yCenter - y);

        // create new path
        Path tmpPoly = new Path();

        // define arrow relative dimentions
        int headLength = (int)(stroke * 2) + 12;
        int notchLength = (int)stroke + 6;

        // move to arrow position
        tmpPoly.moveTo(x, y);
        // aDir points from the tip back toward (xCenter, yCenter). The two barbs sit headLength
        // back at plus and minus 0.5 radians, and the notch sits notchLength back on the axis.
        // With stroke 1, headLength is 14 and notchLength is 7.
        tmpPoly.lineTo((xCor(headLength,aDir + 0.5) + x), (yCor(headLength,aDir + 0.5) + y));
        tmpPoly.lineTo((xCor(notchLength,aDir) + x),      (yCor(notchLength,aDir) + y));
        tmpPoly.lineTo((xCor(headLength,aDir - 0.5) + x), (yCor(headLength,aDir - 0.5) + y));
        tmpPoly.close();

        // draw the path
        canvas.drawPath(tmpPoly, paint);

    }

    /** Method returns the Y co-ordinate to use when drawing an arrow. */
    private static int yCor(int len, double dir) {
        // cos goes with y and sin with x because aDir comes from atan2(dx, dy), which measures the
        // angle from the y axis.
        return (int) (len * Math.cos(dir));
    }

    /** Method returns the X co-ordinate to use when drawing an arrow. */
    private static int xCor(int len, double dir) {
        return (int)(len * Math.sin(dir));
    }

    /** Create the onscreen game controls. */
    protected Bitmap createScreenControlsBitmap(SharedPreferences settings) {

        // has the player chosen to use the tilt sensor
        boolean useTiltSensor = ControlsActivity.getUseTiltSensor(settings);

        // With the tilt sensor on, or with no key mapped to -2, this method returns null, so
        // callers must handle a null bitmap.
        if (!useTiltSensor) {

            // get new keys
            final int keyAccelerate = ControlsActivity.getAccelerateKey(settings);
            final int keyBrake = ControlsActivity.getBrakeKey(settings);
            final int keyLeft = ControlsActivity.getLeftKey(settings);
            final int keyRight = ControlsActivity.getRightKey(settings);

            // is any key set to the onscreen controls (-2)
            if ((keyLeft == ControlsActivity.KEYCODE_TOUCH_SCREEN) || (keyRight == ControlsActivity.KEYCODE_TOUCH_SCREEN) || (keyAccelerate == ControlsActivity.KEYCODE_TOUCH_SCREEN) || (keyBrake == ControlsActivity.KEYCODE_TOUCH_SCREEN)) {

                // create a bitmap image to store the current controls
                Bitmap screenControls = Bitmap.createBitmap(WIDTH_SCREEN_CONTROLS, HEIGHT_SCREEN_CONTROLS, Bitmap.Config.ARGB_8888);

                // create new canvas for the controls
                Canvas canvas = new Canvas(screenControls);

                // clear canvas
                canvas.drawColor(Color.argb(0, 0, 0, 0));

                // now draw the new controls
                Paint paint = new Paint();
                // A single black fill paint is shared by every arrow, line and notch in the
                // controls bitmap.
                paint.setAntiAlias(true);
                paint.setColor(Color.BLACK);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                paint.setStrokeWidth(1);

                // is the left key either left or right
                if ((keyLeft == ControlsActivity.KEYCODE_TOUCH_SCREEN) || (keyRight == ControlsActivity.KEYCODE_TOUCH_SCREEN)) {

                    // left side of screen
                    drawArrow(canvas, 0, 10, WIDTH_SCREEN_CONTROLS, 10, 1, paint);

                    // right side of screen
                    drawArrow(canvas, WIDTH_SCREEN_CONTROLS, 10, 0, 10, 1, paint);

                    // middle line
                    canvas.drawLine(5, 10, WIDTH_SCREEN_CONTROLS-5, 10, paint);

                    // center notches
                    for (int num=5; num<WIDTH_SCREEN_CONTROLS-5; num+=10) {

                        // These notches fall at x = 5, 15, ... up to 185, which is 19 in all, on
                        // the horizontal line.
                        canvas.drawLine(num, 7, num, 13, paint);

                    }

                    // draw line
                    canvas.drawLine(100, 4, 100, 16, paint);

                }

                // is the accelerate key either accelerate or brake
                if ((keyAccelerate == ControlsActivity.KEYCODE_TOUCH_SCREEN) || (keyBrake == ControlsActivity.KEYCODE_TOUCH_SCREEN)) {

                    // top
                    drawArrow(canvas, 100, 0, 100, HEIGHT_SCREEN_CONTROLS, 1, paint);

                    // bottom
                    drawArrow(canvas, 100, HEIGHT_SCREEN_CONTROLS, 100, 0, 1, paint);

                    // middle line
                    canvas.drawLine(100, 5, 100, HEIGHT_SCREEN_CONTROLS-5, paint);

                    // center notches
                    for (int num=5; num<HEIGHT_SCREEN_CONTROLS-5; num+=10) {

                        // With a height of 20 and a limit of 15, the loop runs only for num = 5,
                        // so the vertical axis gets a single notch.
                        canvas.drawLine(97, num, 103, num, paint);

                    }

                    // draw line
                    canvas.drawLine(94, 10, 106, 10, paint);

                }

                // return the bitmap drawn from the canvas
                return screenControls;

            } else {

                // no onscreen controls needed
                return null;

            }

        } else {

            // no onscreen controls needed
            return null;

        }

    }

    /** Creates a coloured dot for a car on the minimap. */
    protected Bitmap createMapDot(int type) {

        // define new paint
        Paint paint = new Paint();

        // turn on anti aliasing
        paint.setAntiAlias(true);

        // create bitmap car icon
        Bitmap carDot = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);

        // create canvas to draw bitmaps onto
        Canvas bitmapCarDotCanvas = new Canvas(carDot);

        // clear canvas
        bitmapCarDotCanvas.drawColor(Color.argb(0, 0, 0, 0));

        // anti alias on
        bitmapCarDotCanvas.setDrawFilter(antiAliasOn);

        // is this a blue dot
        if (type == 0) {

            /// draw a blue dot
            paint.setColor(Color.BLUE);
            // The dot is a circle of radius 3 centred in the 6 by 6 bitmap. Type 0 is blue, type 1
            // is red, and any other type is yellow.
            bitmapCarDotCanvas.drawCircle(carDot.getWidth() / 2,
                                          carDot.getHeight() / 2,
                                          carDot.getWidth() / 2,
                                          paint);

        } else if (type == 1) {

            /// draw a red dot
            paint.setColor(Color.RED);
            bitmapCarDotCanvas.drawCircle(carDot.getWidth() / 2,
                                          carDot.getHeight() / 2,
                                          carDot.getWidth() / 2,
                                          paint);

        } else {

            /// draw a yellow dot for any other type
            paint.setColor(Color.YELLOW);
            bitmapCarDotCanvas.drawCircle(carDot.getWidth() / 2,
                                          carDot.getHeight() / 2,
                                          carDot.getWidth() / 2,
                                          paint);

        }

        // return car dot
        return carDot;

    }

    /** This method creates the minimap bitmap of the track. */
    protected Bitmap createMapBitmap() {

        // define our paint
        Paint paint = new Paint();

        // turn on anti aliasing
        paint.setAntiAlias(true);

        // create bitmap with correct map size
        Bitmap bitmapMap = Bitmap.createBitmap(WIDTH_MAP, HEIGHT_MAP, Bitmap.Config.ARGB_8888);

        // create canvas to draw the bitmap onto
        Canvas canvas = new Canvas(bitmapMap);
        canvas.drawColor(Color.argb(0, 0, 0, 0));

        // turn on anti aliasing
        canvas.setDrawFilter(antiAliasOn);

        // set 2D matrix drawing transform
        Matrix mapTransform = new Matrix();

        // set scale to current track size
        SCALE_MAP = Math.min((float)WIDTH_MAP / WIDTH_TRACK, (float)HEIGHT_MAP / HEIGHT_TRACK);

        // prescale the track drawing
        mapTransform.preScale(SCALE_MAP,
                			  SCALE_MAP);

        // set the transform state
        canvas.setMatrix(mapTransform);

        // set the correct pen to draw the track with
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        // The stroke is divided by SCALE_MAP so the lines come out 2 pixels wide after scaling.
        // For example, a 2400 by 1200 track gives SCALE_MAP = min(0.05, 0.1) = 0.05 and a stroke
        // of 40 track units.
        paint.setStrokeWidth(2 / SCALE_MAP);

        // loop through all of the tracks and draw the map out
        for (int trackPiecesNum=0; trackPiecesNum<trkPieces.length; trackPiecesNum++) {

            // draw current track
            canvas.drawPath(trkPieces[trackPiecesNum].trackCenterLine, paint);

        }

        // loop through all of the TrackLine objects
        for (int lineNum=0; lineNum<lines.length; lineNum++) {

            // only lines of type 0 are drawn
            if (lines[lineNum].type == TrackLine.LINE_TYPE_START_FINISH) {

                // draw the line
                Path line = new Path();
                // Line coordinates are in track units; the canvas matrix scales them down to the
                // map.
                line.moveTo(lines[lineNum].x1,
                            lines[lineNum].y1);
                line.lineTo(lines[lineNum].x2,
                            lines[lineNum].y2);
                canvas.drawPath(line, paint);

            }

        }

        // finally we return the map
        return bitmapMap;

    }

}
