package com.quadebex.craig;

import com.quadebex.craig.common.ReplayData;

/**
 * The tracks of each race, built from a closed list of centre-line points and a width. The car
 * starts behind point 0, drives towards point 1, and finishes back across point 0.
 */
public class Track
{
    /** Frames a second of the game loop. Replays hold one point a frame. */
    public static final int FRAMES_PER_SECOND = 30;

    private static final int TRACK_USA = 0;
    private static final int TRACK_AUS = 1;
    private static final int TRACK_SWD = 2;
    private static final int TRACK_NURBURGRING = 3;
    private static final int TRACK_F1_Q1 = 4;
    private static final int TRACK_F1_Q2 = 5;
    private static final int TRACK_F1_Q3 = 6;
    private static final int TRACK_F1_Q4 = 7;
    private static final int TRACK_PRO_CHALLENGE = 8;

    private static final String[] NAMES = { "USA", "Australia", "Sweden", "Nurburgring", "F1 Qualifier 1",
            "F1 Qualifier 2", "F1 Qualifier 3", "F1 Qualifier 4", "Pro Challenge" };

    /** Surface of each track: 1 asphalt, 2 dirt, 3 snow. */
    private static final int[] SURFACES = { 1, 2, 3, 1, 1, 1, 1, 1, 1 };

    private static final int[] TEXTURES = { CraigsRaceDrawLoopOpenGL.TEXTURE_ASPHALT_WITH_CENTER_LINE,
            CraigsRaceDrawLoopOpenGL.TEXTURE_DIRT, CraigsRaceDrawLoopOpenGL.TEXTURE_SNOW_TRACK,
            CraigsRaceDrawLoopOpenGL.TEXTURE_RACETRACK, CraigsRaceDrawLoopOpenGL.TEXTURE_RACETRACK_RED_WHITE,
            CraigsRaceDrawLoopOpenGL.TEXTURE_RACETRACK_RED_WHITE, CraigsRaceDrawLoopOpenGL.TEXTURE_RACETRACK_RED_WHITE,
            CraigsRaceDrawLoopOpenGL.TEXTURE_RACETRACK_RED_WHITE, CraigsRaceDrawLoopOpenGL.TEXTURE_ASPHALT_CENTER_LINE_DOUBLE };

    private static final int[] WIDTHS = { 100, 90, 100, 90, 80, 80, 80, 80, 70 };

    /** Seconds allowed for a lap. */
    private static final int[] SECONDS = { 60, 60, 70, 90, 50, 50, 55, 55, 60 };

    /** Centre-line points, x and y in turn. */
    private static final int[][] POINTS = {
            { 400, 1300, 400, 400, 600, 200, 1500, 200, 1700, 400, 1700, 1300, 1500, 1500, 600, 1500 },
            { 300, 1000, 300, 500, 500, 300, 1000, 300, 1200, 500, 1400, 300, 1800, 300, 2000, 500, 2000, 1000,
                    1800, 1200, 500, 1200 },
            { 300, 1500, 300, 500, 500, 300, 900, 300, 1100, 500, 1100, 900, 1300, 1100, 1300, 1500, 1100, 1700,
                    500, 1700 },
            { 300, 1800, 300, 600, 500, 400, 1200, 400, 1400, 600, 1400, 900, 1600, 1100, 2200, 1100, 2400, 1300,
                    2400, 1800, 2200, 2000, 1400, 2000, 1200, 1800, 1000, 2000, 500, 2000 },
            { 300, 1200, 300, 500, 500, 300, 1300, 300, 1500, 500, 1500, 1200, 1300, 1400, 500, 1400 },
            { 300, 1100, 300, 500, 500, 300, 900, 300, 1100, 500, 1300, 300, 1700, 300, 1900, 500, 1900, 1100,
                    1700, 1300, 500, 1300 },
            { 300, 1400, 300, 500, 500, 300, 1200, 300, 1400, 500, 1400, 800, 1200, 1000, 1200, 1400, 1000,
                    1600, 500, 1600 },
            { 300, 1500, 300, 500, 500, 300, 800, 300, 1000, 500, 1200, 300, 1600, 300, 1800, 500, 1800, 1500,
                    1600, 1700, 500, 1700 },
            { 300, 1600, 300, 500, 500, 300, 1100, 300, 1300, 500, 1300, 900, 1500, 1100, 1900, 1100, 2100,
                    1300, 2100, 1600, 1900, 1800, 500, 1800 } };

    String name;
    TrackPiece[] pieces;
    TrackLine[] lines;
    /** The checkpoints in driving order; the finish line comes after the last of them. */
    Checkpoint[] checkpoints;
    Checkpoint finishLine;
    /** Scenery rows of {type, x, y, facing in degrees}. */
    float[][] scenery;
    int maxTimeAllowed;
    int width;
    int height;
    int background;
    float startX;
    float startY;
    float startDir;

    /** The tracks of a race, in the order the race drives them. */
    private static int[] getTracks(int raceNum)
    {
        switch (raceNum)
        {
            case ReplayData.RACE_NUM_NURBURGRING_KEYS:
            case ReplayData.RACE_NUM_NURBURGRING_TILT:
                return new int[] { TRACK_NURBURGRING };
            case ReplayData.RACE_NUM_F1_Q1_KEYS:
            case ReplayData.RACE_NUM_F1_Q1_TILT:
                return new int[] { TRACK_F1_Q1 };
            case ReplayData.RACE_NUM_F1_Q2_KEYS:
            case ReplayData.RACE_NUM_F1_Q2_TILT:
                return new int[] { TRACK_F1_Q2 };
            case ReplayData.RACE_NUM_F1_Q3_KEYS:
            case ReplayData.RACE_NUM_F1_Q3_TILT:
                return new int[] { TRACK_F1_Q3 };
            case ReplayData.RACE_NUM_F1_Q4_KEYS:
            case ReplayData.RACE_NUM_F1_Q4_TILT:
                return new int[] { TRACK_F1_Q4 };
            case ReplayData.RACE_NUM_PRO_CHALLENGE_KEYS:
            case ReplayData.RACE_NUM_PRO_CHALLENGE_TILT:
                return new int[] { TRACK_PRO_CHALLENGE };
            default:
                return new int[] { TRACK_USA, TRACK_AUS, TRACK_SWD };
        }
    }

