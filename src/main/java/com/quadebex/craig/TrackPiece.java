package com.quadebex.craig;

import android.graphics.Path;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One four-cornered piece of track, from a start edge (a1, b1) to an end edge (a2, b2). Neighbouring
 * pieces share their edges, so a closed list of pieces makes a lap.
 */
public class TrackPiece
{
    Path trackPath;
    Path trackCenterLine;
    int typeSurface;
    int texture;
    FloatBuffer trackVertsBuffer;
    FloatBuffer textureMapingVerts;
    RectF bounds;

    /** The corners in order round the outline: start left, start right, end right, end left. */
    private float[] outline;

    public TrackPiece(int _typeSurface, int _texture, float[] a1, float[] b1, float[] a2, float[] b2)
    {
        this.typeSurface = _typeSurface;
        this.texture = _texture;
        this.outline = new float[] { a1[0], a1[1], b1[0], b1[1], b2[0], b2[1], a2[0], a2[1] };

        this.trackPath = new Path();
        this.trackPath.moveTo(a1[0], a1[1]);
        this.trackPath.lineTo(b1[0], b1[1]);
        this.trackPath.lineTo(b2[0], b2[1]);
        this.trackPath.lineTo(a2[0], a2[1]);
        this.trackPath.close();

        this.trackCenterLine = new Path();
        this.trackCenterLine.moveTo((a1[0] + b1[0]) / 2, (a1[1] + b1[1]) / 2);
        this.trackCenterLine.lineTo((a2[0] + b2[0]) / 2, (a2[1] + b2[1]) / 2);

        this.bounds = new RectF(Math.min(Math.min(a1[0], b1[0]), Math.min(a2[0], b2[0])),
                Math.min(Math.min(a1[1], b1[1]), Math.min(a2[1], b2[1])),
                Math.max(Math.max(a1[0], b1[0]), Math.max(a2[0], b2[0])),
                Math.max(Math.max(a1[1], b1[1]), Math.max(a2[1], b2[1])));

        // A strip of four vertices: start left, start right, end left, end right.
        this.trackVertsBuffer = makeFloatBuffer(new float[] { a1[0], a1[1], 0, b1[0], b1[1], 0, a2[0], a2[1], 0, b2[0], b2[1], 0 });

        // The texture spans the width once and repeats along the piece, keeping its aspect.
        float width = (float) Math.hypot(b1[0] - a1[0], b1[1] - a1[1]);
        float length = (float) Math.hypot((a2[0] + b2[0] - a1[0] - b1[0]) / 2, (a2[1] + b2[1] - a1[1] - b1[1]) / 2);
        float repeat = length / width;
        this.textureMapingVerts = makeFloatBuffer(new float[] { 0, 0, 0, 1, 0, 0, 0, repeat, 0, 1, repeat, 0 });
    }

    public static FloatBuffer makeFloatBuffer(float[] arr)
    {
        FloatBuffer fb = ByteBuffer.allocateDirect(arr.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(arr);
        fb.position(0);
        return fb;
    }

    /** True when the point lies inside the piece's outline, edges included. */
    public boolean contains(float x, float y)
    {
        if (!bounds.contains(x, y))
        {
            return false;
        }

        // The outline is convex, so the point must be on the same side of all four edges.
        int sign = 0;
        for (int i = 0; i < 8; i += 2)
        {
            float ex = outline[(i + 2) % 8] - outline[i];
            float ey = outline[(i + 3) % 8] - outline[i + 1];
            float cross = ex * (y - outline[i + 1]) - ey * (x - outline[i]);
            if (cross != 0)
            {
                int s = cross > 0 ? 1 : -1;
                if (sign != 0 && s != sign)
                {
                    return false;
                }
                sign = s;
            }
        }
        return true;
    }

    /** True when any of the piece lies within the square of half-side distance round the point. */
    public boolean isNear(float x, float y, float distance)
    {
        return bounds.intersects(x - distance, y - distance, x + distance, y + distance);
    }
}
