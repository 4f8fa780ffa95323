package com.quadebex.craig;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Class provides a View for use by Canvas then passes any touch
 * events straight through to the parent Activity.
 *
 */
public class CraigsRaceDrawLoopStandardGfxView extends View {

    /** Parent Activity pointer. */
    private CraigsRaceActivity parent;

    /** Pointer to the draw loop that is in use. */
    private CraigsRaceDrawLoopStandardGfx drawLoop;

    /** Constructor that supplies the context activity. */
    public CraigsRaceDrawLoopStandardGfxView(CraigsRaceDrawLoopStandardGfx drawLoop, CraigsRaceActivity context) {
        super(context);

        // set the pointer to the drawing loop
        this.drawLoop = drawLoop;
        // Touches go to the activity and drawing goes to drawLoop. onTouchEvent always returns
        // true, so this view consumes every touch event, then yields so other threads can run.
        parent = context;
    }

    /** This handles the touch events and passess them to the parent activity. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // handle the touch event
        parent.handleTouchEvent(e);

        // let other threads run
        Thread.yield();

        // deal with event
        return true;

    }

    /** Render method. */
    @Override
    protected void onDraw(Canvas canvasScreen) {

        // pass drawing on to the draw loop
        drawLoop.onDraw(canvasScreen);

    }

}
