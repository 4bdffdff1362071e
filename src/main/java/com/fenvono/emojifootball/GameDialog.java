/*
 * Builds its whole view in the constructor: a header row with an optional icon, a title taking the
 * free width and a close button, above a scrolling column that subclasses fill with addToContent.
 * Closing never removes the view by itself; close and refreshMain only forward to the callback and
 * do nothing before setCallback.
 */
package com.fenvono.emojifootball;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A dialog drawn inside the screen's own layout: icon, title, close button and content. The
 * screen that shows it hears of closing and of changed coins through the callback.
 */
public class GameDialog extends LinearLayout {

    public interface DialogCallback {
        void onClose();
        void onRefreshMain();
    }

    private DialogCallback Callback;
    private ImageView Icon;
    private LinearLayout Content;

    public GameDialog(Context context, String title) {
        // Icon 0 means no icon.
        this(context, title, 0);
    }

    public GameDialog(Context context, String title, int icon) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.dialog);
        // Example: 12 dp at density 1.5 is 18 px of padding on each side.
        int pad = new ScreenScale(context).pxFromDp(12);
        setPadding(pad, pad, pad, pad);

        LinearLayout head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        Icon = new ImageView(context);
        // GONE rather than empty so the icon takes no header space.
        if (icon != 0) Icon.setImageResource(icon);
        else Icon.setVisibility(GONE);
        TextView Title = new TextView(context);
        Title.setText(title);
        Title.setTextSize(22);
        Button Close = new Button(context);
        Close.setText(R.string.close);
        Close.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Goes through close(), so the hosting screen decides how the dialog is removed.
                close();
            }
        });
        head.addView(Icon);
        // Width 0 with weight 1 lets the title fill the space between icon and close button.
        head.addView(Title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        head.addView(Close);
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(context);
        Content = new LinearLayout(context);
        Content.setOrientation(VERTICAL);
        scroll.addView(Content);
        // Content longer than the space left scrolls instead of pushing the dialog off screen.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCallback(DialogCallback callback) {
        Callback = callback;
    }

    protected void addToContent(View view) {
        Content.addView(view);
    }

    protected void hideIcon() {
        Icon.setVisibility(GONE);
    }

    public void close() {
        if (Callback != null) Callback.onClose();
    }

    public void refreshMain() {
        if (Callback != null) Callback.onRefreshMain();
    }
}