    public static int getNumTracks(int raceNum)
    {
        return getTracks(raceNum).length;
    }

    public static Track load(int raceNum, int trackNum)
    {
        return new Track(getTracks(raceNum)[trackNum]);
    }

    private Track(int id)
    {
        int[] pts = POINTS[id];
        int n = pts.length / 2;
        float half = WIDTHS[id] / 2f;

        name = NAMES[id];
        background = (SURFACES[id] == 3) ? CraigsRaceDrawLoopBase.TRACK_BACKGROUND_SNOW : CraigsRaceDrawLoopBase.TRACK_BACKGROUND_GRASS;
        maxTimeAllowed = SECONDS[id] * FRAMES_PER_SECOND;

        // Each point gets a left and a right edge point, offset along the mean of the normals of
        // its two segments and lengthened so that both neighbouring pieces keep the full width.
        float[][] left = new float[n][];
        float[][] right = new float[n][];
        for (int i = 0; i < n; i++)
        {
            float[] nIn = normal(pts, (i + n - 1) % n, i);
            float[] nOut = normal(pts, i, (i + 1) % n);
            float mx = nIn[0] + nOut[0];
            float my = nIn[1] + nOut[1];
            float len = (float) Math.hypot(mx, my);
            mx /= len;
            my /= len;
            float scale = half / (mx * nOut[0] + my * nOut[1]);
            left[i] = new float[] { pts[i * 2] + mx * scale, pts[i * 2 + 1] + my * scale };
            right[i] = new float[] { pts[i * 2] - mx * scale, pts[i * 2 + 1] - my * scale };
            width = Math.max(width, (int) Math.max(left[i][0], right[i][0]));
            height = Math.max(height, (int) Math.max(left[i][1], right[i][1]));
        }
        width += 200;
        height += 200;

        pieces = new TrackPiece[n];
        for (int i = 0; i < n; i++)
        {
            pieces[i] = new TrackPiece(SURFACES[id], TEXTURES[id], left[i], right[i], left[(i + 1) % n], right[(i + 1) % n]);
        }

        lines = new TrackLine[] { new TrackLine(TrackLine.LINE_TYPE_START_FINISH, (int) left[0][0], (int) left[0][1],
                (int) right[0][0], (int) right[0][1]) };
        finishLine = new Checkpoint(left[0][0], left[0][1], right[0][0], right[0][1]);
        checkpoints = new Checkpoint[n - 1];
        for (int i = 1; i < n; i++)
        {
            checkpoints[i - 1] = new Checkpoint(left[i][0], left[i][1], right[i][0], right[i][1]);
        }

        // The grid sits behind the line, facing along the first piece.
        float[] dir = direction(pts, 0, 1);
        startDir = (float) Math.atan2(dir[0], -dir[1]);
        startX = pts[0] - dir[0] * 40;
        startY = pts[1] - dir[1] * 40;

        // A tree beside the middle of each piece, on alternate sides, then the grandstand beside
        // the start and the grid under the car.
        float[] treeTypes = { CraigsRaceDrawLoopBase.SCENERY_TREE_GREEN, CraigsRaceDrawLoopBase.SCENERY_TREE_BROWN,
                CraigsRaceDrawLoopBase.SCENERY_TREE_WHITE };
        float[] nStart = normal(pts, 0, 1);
        scenery = new float[n + 2][];
        for (int i = 0; i < n; i++)
        {
            float[] nPiece = normal(pts, i, (i + 1) % n);
            float side = ((i % 2) == 0) ? half + 40 : -(half + 40);
            float x = (pts[i * 2] + pts[((i + 1) % n) * 2]) / 2f + nPiece[0] * side;
            float y = (pts[i * 2 + 1] + pts[((i + 1) % n) * 2 + 1]) / 2f + nPiece[1] * side;
            float type = (SURFACES[id] == 3) ? CraigsRaceDrawLoopBase.SCENERY_TREE_WHITE : treeTypes[i % 2];
            scenery[i] = new float[] { type, x, y, 0 };
        }
        scenery[n] = new float[] { CraigsRaceDrawLoopBase.SCENERY_GRANDSTAND, pts[0] - nStart[0] * (half + 60),
                pts[1] - nStart[1] * (half + 60), (float) Math.toDegrees(startDir) };
        scenery[n + 1] = new float[] { CraigsRaceDrawLoopBase.SCENERY_START_GRID_LINES, startX, startY,
                (float) Math.toDegrees(startDir) };
    }

    /** Unit vector from point a to point b. */
    private static float[] direction(int[] pts, int a, int b)
    {
        float dx = pts[b * 2] - pts[a * 2];
        float dy = pts[b * 2 + 1] - pts[a * 2 + 1];
        float len = (float) Math.hypot(dx, dy);
        return new float[] { dx / len, dy / len };
    }

    /** Unit normal to the left of the way from point a to point b (y grows downwards). */
    private static float[] normal(int[] pts, int a, int b)
    {
        float[] d = direction(pts, a, b);
        return new float[] { d[1], -d[0] };
    }
}
