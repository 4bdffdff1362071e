package com.fenvono.emojifootball;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * The game's small animations: a letter flying to its slot and the pulse of a hint button.
 */
public class GameAnimation {

    public interface AnimCallback {
        void onEnd();
    }

    private View view;
    private AnimationListener listener;

    public GameAnimation(View view, AnimationListener listener) {
        this.view = view;
        this.listener = listener;
    }

    /** Moves the view from (fromX, fromY) to (toX, toY) in duration ms. */
    public void moveView(int fromX, int toX, int fromY, int toY, int duration) {
        TranslateAnimation move = new TranslateAnimation(0, toX - fromX, 0, toY - fromY);
        move.setDuration(duration);
        move.setFillAfter(true);
        move.setAnimationListener(listener);
        view.startAnimation(move);
    }

    /** Grows the view and shrinks it back, once or, with infinite, until stopped. */
    public static void hintScale(View view, final AnimCallback callback, boolean infinite) {
        ScaleAnimation scale = new ScaleAnimation(1, 1.15f, 1, 1.15f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(300);
        scale.setRepeatMode(Animation.REVERSE);
        scale.setRepeatCount(infinite ? Animation.INFINITE : 1);
        scale.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                if (callback != null) callback.onEnd();
            }
        });
        view.startAnimation(scale);
    }
}
