/*
 * Robolectric tests open the scores screen from the menu, first with no account stored and then
 * with one, against the local HTTP server that TestSupport starts. Helpers register players and
 * submit scores by posting URL-encoded forms straight to that server, and store an account in
 * GameActivity.userStore as a login does. They also read list rows and their highlight colour
 * back. The tests share static GameActivity state (userStore, rankingList, scoreSkipped, prefs),
 * so each sets its own stars or account before opening the screen. Server-backed tests wait for
 * scoreSkipped to turn false before reading results.
 */
package syrelix.shipcombat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** The scores screen logged out and logged in, and the player info it opens. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

    @Test
    public void loggedOutScoresPlaceYouAmongTheRanks() {
        // The menu is built first and the stars are written after it, so the scores screen opened
        // next reads 200.
        ActivityMenu menu = menu();
        GameActivity.userStore.putInt(GameActivity.starsKey, 200);
        ActivityScores scores = openScores(menu);
        assertEquals("4", text(scores, R.id.userScorePosition));
        // With 200 stars, You falls between Captain at 300 and Commander at 150, so it becomes the
        // fourth of seven rows in descending order.
        String[] shown = { "1. Admiral 800", "2. Commodore 500", "3. Captain 300", "4. You 200",
                "5. Commander 150", "6. Lieutenant 50", "7. Seaman 0" };
        ListView list = scores.findViewById(R.id.ScoresList);
        assertEquals(7, list.getChildCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(shown[i], row(list, i));
            // Only the You row, index 3, is drawn in the green colour.
            assertEquals(i == 3, marked(list, i));
        }
        // With no account stored, the submit button opens ActivityUser instead of sending a score.
        scores.findViewById(R.id.ButtonSubmitScores).performClick();
        assertEquals(ActivityUser.class.getName(), shadowOf(scores).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void youGoesBeforeTheFirstRankItsStarsReach() {
        ActivityScores scores = openScores(menu());
        // Each pair is stars and expected place. 800 equals Admiral's stars and 50 equals
        // Lieutenant's, and in both cases You goes ahead of that rank (places 1 and 5). 799 falls
        // below Admiral, giving place 2.
        int[][] starsAndPlace = { { 800, 1 }, { 799, 2 }, { 50, 5 }, { 0, 6 } };
        for (int[] c : starsAndPlace) {
            GameActivity.userStore.putInt(GameActivity.starsKey, c[0]);
            // The ranking is reloaded on the same screen without reopening it.
            scores.loadRanking();
            assertEquals(String.valueOf(c[1]), text(scores, R.id.userScorePosition));
            // The place is 1-based, so You sits at list index place minus one.
            assertEquals(scores.getString(R.string.you), GameActivity.rankingList.get(c[1] - 1).username);
            // The list stays at seven entries, so reloading replaces the earlier You entry instead
            // of adding another.
            assertEquals(7, GameActivity.rankingList.size());
        }
    }

    @Test
    public void loggedInScoresSubmitRankAndLoadMore() throws Exception {
        // Thirty-two players with at least 100000 stars all outrank the 99999 that is set below.
        // This pushes the logged-in player past place 32, beyond the first page of 30.
        for (int i = 0; i < 32; i++) player("f", 100000 + i);
        // Registered with 0 stars on the server; the login below sets 99999 locally, and that
        // value is what the screen submits.
        String me = player("me", 0);
        ActivityMenu menu = menu();
        login(me, 99999);
        ActivityScores scores = openScores(menu);
        // The submit made on opening shows no progress dialog, unlike the button press later on.
        assertNull("opening submits quietly", ShadowProgressDialog.getLatestDialog());
        // scoreSkipped turning false marks the end of the opening submit, so results are read only
        // after it.
        TestSupport.waitUntil(() -> !GameActivity.scoreSkipped);
        // The label reads "N of total". Both halves are kept, and the total is checked again after
        // the second submit.
        String[] position = text(scores, R.id.userScorePosition).split(" of ");
        int mine = Integer.parseInt(position[0]);
        assertTrue(mine > 32);
        assertEquals(30, GameActivity.rankingList.size());

        ListView list = scores.findViewById(R.id.ScoresList);
        // Selecting the last row makes the list fetch more, so the test waits until it holds more
        // than 30 entries.
        list.setSelection(list.getCount() - 1);
        TestSupport.waitUntil(() -> GameActivity.rankingList.size() > 30);
        list.setSelection(mine - 1);
        TestSupport.idle(50);
        // getChildAt counts only the rows on screen, so the child index is the list position minus
        // the first visible position.
        int at = mine - 1 - list.getFirstVisiblePosition();
        assertEquals(mine + ". " + me + " 99999", row(list, at));
        assertTrue(marked(list, at));

        // 2000000000 still fits in an int and beats every registered player, so the expected place
        // becomes 1.
        GameActivity.userStore.putInt(GameActivity.starsKey, 2000000000);
        scores.findViewById(R.id.ButtonSubmitScores).performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TestSupport.waitUntil(() -> !dialog.isShowing());
        TestSupport.idle(50);
        // The total is unchanged because the submit adds no new player.
        assertEquals("1 of " + position[1], text(scores, R.id.userScorePosition));
        assertEquals("1. " + me + " 2000000000", row(list, 0));
        assertTrue(marked(list, 0));
    }

    @Test
    public void serverWordsLogThePlayerOut() throws Exception {
        ActivityMenu menu = menu();
        login("ghost" + System.nanoTime(), 10);        // an account the server doesn't know
        ActivityScores scores = openScores(menu);
        // An unknown account makes the screen finish itself.
        TestSupport.waitUntil(scores::isFinishing);
        assertEquals(menu.getString(R.string.errorYouHaveBeenLoggedOutAccountNotFound), ShadowToast.getTextOfLatestToast());
        assertEquals("", GameActivity.username);
        assertNull(GameActivity.prefs.getString(GameActivity.usernameKey, null));

        // The stand-in server never answers these words; the opening's submit reply is set to each.
        String[] words = { "force_logout", "cheating", "blacklisted" };
        // force_logout and cheating share the data-error toast; blacklisted has a toast of its
        // own.
        int[] toasts = { R.string.errorYouHaveBeenLoggedOutDataError, R.string.errorYouHaveBeenLoggedOutDataError,
                R.string.errorYourPhoneIsBlacklisted };
        for (int i = 0; i < words.length; i++) {
            login(player("w", 0), 10);
            ActivityScores open = openScores(menu);
            // The loop waits for the opening submit to finish so that its real reply can't overlap
            // the reply injected next.
            TestSupport.waitUntil(() -> !GameActivity.scoreSkipped);
            ShadowToast.reset();
            GameActivity.scoreSkipped = true;
            // The task is built on the open screen and fed the word directly through
            // onPostExecute, so no network call is made.
            GameActivity.SubmitScoreTask task = open.new SubmitScoreTask();
            task.response = words[i];
            task.onPostExecute(true);
            assertTrue(words[i], open.isFinishing());
            assertEquals(words[i], menu.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertNull(words[i], GameActivity.prefs.getString(GameActivity.usernameKey, null));
        }
    }

    @Test
    public void playerInfoFavouriteAndPicture() throws Exception {
        // The server is started here because the posts below run before menu() starts it.
        TestSupport.startServer();
        String uid = String.valueOf(System.nanoTime());
        post("user_login", "facebook_uid", uid, "facebook_firstname", "Ann" + uid, "country_iso", "fr");
        String ann = "Ann" + uid;
        // The accuracy, won and lost values sent here reappear in the info text checked below.
        post("submit_score", "username", ann, "stars_count", "1000000000", "best_accuracy", "61", "won", "7", "lost", "2");
        ActivityMenu menu = menu();
        login(player("me", 0), 5);
        ActivityScores scores = openScores(menu);
        TestSupport.waitUntil(() -> !GameActivity.scoreSkipped);
        int at = 0;
        while (!GameActivity.rankingList.get(at).username.equals(ann)) at++;
        ListView list = scores.findViewById(R.id.ScoresList);
        // The list hasn't been scrolled, so child index and list position coincide.
        list.performItemClick(list.getChildAt(at), at, at);
        // The info screen starts only after an asynchronous step, so the test waits for the
        // intent.
        TestSupport.waitUntil(() -> shadowOf(scores).peekNextStartedActivity() != null);
        ActivityScoresPlayerInfo info = TestSupport.next(scores, ActivityScoresPlayerInfo.class);
        assertEquals(ann, text(info, R.id.playerUsername));
        assertEquals("1000000000", text(info, R.id.playerStars));
        // The account was created just now, so both the registered and last-online dates are
        // today.
        String today = java.time.LocalDate.now().toString();
        // The position is the 1-based index, and the country code fr is shown as France.
        assertEquals("Position: " + (at + 1) + "\nBest accuracy: 61%\nWon/Lost: 7/2\nCountry: France"
                + "\nRegistered: " + today + "\nLast online: " + today, text(info, R.id.playerInfo));

        ImageView heart = info.findViewById(R.id.favorite);
        assertEquals(R.drawable.heart_off, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ann + " was added to favourites.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.heart_on, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        // The latest toast is already non-null here, so the wait is on the toast count reaching
        // two.
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(ann + " was removed from favourites.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.heart_off, shadowOf(heart.getDrawable()).getCreatedFromResId());

        info.findViewById(R.id.playerPicture).performClick();
        ActivityZoomPicture zoom = TestSupport.next(info, ActivityZoomPicture.class);
        ImageView picture = zoom.findViewById(R.id.picture);
        TestSupport.idle(100);
        assertEquals(ann, zoom.getTitle());
        // The picture tag holds a URL containing the uid path, while the view keeps the
        // no_picture_sm drawable.
        assertTrue(((String) picture.getTag()).contains("/" + uid + "/picture"));
        assertEquals(R.drawable.no_picture_sm, shadowOf(picture.getDrawable()).getCreatedFromResId());
        zoom.findViewById(R.id.ButtonClose).performClick();
        assertTrue(zoom.isFinishing());
    }

    /**
     * The server is started before the menu is built; setup() then runs create, start and resume.
     */
    private static ActivityMenu menu() {
        TestSupport.startServer();
        return Robolectric.buildActivity(ActivityMenu.class).setup().visible().get();
    }

    /**
     * Clicks the menu button and builds the activity from the intent that click starts.
     */
    private static ActivityScores openScores(ActivityMenu menu) {
        menu.findViewById(R.id.ButtonScores).performClick();
        return TestSupport.next(menu, ActivityScores.class);
    }

    /** Stores the account as a login does; the next screen reads it. */
    private static void login(String name, int stars) {
        GameActivity.userStore.putString(GameActivity.usernameKey, name);
        GameActivity.userStore.setKey(name);
        GameActivity.userStore.putInt(GameActivity.starsKey, stars);
    }

    /** Registers a player on the server (as ActivityUserRegistration sends it) with these stars. */
    private static String player(String prefix, int stars) throws Exception {
        // The nanoTime suffix keeps names unique between tests and runs on the same server.
        String name = prefix + System.nanoTime();
        post("user_register", "username", name, "password", "cHc=", "email", name + "@test.invalid");
        post("submit_score", "username", name, "stars_count", String.valueOf(stars));
        return name;
    }

    /**
     * form holds alternating key and value pairs, and only the values are URL-encoded. For
     * example, post("e", "a", "1", "b", "x y") sends "a=1&b=x+y". An odd count makes form[i + 1]
     * throw. The reply body is returned decoded as UTF-8.
     */
    private static String post(String endpoint, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2)
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/" + endpoint).openConnection();
        // Enabling output makes HttpURLConnection send the body as a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Joins the position, name and stars of one visible row with spaces, such as "4. You 200".
     */
    private static String row(ListView list, int i) {
        View r = list.getChildAt(i);
        return ((TextView) r.findViewById(R.id.playerPosition)).getText() + " "
                + ((TextView) r.findViewById(R.id.playerUsername)).getText() + " "
                + ((TextView) r.findViewById(R.id.playerStars)).getText();
    }

    /**
     * A row counts as marked when its name's text colour equals R.color.green.
     */
    private static boolean marked(ListView list, int i) {
        TextView name = list.getChildAt(i).findViewById(R.id.playerUsername);
        return name.getCurrentTextColor() == name.getResources().getColor(R.color.green);
    }
}
