/*
 * Robolectric tests cover three things reached from the menu. The stars view opens the ranks list.
 * The settings screen keeps the sound and vibration choices and the menu obeys them. The about
 * screen shows the version and starts browser, share and back actions. Each test starts the local
 * server through TestSupport, builds a visible ActivityMenu and follows the intents it starts.
 */
package syrelix.shipcombat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

/** The ranks list (user bar), settings and about (menu). */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    @Test
    public void starsButtonOpensTheRanksList() {
        ActivityMenu menu = menu().get();
        menu.findViewById(R.id.starsView).performClick();
        ActivityRanksList ranks = TestSupport.next(menu, ActivityRanksList.class);
        // The list is the first child of the content view. In each row, child 1 holds the rank
        // name and child 2 its stars.
        ViewGroup list = (ViewGroup) ((ViewGroup) ranks.findViewById(android.R.id.content)).getChildAt(0);
        // The six ranks run in ascending order of stars, the reverse of the scores screen.
        String[] shown = { "Seaman 0", "Lieutenant 50", "Commander 150", "Captain 300", "Commodore 500", "Admiral 800" };
        assertEquals(6, list.getChildCount());
        for (int i = 0; i < 6; i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            assertEquals(shown[i], ((TextView) row.getChildAt(1)).getText() + " " + ((TextView) row.getChildAt(2)).getText());
        }
    }

    @Test
    public void settingsAreKeptAndObeyed() throws Exception {
        ActivityMenu menu = menu().get();
        // Reflection reads SoundManager's private mSoundPool from GameActivity.soundPlayer, so
        // that ShadowSoundPool can report which sounds were played.
        Field pool = SoundManager.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(GameActivity.soundPlayer));
        sounds.clearPlayed();
        menu.findViewById(R.id.ButtonSettings).performClick();
        assertTrue(sounds.wasResourcePlayed(R.raw.click));

        // The settings screen is built from the intent the menu started, using a controller so
        // that it can be paused, stopped and destroyed below.
        ActivityController<ActivitySettings> screen = Robolectric.buildActivity(ActivitySettings.class,
                shadowOf(menu).getNextStartedActivity()).setup().visible();
        CheckBox sound = screen.get().findViewById(R.id.settingsSound);
        CheckBox vibration = screen.get().findViewById(R.id.settingsVibration);
        // Both options start checked.
        assertTrue(sound.isChecked() && vibration.isChecked());
        sound.performClick();
        vibration.performClick();
        // Played sounds are cleared before Back so that the later check sees only the menu's next
        // click.
        sounds.clearPlayed();
        screen.get().findViewById(R.id.ButtonBack).performClick();
        assertTrue(screen.get().isFinishing());
        // The rest of the settings lifecycle runs before the menu is used again.
        screen.pause().stop().destroy();

        menu.findViewById(R.id.ButtonSettings).performClick();
        // With sound now off, the menu's click plays nothing.
        assertFalse(sounds.wasResourcePlayed(R.raw.click));
        ActivitySettings again = TestSupport.next(menu, ActivitySettings.class);
        assertFalse(((CheckBox) again.findViewById(R.id.settingsSound)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.settingsVibration)).isChecked());
        // The unchecked boxes match the screen's soundEnabled and vibrationEnabled fields.
        assertFalse(again.soundEnabled || again.vibrationEnabled);
    }

    @Test
    public void aboutShowsVersionAndOpensLinks() {
        ActivityMenu menu = menu().get();
        menu.findViewById(R.id.ButtonAbout).performClick();
        ActivityAbout about = TestSupport.next(menu, ActivityAbout.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_info)).getText().toString());
        // Each view id is paired by index with the URL its click must open.
        int[] links = { R.id.shipcombat_url, R.id.syrelix_url, R.id.ButtonRateComment };
        String[] opened = { "http://127.0.0.1:8765/site", "http://127.0.0.1:8765/studio", "http://127.0.0.1:8765/market" };
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            // getNextStartedActivity consumes the intent, so each pass reads the one started by
            // its own click.
            Intent browser = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(opened[i], browser.getDataString());
        }
        about.findViewById(R.id.ButtonInviteFriend).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Try this battleship game", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://127.0.0.1:8765/market"));
        about.findViewById(R.id.ButtonBack).performClick();
        assertTrue(about.isFinishing());
    }

    /**
     * Returns the controller rather than the activity; the tests call get() on it.
     */
    private static ActivityController<ActivityMenu> menu() {
        TestSupport.startServer();
        return Robolectric.buildActivity(ActivityMenu.class).setup().visible();
    }
}
