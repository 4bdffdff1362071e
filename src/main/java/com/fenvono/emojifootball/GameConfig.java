package com.fenvono.emojifootball;

import android.text.TextUtils;
import android.view.View;

import java.util.Random;

public class GameConfig {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /** The position of view inside main, as {left, top}. */
    public static int[] getCoords(View main, View view) {
        int[] origin = new int[2];
        int[] place = new int[2];
        main.getLocationInWindow(origin);
        view.getLocationInWindow(place);
        return new int[]{place[0] - origin[0], place[1] - origin[1]};
    }

    /** The ids as a list for "_id not in (...)"; split back with ", ". */
    public static String getWhere(String[] ids) {
        return TextUtils.join(", ", ids);
    }

    /** A random number from min to max, both included. */
    public static int randInt(int min, int max) {
        return new Random().nextInt(max - min + 1) + min;
    }
}
