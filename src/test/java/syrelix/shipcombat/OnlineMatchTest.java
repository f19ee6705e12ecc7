/*
 * Robolectric tests that drive the app's multiplayer screens from the menu through the lobby, ship
 * placement and the match, while the test plays the second player by posting to the same server
 * the app uses. openLobby registers both players, stores the login and opens the lobby.
 * acceptInvite or invite then reach the placement screen through matchFrom, and startMatch sends
 * the second player's fleet to reach the game. next launches each screen the app starts and
 * records its controller in screens, and closeScreens destroys them after each test. The iInvited
 * flag, set by whichever invite path ran, decides which side opponent and startMatch post as.
 * await advances the main looper 50 ms at a time until the app's polling shows the expected state.
 */
package syrelix.shipcombat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syrelix.shipcombat.TestSupport.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syrelix.shipcombat.multiplayer.ActivityMultiplayer;
import syrelix.shipcombat.multiplayer.ActivityMultiplayerInGameChat;
import syrelix.shipcombat.multiplayer.ActivityMultiplayerInvite;
import syrelix.shipcombat.multiplayer.ActivityMultiplayerReceivedInvites;
import syrelix.shipcombat.net.EncryptedPrefs;

/** The online match: the app's player, from the lobby, against a second player played over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMatchTest {

    /**
     * Shared by all instances and read once per test: `me` reads the current value and `other`'s
     * initializer then increments it, so both names carry the same number. Together with the
     * nanoTime digits, this keeps names from repeating across tests that register on the same
     * server.
     */
    private static int counter;
    private final String me = "om" + System.nanoTime() % 100000000 + "a" + counter;
    private final String other = "om" + System.nanoTime() % 100000000 + "b" + counter++;
    /**
     * Set false by acceptInvite and true by invite; opponent() and startMatch use it to choose the
     * from/to sides of their posts.
     */
    private boolean iInvited;
    /**
     * The second player's star count, sent by acceptInvite in check_version; a test can lower it
     * before starting a match to change the second player's rank.
     */
    private String otherStars = "200";
    /**
     * Controllers in launch order: next appends, closeFinished drops the finished ones, and
     * closeScreens closes what remains, newest first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The second player's five ships. */
    private static final int[] FLEET_CELLS = { 0, 1, 2, 3, 4, 20, 21, 22, 23, 40, 41, 42, 60, 61, 62, 80, 81 };
    /**
     * Five JSON objects built by shots, e.g. shots(80, 81) gives {"0":"80","1":"81"}, covering
     * exactly the 17 cells of FLEET_CELLS; cell numbers run 0..99 across the board.
     */
    private static final String FLEET = "[" + shots(0, 1, 2, 3, 4) + "," + shots(20, 21, 22, 23) + ","
            + shots(40, 41, 42) + "," + shots(60, 61, 62) + "," + shots(80, 81) + "]";

    /**
     * The first match ends when the second player exits during placement, which returns the stake.
     * The second match uses rules 1, gets the second player's fleet, then lets the 60 s countdown
     * run out.
     */
    @Test
    public void onlinePlacementTakesTheStakeCountsDownAndOpensTheMatch() {
        ActivityShuffle shuffle = acceptInvite(openLobby(), 0, 0);
        await(() -> stars(shuffle).equals("75"));               // the stake, once the match answers
        shuffle.findViewById(R.id.ButtonPlay).performClick();
        assertTrue(shuffle.progressDialog.isShowing());         // its fleet sent, it waits
        // The second player leaves after the player has sent a fleet but before its own fleet
        // arrives.
        post("multiplayer_exit", "username", other);
        await(shuffle::isFinishing);
        assertEquals(shuffle.getString(R.string.opponentHasLeft), ShadowToast.getTextOfLatestToast());
        // The 25-star stake goes back: 75 + 25 = 100.
        assertEquals(100, GameActivity.userStore.getInt(GameActivity.starsKey, 0));
        ActivityShuffle second = acceptInvite(next(shuffle, ActivityMultiplayer.class), 1, 0);
        await(() -> stars(second).equals("75"));
        assertFalse(second.findViewById(R.id.settingsRules).isEnabled());
        assertEquals(20, shipCells(second, 0).size());          // the match's ten-ship rules
        // The second player's fleet arrives first, so the placement shows that it waits and starts
        // counting down from 60.
        post("start_game", "from_username", other, "to_username", me, "from_positions", FLEET);
        await(() -> shown(second, R.id.opponentIsWaiting));
        assertEquals("Start (60)", text(second, R.id.ButtonPlay));
        // After 10 s of looper time the label reads somewhere from 59 down to 50; another 50 s
        // brings it to zero, 60 s in all.
        idle(10000);
        assertTrue(text(second, R.id.ButtonPlay).matches("Start \\(5\\d\\)"));
        idle(50000);                                             // at 0 it plays by itself
        await(second::isFinishing);
        ActivityGame game = next(second, ActivityGame.class);
        assertEquals("0/17", text(game, R.id.playerShipsCount));
        // Ids 100..199 are the player's own board; its ship cells, ascending, must equal what the
        // server stored as this player's positions.
        assertEquals(shipCells(game, 100), fleetSentBy(me));
    }

    /**
     * This match is started with game_super_weapons 1, and the weapon button then leaves the panel
     * hidden. The player accepted, so the inviting second player moves first.
     */
    @Test
    public void shotsAreTradedInTurnWithTheTimerAndAwayMode() {
        ActivityGame game = startMatch(1);
        assertEquals(game.getString(R.string.opponentStarts), message());
        game.findViewById(R.id.ButtonWeapon).performClick();     // super weapons are off
        assertFalse(ActivityGame.weaponsPanel.isShown());
        fire(game, 0);
        assertEquals(game.getString(R.string.itsOpponentsMove), message());
        // hit is the player's first ship cell and miss its first water cell, both as 0..99 indexes
        // of the own board.
        int hit = shipCells(game, 100).get(0), miss = water(game).get(0);
        opponent("shot", shots(hit));                            // two volleys at once: a hit, which
        opponent("shot", shots(miss));                           // keeps its turn, then a miss
        // Level 4 marks a miss in the latest volley; the earlier hit has dropped back to plain hit
        // level 2.
        await(() -> level(game, 100 + miss) == 4);
        assertEquals(2, level(game, 100 + hit));
        assertEquals("1/17", text(game, R.id.opponentShipsCount));  // each played once
        // The 30 s turn timer shows once it is the player's turn.
        await(() -> text(game, R.id.playerTimer).equals("30"));
        fire(game, 0);
        idle(300);
        // Cell 0 belongs to the second player's fleet, so it turns to hit level 2 and the timer
        // stays up.
        assertTrue(level(game, 0) == 2 && shown(game, R.id.playerTimer));  // a hit keeps the turn
        // Cell 55 is in no FLEET_CELLS entry, so this misses and the turn passes.
        fire(game, 55);
        idle(300);
        assertFalse(shown(game, R.id.playerTimer));
        // A poll with no arguments returns the player's pending shots; the first holds cell 0.
        await(() -> opponent().contains(shots(0)));
        // The poll reports {0} as the last shot seen; only then does an answer carry the second
        // shot at 55.
        await(() -> opponent("last_opponent_shot", shots(0)).contains(shots(55)));  // sent on a later poll
        // the turn timer runs out: away mode fires for the player, turn after turn, until touched
        opponent("shot", shots(water(game).get(0)));
        await(() -> shown(game, R.id.playerTimer));
        // Marked cells on the opponent board: any level other than water.
        int marked = cells(game, 0, l -> l != 0).size();
        // 31 s is just past the 30 s turn timer.
        idle(31000);
        assertTrue(shown(game, R.id.awayMode));
        // A new mark with the timer hidden shows away mode fired a missing shot and gave up the
        // turn.
        await(() -> cells(game, 0, l -> l != 0).size() > marked && !shown(game, R.id.playerTimer));
        int markedAway = cells(game, 0, l -> l != 0).size();
        // After this volley there is no long idle, only await's 50 ms steps, yet away mode fires
        // again.
        opponent("shot", shots(water(game).get(0)));
        await(() -> cells(game, 0, l -> l != 0).size() > markedAway);  // away_mode_shoot_duration on
        // A touch on the away overlay ends away mode and gives back the aim.
        touch(game.findViewById(R.id.awayMode), MotionEvent.ACTION_DOWN, 5, 5);
        assertFalse(shown(game, R.id.awayMode));
        assertTrue(shown(game, R.id.target));
    }

    /**
     * Super weapons are on here (game_super_weapons 0). The player loses the first match, then
     * invites the second player and wins the second.
     */
    @Test
    public void superWeaponsCostStarsByTheBetTheLoserIsRefundedAndTheWinnerGetsTwiceTheBet() {
        ActivityGame game = startMatch(0);
        List<Integer> water = water(game);
        // Two cells in one volley are shown as the opponent's super weapon.
        opponent("shot", shots(water.get(0), water.get(1)));    // the opponent's super weapon misses
        await(() -> game.superWeaponText.getText().toString().equals(game.getString(R.string.opponentUsedSuperWeapon)));
        await(() -> text(game, R.id.playerTimer).equals("30"));
        // The second player's 200 stars less the 25 stake and 1 for the weapon: 200 - 25 - 1 =
        // 174.
        assertEquals(game.getString(R.string.stars) + ": 174", text(game, R.id.tab2_opponentStars));
        game.findViewById(R.id.ButtonWeapon).performClick();
        idle(100);
        ListView weapons = (ListView) game.findViewById(R.id.weaponsList);
        // Row 1 of the weapon list; its first target button arms that weapon.
        weapons.getChildAt(1).findViewById(R.id.weaponTarget1).performClick();  // the pair: 1 star at 25
        fire(game, 2);
        idle(300);
        // Aimed at cell 2, the weapon marks cells 1 and 3, both ship cells, as hits, and the
        // player's stars go from 75 to 74.
        assertEquals("2 2 74", level(game, 1) + " " + level(game, 3) + " " + stars(game));
        fire(game, 55);
        await(() -> !shown(game, R.id.playerTimer));
        // One volley at every cell of the fleet the server stored for the player sinks it and ends
        // the match.
        opponent("shot", shots(fleetSentBy(me).stream().mapToInt(Integer::intValue).toArray()));
        await(() -> shown(game, R.id.ButtonOK));
        // The losing player gets the 1 star spent on weapons back, 74 + 1 = 75; the 25 stake is
        // not returned.
        assertEquals(game.getString(R.string.refundedForWeapons) + ": 1", text(game, R.id.starsText));
        assertEquals("75", stars(game));
        game.findViewById(R.id.ButtonOK).performClick();
        ActivityGameOver over = next(game, ActivityGameOver.class);
        over.findViewById(R.id.ButtonNewGame).performClick();
        // a second match, the player inviting this time: it starts, and wins
        ActivityGame won = startMatch(invite(next(over, ActivityMultiplayer.class)), "50");
        assertEquals(game.getString(R.string.youStart), message());
        // Every shot hits, so the player keeps the turn through all 17 cells.
        for (int cell : FLEET_CELLS) {
            fire(won, cell);
            idle(150);
        }
        await(() -> shown(won, R.id.ButtonOK));
        // Winning adds twice the bet: 50 + 2 * 25 = 100.
        assertEquals("50 100", text(won, R.id.accuracy) + " " + stars(won));
        // The same star count must also reach the server's record of the player.
        await(() -> post("get_player_info", "to_username", me).contains("\"STARS_COUNT\":\"100\""));  // submitted
    }

    @Test
    public void aWeaponAboveTheOpponentsRankStaysLocked() {
        // With the second player's stars at 40, the pair weapon in row 1 must refuse to arm.
        otherStars = "40";                                       // a Seaman; the player is a Lieutenant
        ActivityGame game = startMatch(0);
        game.findViewById(R.id.ButtonWeapon).performClick();
        idle(100);
        ((ListView) game.findViewById(R.id.weaponsList)).getChildAt(1).findViewById(R.id.weaponTarget1).performClick();
        // The panel stays open and only a message explains the lock.
        assertEquals(game.getString(R.string.weaponLockedForOpponent), message());
        assertTrue(ActivityGame.weaponsPanel.isShown());
    }

    /**
     * The chat button counts messages from the second player's polls and resets once the chat
     * screen has been seen. The player's message reaches the second player, and shot notices still
     * show afterwards.
     */
    @Test
    public void chatMessagesGoBothWaysAndTheChatButtonCountsUnread() {
        ActivityGame game = startMatch(0);
        Button chat = (Button) game.findViewById(R.id.buttonChatNotification);
        assertTrue(shown(game, R.id.buttonChatNotification));
        // The message arrives as a JSON array in the poll answer.
        opponent("chat", "[{\"TIMESTAMP\":\"1\",\"MESSAGE\":\"ahoy\"}]");
        await(() -> chat.getText().toString().equals(game.getString(R.string.chat) + ": 1"));
        // Unread messages also switch the button to the green background.
        assertEquals(R.drawable.button_green, shadowOf(chat.getBackground()).getCreatedFromResId());
        chat.performClick();
        // Peeked before next() takes it, so the result can be delivered against the same intent.
        Intent opened = shadowOf(game).peekNextStartedActivityForResult().intent;
        ActivityMultiplayerInGameChat chatScreen = next(game, ActivityMultiplayerInGameChat.class);
        idle(100);
        assertEquals("ahoy", ((TextView) chatScreen.chatList.getChildAt(0).findViewById(R.id.message)).getText().toString());
        ((EditText) chatScreen.findViewById(R.id.messageField)).setText("hello there");
        chatScreen.findViewById(R.id.ButtonSend).performClick();
        chatScreen.findViewById(R.id.ButtonClose).performClick();
        // The return to the game is played out as the system would: the chat pauses, its result
        // reaches the game, and the game restarts and resumes.
        screen(chatScreen).pause();
        shadowOf(game).receiveResult(opened, Activity.RESULT_OK, null);
        screen(game).restart().resume();
        // True only if the chat screen had finished and was taken off screens.
        assertTrue(closeFinished());
        assertEquals(game.getString(R.string.chat), chat.getText().toString());
        // The player's message comes back to the second player's poll.
        await(() -> opponent().contains("hello there"));
        List<Integer> water = water(game);                       // and the match's notices still show
        // A chat message and a two-cell volley in one poll must both be handled.
        opponent("chat", "[{\"TIMESTAMP\":\"2\",\"MESSAGE\":\"fire!\"}]", "shot", shots(water.get(0), water.get(1)));
        await(() -> chat.getText().toString().equals(game.getString(R.string.chat) + ": 1"));
        await(() -> game.superWeaponText.getText().toString().equals(game.getString(R.string.opponentUsedSuperWeapon)));
        assertEquals(View.VISIBLE, game.superWeaponText.getRootView().getVisibility());
    }

    /**
     * A proxy that fails the app's connections triggers retry toasts and, after about 20 s, a
     * return to the lobby. In the second match the second player leaves, and choosing to play on
     * lets the phone take the second player's turns.
     */
    @Test
    public void aLostConnectionReturnsToTheLobbyAndALeavingOpponentLeavesThePhoneToPlay() throws IOException {
        ActivityGame game = startMatch(1);
        // Binding port 0 gets a free port, and closing the socket leaves it with no listener.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Only the test thread connects directly; connections from any other thread go through a
        // SOCKS proxy on the closed port and fail, while post() keeps reaching the server.
        Thread test = Thread.currentThread();
        ProxySelector before = ProxySelector.getDefault();
        Logger http = Logger.getLogger("org.apache.http");      // quiet about its retries
        http.setLevel(Level.WARNING);
        ProxySelector.setDefault(new ProxySelector() {                 // the game's requests fail
            public List<Proxy> select(URI uri) {
                return List.of(Thread.currentThread() == test ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", closed)));
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            // The retry toast is the first sign that the game's polls are failing.
            await(() -> game.getString(R.string.errorUnableToConnectRetrying).equals(ShadowToast.getTextOfLatestToast()));
            // At 19 s the game must still be open.
            idle(19000);
            assertFalse(game.isFinishing());
            await(game::isFinishing);                            // 20 s on
            assertEquals(game.getString(R.string.playerDisconnected), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored in finally so the rest of this test, and later tests, reach the server
            // again; level null makes the logger inherit its parent's level.
            ProxySelector.setDefault(before);
            http.setLevel(null);
        }
        // The first stake was not returned on disconnect, so 75 - 25 leaves 50.
        ActivityGame second = startMatch(acceptInvite(next(game, ActivityMultiplayer.class), 0, 1), "50");
        post("multiplayer_exit", "username", other);
        String title = second.getString(R.string.opponentLeftTitle);
        await(() -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(second.getString(R.string.opponentHasLeft), ShadowToast.getTextOfLatestToast());
        AlertDialog left = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.opponentLeftNegative), left.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The negative button keeps the match going against the phone.
        left.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();     // play on
        await(() -> shown(second, R.id.playerTimer));           // the phone played its turn; the player's
        // Own board cells that were shot at, meaning any level other than water 0 or untouched
        // ship 3.
        int shot = cells(second, 100, l -> l != 0 && l != 3).size();
        assertTrue(shot > 0);
        fire(second, 55);
        // After the player's miss, the phone shoots again.
        await(() -> cells(second, 100, l -> l != 0 && l != 3).size() > shot);
    }

    @Test
    public void backAsksAndYesLeavesTheMatch() {
        ActivityGame game = startMatch(1);
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.areYouSureYouWantToExit), shadowOf(asked).getMessage().toString());
        asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // idle(0) runs what the click posted without moving the clock.
        idle(0);
        assertFalse(asked.isShowing() || game.isFinishing());
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(game.isFinishing());
        // Once the player has left, the second player's poll gets not_found.
        await(() -> opponent().equals("not_found"));           // multiplayer_exit went out
    }

    /**
     * Newest screens close first, the reverse of launch order.
     */
    @After
    public void closeScreens() {
        Collections.reverse(screens);
        screens.forEach(OnlineMatchTest::close);
    }

    // ---------------------------------------------------------------- into a match

    /** The app's player, logged in (stored as a login stores it), opens the lobby from the menu. */
    private ActivityMultiplayer openLobby() {
        // Starts the server that post() and the app reach through R.string.server_url.
        TestSupport.startServer();
        // Both players are registered with the same password and an email built from the name; the
        // answers are not checked.
        for (String p : List.of(me, other)) post("user_register", "username", p, "password", "cHc=", "email", p + "@example.org");
        EncryptedPrefs store = new EncryptedPrefs(RuntimeEnvironment.getApplication()
                .getSharedPreferences(GameActivity.prefsName, 0), GameActivity.usernameKey);
        store.putString(GameActivity.usernameKey, me);
        store.setKey(me);
        // 100 stars to start; every 25-star bet is counted from here.
        store.putInt(GameActivity.starsKey, 100);
        // setup() runs create, start and resume before the multiplayer button is clicked.
        ActivityController<ActivityMenu> menu = Robolectric.buildActivity(ActivityMenu.class).setup();
        screens.add(menu);
        menu.get().findViewById(R.id.ButtonMultiplayer).performClick();
        return next(menu.get(), ActivityMultiplayer.class);
    }

    /** The second player, in the lobby, invites at a bet of 25; the player accepts in received invites. */
    private ActivityShuffle acceptInvite(ActivityMultiplayer lobby, int rules, int superWeapons) {
        // The second player is the inviter, so opponent() posts from it and adds inviter=1.
        iInvited = false;
        // The lobby tab's text gains a "(" once the lobby has loaded.
        await(() -> text(lobby, R.id.tabLobby).contains("("));   // the player is in the lobby
        // check_version with stars_count puts the second player online with this star count.
        post("check_version", "username", other, "stars_count", otherStars);
        assertEquals("ok", post("invite_to_play", "from_username", other, "to_username", me, "game_stars", "25",
                "game_rules", "" + rules, "game_super_weapons", "" + superWeapons));
        Button invites = (Button) lobby.findViewById(R.id.buttonInvitesNotification);
        await(() -> invites.getText().toString().endsWith(": 1"));
        invites.performClick();
        // The for-result intent is kept so the screen's result can later be delivered to the
        // lobby.
        Intent asked = shadowOf(lobby).peekNextStartedActivityForResult().intent;
        ActivityMultiplayerReceivedInvites received = next(lobby, ActivityMultiplayerReceivedInvites.class);
        idle(100);
        // The invite list holds one invite, the second player's, at row 0.
        received.invitesList.getChildAt(0).findViewById(R.id.ButtonAcceptInvite).performClick();
        return matchFrom(lobby, asked, received);
    }

    /** The player picks the second player in the lobby and invites it (at its bet of 25); it accepts. */
    private ActivityShuffle invite(ActivityMultiplayer lobby) {
        iInvited = true;
        // Here check_version also carries the bet, rules and super-weapon setting the invite will
        // use.
        post("check_version", "username", other, "stars_count", "200", "game_stars", "25", "game_rules", "0",
                "game_super_weapons", "0");
        ListView players = (ListView) lobby.findViewById(R.id.OnlinePlayersList);
        // position returns -1 until the second player is listed.
        await(() -> position(players) > 0);
        players.performItemClick(null, position(players), 0);
        await(() -> shadowOf(lobby).peekNextStartedActivity() != null);  // not ...ForResult: it keeps the earlier ones
        Intent asked = shadowOf(lobby).peekNextStartedActivityForResult().intent;
        ActivityMultiplayerInvite invite = next(lobby, ActivityMultiplayerInvite.class);
        invite.findViewById(R.id.ButtonInvite).performClick();
        // The invite shows up on the second player's entry once the app has sent it.
        await(() -> !post("get_online_players", "username", other).contains("\"INVITES\":\"null\""));
        assertEquals("ok", post("accept_deny_invite", "to_username", other, "from_username", me));
        return matchFrom(lobby, asked, invite);
    }

    /** The screen the lobby asked for closes with its result; the lobby opens the placement. */
    private ActivityShuffle matchFrom(ActivityMultiplayer lobby, Intent asked, Activity screen) {
        // The screen finishes itself after the invite is accepted; its result code is then
        // forwarded to the lobby's result handling, which starts the placement.
        await(screen::isFinishing);
        shadowOf(lobby).receiveResult(asked, shadowOf(screen).getResultCode(), null);
        return next(lobby, ActivityShuffle.class);
    }

    /**
     * Scans from the last row down to row 1, never reading row 0; -1 means the second player is
     * not listed yet.
     */
    private int position(ListView players) {
        for (int i = players.getCount() - 1; i > 0; i--)
            if (((GameActivity.PlayerInfo) players.getItemAtPosition(i)).username.equals(other)) return i;
        return -1;
    }

    /**
     * Rules 0 with the given super-weapon setting; 100 - 25 leaves 75.
     */
    private ActivityGame startMatch(int superWeapons) {
        return startMatch(acceptInvite(openLobby(), 0, superWeapons), "75");
    }

    /** The stake taken, the player plays first and waits for the second player's fleet. */
    private ActivityGame startMatch(ActivityShuffle shuffle, String starsLeft) {
        await(() -> stars(shuffle).equals(starsLeft));
        shuffle.findViewById(R.id.ButtonPlay).performClick();
        // The second player's fleet is always FLEET: as the sender's positions when it invited, or
        // as the recipient's when the player invited.
        post("start_game", "from_username", iInvited ? me : other, "to_username", iInvited ? other : me,
                iInvited ? "to_positions" : "from_positions", FLEET);
        await(shuffle::isFinishing);
        return next(shuffle, ActivityGame.class);
    }

    /** Launches the screen started last over the one that started it, with the system's lifecycle. */
    private <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<?> below = screen(from).pause();
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup().visible();
        below.stop();
        closeFinished();
        screens.add(c);
        return c.get();
    }

    /**
     * Optional.get throws NoSuchElementException for an activity not in screens.
     */
    private ActivityController<?> screen(Activity a) {
        return screens.stream().filter(c -> c.get() == a).findFirst().get();
    }

    /**
     * The && closes only finished screens; the result says whether any were removed.
     */
    private boolean closeFinished() {
        return screens.removeIf(s -> s.get().isFinishing() && close(s));
    }

    /**
     * pause() throws for a screen that is not resumed; that is ignored and destroy still runs.
     * Always returns true so removeIf drops it.
     */
    private static boolean close(ActivityController<?> c) {
        try {
            c.pause().stop();
        } catch (RuntimeException notResumed) {
        }
        c.destroy();
        return true;
    }

    // ---------------------------------------------------------------- the second player

    /** Its gameplay poll; the answer with the volleys unquoted. */
    private String opponent(String... kv) {
        // Without inviter=1 the poll speaks for the non-inviting side.
        List<String> all = new ArrayList<>(iInvited ? List.of("from", me, "to", other) : List.of("from", other, "to", me, "inviter", "1"));
        all.addAll(List.of(kv));
        // The server returns the volleys as quoted JSON strings; unescaping \" lets callers search
        // for shots(...) text directly.
        return post("gameplay", all.toArray(new String[0])).replace("\\\"", "\"");
    }

    /** The cells of the fleet the player sent, as the second player's start_game reads them. */
    private List<Integer> fleetSentBy(String player) {
        List<Integer> cells = new ArrayList<>();
        Matcher m = Pattern.compile(":\\\\\"(\\d+)").matcher(post("start_game", "from_username", other, "to_username", player).split("TO_POSITIONS")[1]);
        while (m.find()) cells.add(Integer.parseInt(m.group(1)));
        Collections.sort(cells);
        return cells;
    }

    // ---------------------------------------------------------------- acting and reading

    /** Drags the aim over another cell, then onto the cell, and releases there twice (select, fire). */
    private static void fire(ActivityGame game, int cell) {
        View target = ActivityGame.targetLayout;
        touch(target, MotionEvent.ACTION_DOWN, target.getLeft(), target.getTop());
        int[] by = aim(game, target, cell == 0 ? 11 : cell - 1), at = aim(game, target, cell);
        touch(target, MotionEvent.ACTION_MOVE, by[0], by[1]);
        for (int action : new int[] { MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
            touch(target, action, at[0], at[1]);
    }

    /** Where the aim's corner goes for its centre to sit on the cell of the opponent board. */
    private static int[] aim(ActivityGame game, View target, int cell) {
        View square = game.findViewById(cell), row = (View) square.getParent();
        return new int[] { ActivityGame.boardLeft + square.getLeft() + square.getWidth() / 2 - target.getWidth() / 2,
                ActivityGame.boardTop + row.getTop() + row.getHeight() / 2 - target.getWidth() / 2 };
    }

    /**
     * Down time and event time are both now, with meta state 0.
     */
    private static void touch(View v, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A cell's image level: 0 water, 3 ship; shot: 1 miss, 2 hit, 4 and 5 the same in the last volley. */
    private static int level(Activity a, int id) {
        return ((ImageView) a.findViewById(id)).getDrawable().getLevel();
    }

    /** The cells of a board (cell views first + 0..99; 0 the opponent's, 100 the own) at such levels. */
    private static List<Integer> cells(Activity a, int first, IntPredicate levels) {
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < 100; i++) if (levels.test(level(a, first + i))) cells.add(i);
        return cells;
    }

    private static List<Integer> shipCells(Activity a, int first) {
        return cells(a, first, l -> l == 3);
    }

    /**
     * The player's untouched water, so the second player can pick cells that will miss.
     */
    private static List<Integer> water(ActivityGame game) {
        return cells(game, 100, l -> l == 0);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String stars(Activity a) {
        return text(a, R.id.starsView);
    }

    private static String message() {
        return ActivityGame.messageText.getText().toString();
    }

    /**
     * Keys count from 0 in argument order: shots(3, 7) gives {"0":"3","1":"7"}, and no cells give
     * {}.
     */
    private static String shots(int... cells) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < cells.length; i++) b.append(i == 0 ? "" : ",").append("\"" + i + "\":\"" + cells[i] + "\"");
        return b.append("}").toString();
    }

    /** Waits while the game's polls (posted 250 ms ahead) and their network calls go on. */
    private static void await(BooleanSupplier condition) {
        TestSupport.waitUntil(() -> {
            idle(50);
            return condition.getAsBoolean();
        });
    }

    /**
     * Keys and values alternate; values are form-encoded, keys are sent as given. An odd count
     * throws ArrayIndexOutOfBoundsException. Writing a body makes HttpURLConnection send a POST.
     * An IOException fails the test as an AssertionError, and the answer is read whole as
     * ISO-8859-1.
     */
    private static String post(String endpoint, String... kv) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.ISO_8859_1));
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication()
                    .getString(R.string.server_url) + endpoint).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
