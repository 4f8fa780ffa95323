package com.quadebex.craig;

import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * Class provides a SurfaceView for use by OpenGL and passes any touch
 * events straight through to the parent Activity.
 *
 */
public class CraigsRaceDrawLoopOpenGLView extends SurfaceView {

    /** Parent Activity pointer. */
    private CraigsRaceActivity parent;

    /** Constructor that supplies the context activity. */
    public CraigsRaceDrawLoopOpenGLView(CraigsRaceActivity context) {
        super(context);
        // Touch events are forwarded to this activity. After each event, onTouchEvent sleeps 60 ms
        // on the thread that delivered it, which slows how fast events are taken.
        parent = context;
    }

    /** This handles the touch events and passess them to the parent activity. */
    @Override
	public boolean onTouchEvent(MotionEvent e) {

        // handle the touch event
        parent.handleTouchEvent(e);

        // pause briefly after handling the event
        try {

            // set thread delay
            Thread.sleep(60);

        } catch (InterruptedException e1) {}

        // deal with event
        return true;

    }

}
