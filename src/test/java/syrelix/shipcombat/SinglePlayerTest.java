/*
 * Drives the single-player flow end to end under Robolectric. Each test starts the menu, follows
 * the started activities through the placement screen into the game, and checks the static state
 * imported from GameActivity (userBoard, opponentBoard, userStore, prefs, soundPlayer) that those
 * screens write. Taps and drags are MotionEvents built at screen coordinates. A shot is a drag of
 * the target view onto a cell followed by a second tap on the target. The @Before hook queues
 * every AsyncTask in thinking, and only computerPlays runs them, so each test decides when the
 * opponent moves.
 */
package syrelix.shipcombat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syrelix.shipcombat.GameActivity.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Single player from the menu: ship placement, the game against the computer, weapons, result, game over. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerTest {

    /** The computer's background work, held until the test lets it run (computerPlays). */
    private final List<Runnable> thinking = new ArrayList<>();

    /**
     * Runs before every test, so no test can start a game whose computer turn runs on its own.
     */
    @Before
    public void holdTheComputer() {
        // Every AsyncTask started from here on is added to thinking instead of being executed.
        ShadowPausedAsyncTask.overrideExecutor(thinking::add);
    }

    @Test
    public void shipPlacement() {
        ActivityMenu menu = menu();
        menu.findViewById(R.id.ButtonSingleplayer).performClick();
        ActivityController<ActivityShuffle> placing = open(menu, ActivityShuffle.class);
        ActivityShuffle sh = placing.get();
        assertEquals(5, userBoard.ships.size());
        ((Spinner) sh.findViewById(R.id.settingsRules)).setSelection(1);
        TestSupport.idle(100);
        assertEquals(10, userBoard.ships.size());
        // Shuffle deals new fleets, until one leaves room to move and turn its fourth ship.
        ShipBoard board;
        // Each Shuffle click installs a new ShipBoard object in userBoard. The loop repeats until
        // spot finds a cell where the fourth ship fits both horizontally and vertically.
        do {
            ShipBoard before = userBoard;
            sh.findViewById(R.id.ButtonShuffle).performClick();
            board = userBoard;
            assertNotSame(before, board);
        } while (spot(board, board.ships.get(3)) < 0);
        Ship moved = board.ships.get(3);
        int to = spot(board, moved);
        // The first cell of ship 0 is a spot that the moved ship is sure to overlap.
        View onto = sh.findViewById(board.ships.get(0).positions.get(0));

        // Dropped on another ship, a ship stays red; Play and the other ships say so.
        View cell = sh.findViewById(moved.positions.get(0));
        // Lifting the ship takes it out of board.ships, so the count falls from 10 to 9 while it
        // lies unplaced.
        drag(cell, at(cell, 12), at(onto, 12));
        assertEquals(9, board.ships.size());
        sh.findViewById(R.id.ButtonPlay).performClick();
        assertEquals(sh.getString(R.string.pleasePlaceShipsCorrectly), ShadowToast.getTextOfLatestToast());
        // Tapping another ship while one is still red gives a different message from the Play
        // button.
        tap(onto, 12);
        assertEquals(sh.getString(R.string.placeRedShipCorrectly), ShadowToast.getTextOfLatestToast());
        // The red ship dragged to a free place, then turned there by a tap.
        ViewGroup layout = (ViewGroup) sh.findViewById(R.id.shuffleLayout);
        // The red ship's drag view is the layout's most recently added child.
        View red = layout.getChildAt(layout.getChildCount() - 1);
        drag(red, at(red, 12), at(sh.findViewById(to), 12));
        assertEquals(10, board.ships.size());
        // findShipIndex(to) finds the ship now covering cell to; the same size as moved shows it
        // is the re-placed ship.
        assertEquals(moved.size, board.ships.get(board.findShipIndex(to)).size);
        tap(sh.findViewById(to), 12);
        // spot chose to so that both orientations fit, so the turn cannot be refused.
        assertEquals(!moved.horizontal, board.ships.get(board.findShipIndex(to)).horizontal);

        // Play keeps this fleet under the rules chosen, and the choice is kept for the next time.
        sh.findViewById(R.id.ButtonPlay).performClick();
        ActivityGame g = open(sh, ActivityGame.class).get();
        assertSame(board, userBoard);
        assertEquals(3, level(g, 100 + to));
        // The placement screen is destroyed before reopening, so the spinner position and 10-ship
        // fleet seen next come from what was kept.
        placing.pause().stop().destroy();
        menu.findViewById(R.id.ButtonSingleplayer).performClick();
        sh = open(menu, ActivityShuffle.class).get();
        assertEquals(1, ((Spinner) sh.findViewById(R.id.settingsRules)).getSelectedItemPosition());
        assertEquals(10, userBoard.ships.size());
    }

    @Test
    public void shipDroppedPastItsRowOrOffTheBoardIsNotPlaced() {
        ActivityMenu menu = menu();
        menu.findViewById(R.id.ButtonSingleplayer).performClick();
        ActivityShuffle sh = open(menu, ActivityShuffle.class).get();
        RelativeLayout layout = (RelativeLayout) sh.findViewById(R.id.shuffleLayout);
        userBoard = new ShipBoard(new JSONArray());
        // The width of cell 0's view is used as the cell size.
        int w = sh.findViewById(0).getWidth();
        // Two-cell horizontal drag views as ActivityShuffle builds them: on the row's last cell, and off the board.
        for (int[] at : new int[][] { at(sh.findViewById(9), 0), { 0, 0 } }) {
            // A two-cell horizontal view 2w+1 wide and w high is placed first at cell 9's corner,
            // where its second cell would run past the row's end, and then at the screen origin.
            ShipView v = new ShipView(sh, new Ship(2, new ArrayList<>(), new ArrayList<>()), true, w, at[0], at[1], 2 * w + 1, w);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            // The margins plus the view's size fill the window exactly, in both directions.
            assertEquals(ActivityShuffle.windowW, lp.leftMargin + 2 * w + 1 + lp.rightMargin);
            assertEquals(ActivityShuffle.windowH, lp.topMargin + w + lp.bottomMargin);
            layout.addView(v);
            TestSupport.idle(10);
            assertFalse(v.tryPlace(layout));
        }
        assertTrue(userBoard.ships.isEmpty());
    }

    @Test
    public void gameAgainstTheComputer() throws Exception {
        soundPlayer = null;
        ActivityController<ActivityGame> game = newGame(menu());
        ActivityGame g = game.get();
        ShipBoard opp = opponentBoard, own = userBoard;
        int ship = opp.shipCells.get(0), water = water(opp);
        // Aiming alone fires nothing.
        aim(g, ship);
        assertTrue(opp.shotCells.isEmpty());
        tap(g);
        TestSupport.idle(200);
        // Level 2 marks a hit. "1/17" counts one of the 17 ship cells, and the hit plays the fire
        // sound and vibrates for 40 ms.
        assertEquals(2, level(g, ship));
        assertEquals("1/17", text(g, R.id.playerShipsCount));
        assertTrue(shadowOf(pool()).wasResourcePlayed(R.raw.fire));
        assertEquals(40, vibrated(g));
        // The aim survives a pause and resume: tapping again targets the same, already hit cell.
        game.pause().resume();
        tap(g);
        assertMessage(g.getString(R.string.alreadyHit));

        fire(g, water);
        assertEquals(4, level(g, water)); // a miss, marked as the last shot
        tap(g);
        // After a miss, the turn belongs to the computer, and taps are refused.
        assertMessage(g.getString(R.string.itsOpponentsMove));
        computerPlays();
        assertFalse(own.shotCells.isEmpty());
        // Every cell the computer shot is drawn on the player's board, and the counter shows its
        // hits out of 17.
        for (int c : own.shotCells) assertNotEquals(0, level(g, 100 + c));
        assertEquals(own.hitCells.size() + "/17", text(g, R.id.opponentShipsCount));

        key(g, KeyEvent.KEYCODE_BACK);
        // The negative button dismisses the exit dialog and leaves the game running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(10);
        assertFalse(g.isFinishing());
        key(g, KeyEvent.KEYCODE_BACK);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(g.getString(R.string.alertExitToMenu), exit.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(10);
        assertTrue(g.isFinishing());
    }

    @Test
    public void weapons() {
        ActivityMenu menu = menu();
        // 60 stars unlock the weapon at list position 1 but not the one at position 2.
        userStore.putInt(starsKey, 60);
        ActivityGame g = newGame(menu).get();
        ShipBoard opp = opponentBoard;
        View panel = g.findViewById(R.id.weaponsContainer);
        ViewGroup target = (ViewGroup) g.findViewById(R.id.target);
        ListView list = (ListView) g.findViewById(R.id.weaponsList);
        g.findViewById(R.id.ButtonWeapon).performClick();
        TestSupport.idle(100);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The weapon panel and the target are shown in turn, never together.
        assertEquals(View.GONE, target.getVisibility());
        list.getChildAt(2).findViewById(R.id.weaponTarget1).performClick();
        assertMessage(g.getString(R.string.weaponLocked).replace("%s", "90 " + g.getString(R.string.moreStars)));
        list.getChildAt(1).findViewById(R.id.weaponTarget1).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Choosing a weapon closes the panel and gives the target a second child view.
        assertEquals(2, target.getChildCount());

        aim(g, 44);
        tap(g);
        tap(g);
        // A second tap while the weapon's shot is still running is refused.
        assertMessage(g.getString(R.string.weaponInUse));
        TestSupport.idle(500);
        // Aimed at 44, the weapon shoots the cells on either side, 43 and 45, and the target goes
        // back to one child.
        assertEquals(Arrays.asList(43, 45), opp.shotCells);
        assertEquals(1, target.getChildCount());
        // Runs the computer's turn if the weapon shots ended the player's turn; otherwise the loop
        // exits at once.
        computerPlays();
        key(g, KeyEvent.KEYCODE_MENU);
        TestSupport.idle(100);
        assertEquals(View.VISIBLE, panel.getVisibility());
        list.getChildAt(1).findViewById(R.id.weaponTarget2).performClick();
        // Each weapon can be used once per game.
        assertMessage(g.getString(R.string.weaponAlreadyUsed));
        key(g, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, panel.getVisibility());
        fire(g, 77);
        // With the panel closed by the back key, a plain shot adds just cell 77.
        assertEquals(Arrays.asList(43, 45, 77), opp.shotCells);
    }

    @Test
    public void resultOfAWinWithSoundAndVibrationOff() throws Exception {
        soundPlayer = null;
        ActivityMenu menu = menu();
        // The sound and vibration switches are turned off before the game starts.
        prefs.edit().putBoolean(soundKey, false).putBoolean(vibrationKey, false).apply();
        userStore.putInt(starsKey, 48);
        ActivityGame g = newGame(menu).get();
        sinkAll(g);
        // sinkAll fires only at ship cells, so with no misses the accuracy is 100% and 5 stars are
        // won; 48 + 5 = 53 is stored and shown.
        assertEquals("100%", text(g, R.id.accuracy));
        assertEquals(g.getString(R.string.starsWon) + ": 5", text(g, R.id.starsText));
        assertEquals(g.getString(R.string.accuracyNewRecord), text(g, R.id.accuracyText));
        assertEquals(53, userStore.getInt(starsKey, 0));
        assertEquals(1, userStore.getInt(wonKey, 0));
        assertEquals("53", text(g, R.id.starsView));
        // 48 + 5 crosses the Lieutenant threshold (50): the promotion shows.
        assertEquals(R.drawable.rank1, shadowOf(((ImageView) g.findViewById(R.id.gameover_img)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, g.findViewById(R.id.weaponUnlockedText).getVisibility());
        for (int sound : new int[] { R.raw.click, R.raw.ding, R.raw.fire, R.raw.win, R.raw.promotion }) {
            // With sound off, none of the game's sounds, including the ones for win and promotion,
            // is played.
            assertFalse(shadowOf(pool()).wasResourcePlayed(sound));
        }
        assertEquals(0, vibrated(g));
        g.findViewById(R.id.ButtonOK).performClick();
        open(g, ActivityGameOver.class);
    }

    @Test
    public void gameOver() {
        ActivityGame g = newGame(menu()).get();
        ShipBoard own = userBoard;
        // One miss first, then the computer's turn, so the player's record is 18 shots with 17
        // hits: 17 / 18 = 94.4%, shown as 94%.
        fire(g, water(opponentBoard));
        computerPlays();
        sinkAll(g);
        g.findViewById(R.id.ButtonOK).performClick();
        Intent shown = shadowOf(g).getNextStartedActivity();
        // Built from the intent the OK button started, so the game-over screen reads the same data
        // the game passed on.
        ActivityGameOver over = Robolectric.buildActivity(ActivityGameOver.class, shown).setup().visible().get();
        assertEquals(17, shipsShown((TableLayout) over.findViewById(R.id.playerBoard)));
        assertEquals(17, shipsShown((TableLayout) over.findViewById(R.id.opponentBoard)));
        assertEquals("Total shots: 18", text(over, R.id.playerTotalCount));
        assertEquals("Missed shots: 1", text(over, R.id.playerMissedCount));
        assertEquals("Accuracy: 94%", text(over, R.id.playerAccuracy));
        int shots = own.shotCells.size(), hits = own.hitCells.size();
        assertEquals("Missed shots: " + (shots - hits), text(over, R.id.opponentMissedCount));
        // The computer's figures are computed from the player's board: misses = shots − hits, and
        // the accuracy is rounded.
        assertEquals("Accuracy: " + Math.round(100f * hits / shots) + "%", text(over, R.id.opponentAccuracy));

        // New Game, High score, and Exit, which only closes the screen (back to the menu).
        int[] buttons = { R.id.ButtonNewGame, R.id.ButtonHighScore, R.id.ButtonExitToMenu };
        String[] opens = { ActivityShuffle.class.getName(), ActivityScores.class.getName(), null };
        for (int i = 0; i < 3; i++) {
            // A fresh game-over screen for each button, since every button finishes the screen.
            over = Robolectric.buildActivity(ActivityGameOver.class, shown).setup().get();
            over.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(over).getNextStartedActivity();
            assertTrue(over.isFinishing());
            // Exit starts no activity, so the expected class name is null.
            assertEquals(opens[i], started == null ? null : started.getComponent().getClassName());
        }
    }

    @Test
    public void lossTakesStarsForShipsAfloatButNeverBelowZero() {
        ActivityMenu menu = menu();
        // Only 2 stars, fewer than the 5 a loss takes.
        userStore.putInt(starsKey, 2);
        ActivityGame g = newGame(menu).get();
        ShipBoard own = userBoard;
        // The one player ship cell left afloat, which the loop below skips.
        int last = own.shipCells.get(0);
        // Every cell but one of the player's fleet has been shot before.
        for (int c = 0; c < 100; c++) if (c != last) own.fire(c, false, false);
        fire(g, water(opponentBoard));
        // The player misses, so the computer shoots until it finds the last cell and wins.
        computerPlays();
        resultShown(g);
        // The loss counts 5 stars, but 2 − 5 is clamped to 0, both in the store and on screen.
        assertEquals(g.getString(R.string.starsLost) + ": 5", text(g, R.id.starsText));
        assertEquals(0, userStore.getInt(starsKey, -1));
        assertEquals(1, userStore.getInt(lostKey, 0));
        assertEquals("0", text(g, R.id.starsView));
    }

    @Test
    public void winStarsFollowTheThresholdsOfTheRulesChosen() {
        ActivityMenu menu = menu();
        menu.findViewById(R.id.ButtonSingleplayer).performClick();
        ActivityController<ActivityShuffle> placing = open(menu, ActivityShuffle.class);
        ((Spinner) placing.get().findViewById(R.id.settingsRules)).setSelection(1);
        TestSupport.idle(100);
        placing.get().findViewById(R.id.ButtonPlay).performClick();
        ActivityGame g = open(placing.get(), ActivityGame.class).get();
        placing.pause().stop().destroy();
        // 30 misses before, then the 20 ship cells: 40% gives 4 stars with 10 ships (3 with 5).
        ShipBoard opp = opponentBoard;
        // Each shot cell becomes marked, so every water call returns the next unmarked water cell,
        // giving 30 distinct misses.
        for (int i = 0; i < 30; i++) opp.fire(water(opp), false, false);
        sinkAll(g);
        // 20 hits out of 50 shots gives 40%.
        assertEquals("40%", text(g, R.id.accuracy));
        assertEquals(g.getString(R.string.starsWon) + ": 4", text(g, R.id.starsText));
        assertEquals(4, userStore.getInt(starsKey, 0));
    }

    private static ActivityMenu menu() {
        return Robolectric.buildActivity(ActivityMenu.class).setup().visible().get();
    }

    /** TestSupport.next, keeping the controller. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Returns the controller so callers can pause, stop or destroy the screen.
        return Robolectric.buildActivity(screen, intent).setup().visible();
    }

    /**
     * Plays with the default rules and the fleet the placement screen deals.
     */
    private static ActivityController<ActivityGame> newGame(ActivityMenu menu) {
        menu.findViewById(R.id.ButtonSingleplayer).performClick();
        ActivityShuffle sh = open(menu, ActivityShuffle.class).get();
        sh.findViewById(R.id.ButtonPlay).performClick();
        return open(sh, ActivityGame.class);
    }

    private static void touch(View v, int action, int[] at) {
        long now = SystemClock.uptimeMillis();
        // Screen coordinates from at() are used as the event's x and y, and the event goes
        // straight to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
    }

    /** A point of the view on the screen (raw coordinates), d px in from its top left corner. */
    private static int[] at(View v, int d) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // For example, a view at (40, 300) with d = 12 gives (52, 312).
        return new int[] { at[0] + d, at[1] + d };
    }

    /**
     * Press at from, move through each point, and release at the last one; at least one move is
     * needed.
     */
    private static void drag(View v, int[] from, int[]... moves) {
        touch(v, MotionEvent.ACTION_DOWN, from);
        for (int[] m : moves) touch(v, MotionEvent.ACTION_MOVE, m);
        touch(v, MotionEvent.ACTION_UP, moves[moves.length - 1]);
    }

    private static void tap(View v, int d) {
        touch(v, MotionEvent.ACTION_DOWN, at(v, d));
        touch(v, MotionEvent.ACTION_UP, at(v, d));
    }

    /** The first cell where the ship fits either way, clear of the other ships' rings (-1: none). */
    private static int spot(ShipBoard board, Ship ship) {
        Set<Integer> blocked = new HashSet<>();
        for (Ship s : board.ships) if (s != ship) blocked.addAll(s.adjacentPositions);
        // Requiring both orientations lets the caller place the ship and then turn it there.
        for (int c = 0; c < 100; c++) if (fits(blocked, ship.size, c, 1) && fits(blocked, ship.size, c, 10)) return c;
        return -1;
    }

    private static boolean fits(Set<Integer> blocked, int size, int c, int step) {
        // For example, size 4 at cell 7 horizontally ends at 10, in row 1 rather than row 0, so it
        // does not fit; vertically at 75 it ends at 105, past 99.
        int end = c + (size - 1) * step;
        if (end > 99 || (step == 1 && end / 10 != c / 10)) return false;
        for (int q = c; q <= end; q += step) if (blocked.contains(q)) return false;
        return true;
    }

    /** Drags the target onto the cell (by its neighbour) and releases: this only aims. */
    private static void aim(ActivityGame g, int cell) {
        View t = g.findViewById(R.id.target);
        // The drag passes over a neighbour before settling on the cell, so the target moves
        // between cells. Column 9 uses its left neighbour, since cell + 1 would be in the next
        // row.
        drag(t, at(t, 37), at(g.findViewById(cell % 10 == 9 ? cell - 1 : cell + 1), 12), at(g.findViewById(cell), 12));
    }

    /** A second release on the aimed cell. */
    private static void tap(ActivityGame g) {
        // The same 37 px offset as the drag's start, so the tap lands on the target itself.
        tap(g.findViewById(R.id.target), 37);
    }

    private static void fire(ActivityGame g, int cell) {
        aim(g, cell);
        tap(g);
        // Lets the shot's animation and result run on the looper.
        TestSupport.idle(200);
    }

    /** Fires at every ship cell left, then lets the result count up. */
    private static void sinkAll(ActivityGame g) {
        // Loops over a copy of shipCells and skips cells already marked by earlier shots.
        for (int c : new ArrayList<>(opponentBoard.shipCells)) {
            if (!opponentBoard.markedCells.contains(c)) fire(g, c);
        }
        resultShown(g);
    }

    private static void resultShown(ActivityGame g) {
        View ok = g.findViewById(R.id.ButtonOK);
        // Polls for up to 40 × 250 ms = 10 s of looper time until the OK button shows.
        for (int i = 0; i < 40 && ok.getVisibility() != View.VISIBLE; i++) TestSupport.idle(250);
        assertEquals(View.VISIBLE, ok.getVisibility());
    }

    /** The computer's turn: a shot every android_shoot_duration ms while it hits. */
    private void computerPlays() {
        // Each round runs a snapshot of the queued tasks and clears the list first, so tasks
        // queued during the round wait for the next one. It then advances the looper 1 s, for at
        // most 200 rounds.
        for (int i = 0; i < 200 && ActivityGame.opponentTurn; i++) {
            List<Runnable> now = new ArrayList<>(thinking);
            thinking.clear();
            now.forEach(Runnable::run);
            TestSupport.idle(1000);
        }
        assertFalse(ActivityGame.opponentTurn);
    }

    private static int water(ShipBoard board) {
        int c = 0;
        while (board.shipCells.contains(c) || board.markedCells.contains(c)) c++;
        return c;
    }

    private static int level(Activity a, int id) {
        // The cell's state is read from its drawable level (2 hit, 3 ship, 4 last miss, as
        // asserted above).
        return ((ImageView) a.findViewById(id)).getDrawable().getLevel();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void key(Activity a, int code) {
        // Only a key-down is sent; the screen reacts to it alone.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** The game's own toast was shown last, with the message in view. */
    private static void assertMessage(String message) {
        Toast toast = ShadowToast.getLatestToast();
        // The latest toast must be the game's own messageToast, not a system toast.
        assertSame(ActivityGame.messageToast, toast);
        assertEquals(View.VISIBLE, toast.getView().getVisibility());
        assertEquals(message, ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString());
    }

    private static SoundPool pool() throws Exception {
        // mSoundPool is private, so reflection reads it from the current soundPlayer.
        Field f = SoundManager.class.getDeclaredField("mSoundPool");
        f.setAccessible(true);
        return (SoundPool) f.get(soundPlayer);
    }

    private static long vibrated(Activity a) {
        // The duration in ms of the last vibration recorded by the shadow vibrator; 0 when nothing
        // vibrated.
        return shadowOf((Vibrator) a.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /** Cells of a game-over board drawn as ship cells (whole, hit, or hit by the last volley). */
    private static int shipsShown(TableLayout table) {
        int n = 0;
        for (int r = 0; r < 10; r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < 10; c++) {
                int res = shadowOf(((ImageView) row.getChildAt(c)).getDrawable()).getCreatedFromResId();
                // Three drawables count as ship cells: whole, hit, and hit by the last volley.
                if (res == R.drawable.green_sm || res == R.drawable.red_sm || res == R.drawable.bluered_sm) n++;
            }
        }
        return n;
    }
}
