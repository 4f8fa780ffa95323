/*
 * Builds one skid trail from a stream of wheel positions. A new point is added only when it lies
 * outside a join radius around the last kept point; closer points overwrite the trailing slot, so
 * the mark's tail follows the wheel without using up capacity. In OpenGL mode each point becomes
 * two vertices offset sideways by the mark thickness, stored in a direct float buffer; otherwise
 * raw x,y pairs go into an array.
 */
package com.quadebex.craig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SkidMark {

	private static final float SKID_MARK_THICKNESS = 2.0f;
	
	public int maxPoints;
	public int numPoints;
	public float[] points;
	
	public FloatBuffer skidMarkVerts;
	private double angle;
	private int index;
	private float cosAngle, sinAngle;
	private boolean forOpenGL;
	public float lastX, lastY;
	public float skidPointStartX, skidPointStartY;
	private int skidMaxJoinDistance;
	private boolean createNewPoint;
	
	public SkidMark(boolean forOpenGL)
	{
	  this.forOpenGL = forOpenGL;
	  if (forOpenGL) {
		  maxPoints = 30;
		  skidMaxJoinDistance = 5;
		  // Six floats per point (two vertices of three floats each), at Float.SIZE/8 = 4 bytes
		  // each: 30 points give 720 bytes. Offsets 2 and 5 of each point are never written and
		  // keep their initial zero.
		  skidMarkVerts = ByteBuffer.allocateDirect(maxPoints * 6
			        * Float.SIZE / 8).order( ByteOrder.nativeOrder()).asFloatBuffer();
	  }
	  else {
		  maxPoints = 6;
		  skidMaxJoinDistance = 20;
	      points = new float[maxPoints*2];
	  }
	  numPoints = 0;
	}

	public void addPoint(final float x, final float y)
	{
		// The first two calls always add points; after that, a point inside skidMaxJoinDistance of
		// the anchor replaces the last slot instead of advancing numPoints.
		if (numPoints < 2 || !CraigsRaceDrawLoopBase.circleContainsPoint((int)skidPointStartX, (int)skidPointStartY, skidMaxJoinDistance, (int)x, (int)y)) {
			++numPoints;
			createNewPoint = true;
		}
		else {
			createNewPoint = false;
		}

		if (forOpenGL) {
			if (numPoints > 1) {
			  // perpendicular to the direction of travel
			  angle = (Math.atan2(skidPointStartY - y, skidPointStartX - x) + 1.570795f);
			  cosAngle = (float)Math.cos(angle);
			  sinAngle = (float)Math.sin(angle);
			  // The first point had no direction when it was stored, so once the second point
			  // arrives, its vertex pair is filled in using this segment's angle.
			  if (numPoints == 2 && createNewPoint) {
				  skidMarkVerts.put(0, skidPointStartX + cosAngle * SKID_MARK_THICKNESS);
				  skidMarkVerts.put(1, skidPointStartY + sinAngle * SKID_MARK_THICKNESS);
				  skidMarkVerts.put(3, skidPointStartX - cosAngle * SKID_MARK_THICKNESS);
				  skidMarkVerts.put(4, skidPointStartY - sinAngle * SKID_MARK_THICKNESS);
			  }
			  // Point n fills floats from (n-1)*6; the third point starts at 12.
			  index = (numPoints-1)*6;
			  skidMarkVerts.put(index, x + cosAngle * SKID_MARK_THICKNESS);
			  skidMarkVerts.put(index+1, y + sinAngle * SKID_MARK_THICKNESS);
			  skidMarkVerts.put(index+3, x - cosAngle * SKID_MARK_THICKNESS);
			  skidMarkVerts.put(index+4, y - sinAngle * SKID_MARK_THICKNESS);
			}
		}
		else {
			index = (numPoints-1)*2;
			points[index] = x;
			points[index+1] = y;
		}
		// The anchor moves only on a new point, so later nearby points are measured from the last
		// kept point and not from the moving tail.
		if (createNewPoint) {
			skidPointStartX = x;
			skidPointStartY = y;
		}
	}

}
