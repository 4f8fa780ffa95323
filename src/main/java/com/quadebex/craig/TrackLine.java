/*
 * Turns one track line segment into drawing data: a Path and bounding Rect for its two end points,
 * plus a four-vertex quad and matching texture coordinates, all built in the constructor. The line
 * type chooses the quad's half-width and the length of one texture repeat.
 */
package com.quadebex.craig;

import android.graphics.Path;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TrackLine
{
    /**
     * Types 0 to 2 pick the width and repeat length below; any other type keeps 4 and 8.
     */
    public static final int LINE_TYPE_START_FINISH = 0; // Start area / Finish line
    public static final int LINE_TYPE_STRAIGHT_WHITE_THIN = 1;
    public static final int LINE_TYPE_STRAIGHT_RED_WHITE = 2;

    Path path;
    Rect bounds;

    int x1;
    int y1;
    int x2;
    int y2;
    int type;

    int x3;
    int y3;

    /**
     * One-element arrays, each holding a single buffer.
     */
    FloatBuffer lineVerts[];
    FloatBuffer textureVerts[];

    public TrackLine(int _type, int _x1, int _y1, int _x2, int _y2)
    {
        this.type = _type;
        this.x1 = _x1;
        this.y1 = _y1;
        this.x2 = _x2;
        this.y2 = _y2;

        this.path = new Path();
        this.path.moveTo(this.x1, this.y1);
        this.path.lineTo(this.x2, this.y2);

        this.bounds = new Rect();
        this.bounds.left = Math.min(this.x1, this.x2);
        this.bounds.right = Math.max(this.x1, this.x2);
        this.bounds.top = Math.min(this.y1, this.y2);
        this.bounds.bottom = Math.max(this.y1, this.y2);

        // Offset applied on each side of the segment, so the quad is twice this wide; a thin white
        // line comes out 4 across.
        float lineThickness2 = 4.0f;
        int repeatXLength = 8;
        if (_type == LINE_TYPE_START_FINISH)
        {
            lineThickness2 = 5.0f;
            repeatXLength = 10;
        }
        if (_type == LINE_TYPE_STRAIGHT_WHITE_THIN)
        {
            lineThickness2 = 2.0f;
            repeatXLength = 2;
        }
        else if (_type == LINE_TYPE_STRAIGHT_RED_WHITE)
        {
            lineThickness2 = 4.0f;
            repeatXLength = 16;
        }

        // Read three floats per vertex like lineVerts, the first component is 0 or 1 across the
        // line and the second runs from 0 at the start end to repeatCount at the far end.
        float textureCoords1[] = { 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f };
        int repeatCount = (int) (Math.hypot(Math.abs(this.x1 - this.x2), Math.abs(this.y1-this.y2))/repeatXLength);
        textureCoords1[7] = repeatCount;
        textureCoords1[10] = repeatCount;
        this.textureVerts = new FloatBuffer[1];
        this.textureVerts[0] = TrackPiece.makeFloatBuffer(textureCoords1);

        // Perpendicular to the segment; for (0,0) to (10,0) it is pi/2, giving corners (0,4),
        // (0,-4), (10,4), (10,-4) at the default width.
        double angle = Math.atan2(_y2 - _y1, _x2 - _x1) + Math.PI/2;
        float pt1x1 = _x1 + (float)Math.cos(angle) * lineThickness2;
        float pt1y1 = _y1 + (float)Math.sin(angle) * lineThickness2;
        float pt1x2 = _x1 - (float)Math.cos(angle) * lineThickness2;
        float pt1y2 = _y1 - (float)Math.sin(angle) * lineThickness2;

        float pt2x1 = _x2 + (float)Math.cos(angle) * lineThickness2;
        float pt2y1 = _y2 + (float)Math.sin(angle) * lineThickness2;
        float pt2x2 = _x2 - (float)Math.cos(angle) * lineThickness2;
        float pt2y2 = _y2 - (float)Math.sin(angle) * lineThickness2;

        this.lineVerts = new FloatBuffer[1];
        // 12 floats of 4 bytes in native byte order; the absolute puts below leave the position at
        // 0.
        this.lineVerts[0] = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.lineVerts[0].put(0 + 0 * 3, pt1x1);
        this.lineVerts[0].put(1 + 0 * 3, pt1y1);
        this.lineVerts[0].put(2 + 0 * 3, 0.0f);
        this.lineVerts[0].put(0 + 1 * 3, pt1x2);
        this.lineVerts[0].put(1 + 1 * 3, pt1y2);
        this.lineVerts[0].put(2 + 1 * 3, 0.0f);
        this.lineVerts[0].put(0 + 2 * 3, pt2x1);
        this.lineVerts[0].put(1 + 2 * 3, pt2y1);
        this.lineVerts[0].put(2 + 2 * 3, 0.0f);
        this.lineVerts[0].put(0 + 3 * 3, pt2x2);
        this.lineVerts[0].put(1 + 3 * 3, pt2y2);
        this.lineVerts[0].put(2 + 3 * 3, 0.0f);
    }
}
