package com.sohu.health;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, not part of the test run (README: mvn test -Dtest=Start). It starts the replacement server, then
 * lets Robolectric, the app's host here, create AppData and launch the launcher activity, following each screen to the
 * next as Android and a user would (SplashActivity, WelcomeActivity on a first run, MainActivity). Each screen is saved
 * as target/screens/N-Name.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("replacement server at " + TestSupport.freshApp().root());
        Activity screen = TestSupport.launchApp();
        for (int n = 1; ; n++) {
            settle();
            show(n, screen);
            if (screen instanceof MainActivity) {
                return;
            }
            if (screen instanceof WelcomeActivity) {
                // The user pages to the last welcome image and taps the enter button.
                ViewPager pager = (ViewPager) screen.findViewById(R.id.vp_welcome);
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                settle();
                screen.findViewById(R.id.ib_welcome_enter_to_main).performClick();
            }
            screen = TestSupport.followNext(10000);
        }
    }

    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1500;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end, 5000);
    }

    private static void show(int n, Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + file + ")" + texts);
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
