/*
 * Builds a centered horizontal row of square TextViews, one for each space-separated emoji, and
 * returns it for the caller to place.
 */
package com.fenvono.emojifootball;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of emoji of one puzzle.
 */
public class EmojiLayout {
    private Context ctx;
    private String Images;

    public EmojiLayout(Context context, String images) {
        ctx = context;
        Images = images;
    }

    public View createLayout(int width) {
        String[] emojis = Images.split(" ");
        // Example: width 600 px, 4 emoji, density 1.5 gives min(150, 135) = 135 px cells, with
        // text 0.6 of that, 81 px.
        int size = Math.min(width / emojis.length, new ScreenScale(ctx).pxFromDp(90));
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER);
        for (String emoji : emojis) {
            TextView view = new TextView(ctx);
            view.setText(emoji);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.6f);
            row.addView(view, new LinearLayout.LayoutParams(size, size));
        }
        return row;
    }
}
