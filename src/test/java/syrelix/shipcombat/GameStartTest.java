/*
 * Checks the launch path under Robolectric with native graphics. It builds the activity that the
 * launcher intent names, advances the clock by splash_duration and expects the splash to finish
 * and start ActivityMenu. It then collects the menu's button labels and the labels of the visible
 * user bar views, prints them and fails if any label is empty. Finally it draws the menu window
 * into a bitmap and writes it as a PNG.
 */
package syrelix.shipcombat;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the manifest's launcher (the splash) opens the main menu after splash_duration. Run
 * alone (README) it prints what the menu shows and saves a picture of it as target/menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest {

    @Test
    public void launcherSplashOpensTheMenu() throws Exception {
        // The server is running before the splash and the menu make their requests.
        TestSupport.startServer();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
        // Advances the main looper by the splash_duration resource, read as milliseconds, so the
        // splash's delayed start runs.
        TestSupport.idle(Integer.parseInt(splash.getString(R.string.splash_duration)));
        assertTrue(splash.isFinishing());
        ActivityMenu menu = TestSupport.next(splash, ActivityMenu.class);

        StringBuilder shown = new StringBuilder("The menu shows:");
        int[] buttons = { R.id.ButtonSingleplayer, R.id.ButtonMultiplayer, R.id.ButtonScores,
                R.id.ButtonSettings, R.id.ButtonAbout, R.id.ButtonExit };
        for (int id : buttons) {
            shown.append("\n  [").append(((Button) menu.findViewById(id)).getText()).append("]");
        }
        shown.append("\n  user bar:");
        LinearLayout bar = (LinearLayout) menu.findViewById(R.id.userBar);
        for (int id : new int[] { R.id.starsView, R.id.rankbutton, R.id.buttonBuyStars }) {
            // Hidden views are skipped; visible ones are cast to Button, so each must be one.
            View v = bar.findViewById(id);
            if (v.getVisibility() == View.VISIBLE) shown.append(" [").append(((Button) v).getText()).append("]");
        }
        System.out.println(shown);
        // "[]" appears only when a button's label is empty, and the whole listing becomes the
        // failure message.
        assertTrue(shown.toString(), shown.indexOf("[]") < 0);

        // The picture is drawn outside the frame clock: the buttons' ended fade-in is cleared first.
        for (int id : buttons) menu.findViewById(id).clearAnimation();
        View root = menu.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, which setup() has already
        // measured.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "menu.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
