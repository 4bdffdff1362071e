/*
 * Reads the display metrics once at construction and scales sizes from them: hScale and vScale
 * against a 480 by 800 design, dScale against the dp diagonal of 320 by 533, pxFromDp by density.
 * The values stay fixed, so a new object is needed to see a changed screen size.
 */
package com.fenvono.emojifootball;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenScale
{
    public ScreenScale(Context ctx)
    {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        mDensity = metrics.density;
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
        // Diagonal in dp; e.g. 1080 by 1920 px at density 3 is 360 by 640 dp, giving 734.
        mDiagonal = calcDiagonal((int)(mWidth/mDensity),(int)(mHeight/mDensity));
    }
    public int hScale(int size)
    {
        // Example: width 1080 px, size 48 gives round(108.0) = 108.
        return Math.round(mWidth * size / (float)ORIGINAL_VIEW_WIDTH);
    }
    public int vScale(int size)
    {
        return Math.round(mHeight * size / (float)ORIGINAL_VIEW_HEIGHT);
    }
    public int dScale(int size)
    {
        return Math.round((float)(mDiagonal * size) / ORIGINAL_VIEW_DIAGONAL);
    }

    public int pxFromDp(int dp)
    {
        return Math.round(dp * mDensity);
    }

    private int calcDiagonal(int x, int y)
    {
        return (int)Math.round(Math.sqrt(x * x + y * y));
    }

    private float mDensity;

    private int mWidth;

    private int mHeight;

    private int mDiagonal;

    private final int ORIGINAL_VIEW_WIDTH = 480;

    private final int ORIGINAL_VIEW_HEIGHT = 800;

    private final float ORIGINAL_DENSITY = 1.5f;

    /**
     * round(sqrt(320² + 533²)) = round(621.7) = 622; dScale(10) on a 734 dp diagonal gives
     * round(11.8) = 12.
     */
    private final int ORIGINAL_VIEW_DIAGONAL = calcDiagonal(320,533);

    public int getScreenHeight()
    {
        return mHeight;
    }

    public int getScreenWidth()
    {
        return mWidth;
    }

    public float getScreenDensity()
    {
        return mDensity;
    }


}
