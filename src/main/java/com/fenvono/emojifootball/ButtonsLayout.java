/*
 * Builds a vertical column of centered rows, rebuilt from scratch on each recreateLayout call with
 * the width it is given. setButtonStyle must be called first, since every button is inflated from
 * that layout resource. Ids run on across rows, so the same string and startId give the same ids
 * on every rebuild.
 */
package com.fenvono.emojifootball;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Rows of letter buttons, one row for each space-separated part of the string. Buttons are
 * numbered from startId in reading order; empty buttons are answer slots with no text yet.
 */
public class ButtonsLayout extends LinearLayout {
    private String Chars;
    private int StartId;
    private boolean Empty;
    private int ButtonStyle;

    public ButtonsLayout(Context context, String chars, int startId, boolean empty) {
        super(context);
        setOrientation(VERTICAL);
        Chars = chars;
        StartId = startId;
        Empty = empty;
    }

    /** The layout each button is inflated from. */
    public void setButtonStyle(int layout) {
        ButtonStyle = layout;
    }

    public void recreateLayout(int width) {
        removeAllViews();
        String[] rows = Chars.split(" ");
        // Starts at 1 so an empty row, e.g. from two spaces in a row, never makes the width
        // division below divide by zero.
        int longest = 1;
        for (String row : rows) longest = Math.max(longest, row.length());
        ScreenScale s = new ScreenScale(getContext());
        // Example: width 600 px, longest row 8 letters, density 1.5 gives min(75, 72) = 72 px per
        // cell; the margin is round(1.5) = 2 px, so each button is 68 px square.
        int size = Math.min(width / longest, s.pxFromDp(48));
        int margin = s.pxFromDp(1);
        int id = StartId;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (String row : rows) {
            LinearLayout line = new LinearLayout(getContext());
            line.setGravity(Gravity.CENTER);
            for (int i = 0; i < row.length(); i++) {
                Button but = (Button) inflater.inflate(ButtonStyle, line, false);
                but.setId(id++);
                if (!Empty) but.setText(row.substring(i, i + 1));
                LayoutParams lp = new LayoutParams(size - 2 * margin, size - 2 * margin);
                lp.setMargins(margin, margin, margin, margin);
                line.addView(but, lp);
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
