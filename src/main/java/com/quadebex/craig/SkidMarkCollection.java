/*
 * Keeps a fixed ring of SkidMark objects for one wheel and directs incoming points to the current
 * one. When a mark fills, the next slot is cleared and seeded with the full mark's anchor, so the
 * trail continues without a gap while the oldest mark is overwritten. copy fills this collection
 * from another one, keeping only marks near the screen centre.
 */
package com.quadebex.craig;

public class SkidMarkCollection {
   public SkidMark[] collection;
   public int index;
   private float tmpX, tmpY;
   private int i,j,k;
   private boolean forOpenGL;
   public SkidMarkCollection(boolean forOpenGL, int max)
   {
	  this.forOpenGL = forOpenGL;
	  collection = new SkidMark[max];
	  for (int i=0; i < collection.length; ++i) {
		 collection[i] = new SkidMark(forOpenGL);
      }
   }
   public void addPoint(float x, float y) {
	  if (collection[index].numPoints == collection[index].maxPoints) {
	     tmpX = collection[index].skidPointStartX;
	     tmpY = collection[index].skidPointStartY;
		 // The index wraps around; with 2 marks, index 1 moves to 0.
		 index = ++index % collection.length;
		 collection[index].numPoints = 0;
		 collection[index].addPoint(tmpX, tmpY);
      }
	  collection[index].addPoint(x, y);
   }
   public void moveToNewSkidMark()
   {
	  // Unlike addPoint, the new mark is not seeded, so the trail shows a break.
	  index = ++index % collection.length;
	  collection[index].numPoints = 0;
   }
   public void reset()
   {
	  index = 0;
	  for(int i=0; i < collection.length; ++i) {
		  collection[i].numPoints = 0;
	  }
   }
   /**
    * Both collections must have the same length and mode. A mark is copied only if it has at least
    * two points and its anchor passes the viewDistance check against the screen centre; otherwise
    * its count becomes 0 so it draws nothing. index is not copied.
    */
   public void copy(SkidMarkCollection fromSkids, int screenCenterX, int screenCenterY, int viewDistance)
   {
	  for (i=0; i< fromSkids.collection.length; ++i) {
		 if (fromSkids.collection[i].numPoints > 1) {
			if (CraigsRaceDrawLoopOpenGL.circleContainsPoint((int)fromSkids.collection[i].skidPointStartX, 
					(int)fromSkids.collection[i].skidPointStartY, viewDistance, screenCenterX, screenCenterY)) {
				collection[i].numPoints = fromSkids.collection[i].numPoints;
				collection[i].skidPointStartX = fromSkids.collection[i].skidPointStartX;
				collection[i].skidPointStartY = fromSkids.collection[i].skidPointStartY; 
				if (forOpenGL) {
					k = collection[i].numPoints*6;
				    for(j=0; j < k; ++j) {
				       collection[i].skidMarkVerts.put(j, fromSkids.collection[i].skidMarkVerts.get(j));
				    }
				}
				else {
					k = collection[i].numPoints*2;
				    for(j=0; j < k; ++j) {
				       collection[i].points[j] = fromSkids.collection[i].points[j];
				    }
				}
			}
			else {
				collection[i].numPoints = 0;
			}
		 } else {
			collection[i].numPoints = 0;
		 }
	  }

   }

}
