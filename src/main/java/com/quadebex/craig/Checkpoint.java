/*
 * Treats a checkpoint as a line segment between two points and tests whether a position lies
 * within 20 units of it. It projects the position onto the segment, clamps the projection to the
 * segment's ends, and checks the distance to that nearest point. getLine builds the drawable Path
 * once and caches it.
 */
package com.quadebex.craig;

import android.graphics.Path;

public class Checkpoint {
	private float x1;
	private float y1;
	private float x2;
	private float y2;
	private Path line;
	private float xDelta;
	private float yDelta;
	private float deltaCalc;
	float closestX;
	float closestY;

	private static final int CHECKPOINT_DISTANCE_CHECK = 20;

	public Checkpoint(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;

		xDelta = x2 - x1;
		yDelta = y2 - y1;
		deltaCalc = xDelta * xDelta + yDelta * yDelta;

		// A zero-length segment is rejected because deltaCalc would then be 0 and the projection
		// in isOnCheckpoint would divide by zero.
		if (xDelta == 0 && yDelta == 0) {
			throw new IllegalArgumentException("p1 and p2 cannot be the same point");
		}
	}

	public Path getLine() {
		if (line == null) {
			line = new Path();
			line.moveTo(x1, y1);
			line.lineTo(x2, y2);
		}

		return line;
	}

	public boolean isOnCheckpoint(float pX, float pY) {
		// get closest point
		// Project a point onto a line segment (t).
		// t is out of range if it's -Inf to 0 or 1 to +Inf.
		float u = ((pX - x1) * xDelta + (pY - y1) * yDelta) / deltaCalc;

		// Example: for the segment (0,0)-(10,0), the point (5,3) gives u = 50/100 = 0.5, so the
		// closest point is (5,0). The point (-4,2) gives u = -0.4 and clamps to (0,0). Each call
		// overwrites closestX and closestY.
		if (u < 0) {
			closestX = x1;
			closestY = y1;
		} else if (u > 1) {
			closestX = x2;
			closestY = y2;
		} else {
			closestX = x1 + u * xDelta;
			closestY = y1 + u * yDelta;
		}

		// Both the position and the closest point are truncated to int before the radius test.
		return CraigsRaceDrawLoopOpenGL.circleContainsPoint((int) pX, (int) pY,
		        CHECKPOINT_DISTANCE_CHECK, (int) closestX, (int) closestY);
	}

}
