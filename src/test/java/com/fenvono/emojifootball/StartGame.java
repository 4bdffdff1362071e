package com.fenvono.emojifootball;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches the game as the launcher does, with the permissions an
 * install grants, opens league 1 and saves each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
    @Test
    public void play() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoadActivity start = Robolectric.buildActivity(LoadActivity.class, launch).setup().get();
        save(start, "1-start");
        ((android.view.ViewGroup) start.findViewById(R.id.leagues)).getChildAt(0).performClick();
        LevelActivity level = Robolectric.buildActivity(LevelActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        save(level, "2-level");
        level.findViewById(50).performClick();
        level.findViewById(51).performClick();
        ShadowLooper.idleMainLooper();
        save(level, "3-letters");
        level.findViewById(R.id.money).performClick();
        ShadowLooper.idleMainLooper();
        save(level, "4-coins");
    }

    private static void save(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/" + name + ".png");
    }
}
