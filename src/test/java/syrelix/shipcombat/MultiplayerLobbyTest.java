/*
 * Tests the multiplayer lobby under Robolectric. login() writes the app's player straight into the
 * encrypted prefs, while player() and inviter() create other players whose clients are played by
 * direct POSTs. Screens are built by launch(), which pauses and stops the opener as a device does,
 * and back() restarts the opener with the finished screen's result. Every controller goes into the
 * static opened list and is destroyed in reverse order after each test. await() advances the main
 * looper 50 ms a turn while checking its condition, so the lobby's timed polls keep running while
 * a test waits. Some server behaviour is switched by reflection on TestSupport.server().
 */
package syrelix.shipcombat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import syrelix.shipcombat.multiplayer.ActivityMultiplayer;
import syrelix.shipcombat.multiplayer.ActivityMultiplayerChangeBet;
import syrelix.shipcombat.multiplayer.ActivityMultiplayerInvite;
import syrelix.shipcombat.multiplayer.ActivityMultiplayerReceivedInvites;
import syrelix.shipcombat.net.EncryptedPrefs;

/**
 * The multiplayer lobby, invitations, bets and playing the computer while invitable; the
 * other players play over HTTP. A screen opened over another stops it, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerLobbyTest {

    /**
     * Static, so names from player() stay distinct across tests in the same run.
     */
    private static int count;
    /**
     * The app's player and its opponent; instance fields because opponentIsWaiting reads both.
     */
    private String me, other;
    /** Every screen a test opens, destroyed after it, so that no lobby polls on into the next test. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @Test
    public void lobbyChecksTheVersionListsPlayersAndFavourites() throws Exception {
        me = login();
        // With the minimum version at Integer.MAX_VALUE any app version is too old; the finally
        // block restores 0 so later lobbies pass the check.
        TestSupport.server().getField("minVersionCode").setInt(null, Integer.MAX_VALUE);
        try {
            // No opener controller is given, so the menu is not paused under the lobby.
            ActivityMultiplayer old = launch(null, menu(), ActivityMultiplayer.class).get();
            await(() -> old.getString(R.string.updateRequired).equals(text(old, R.id.errorField)));
            assertEquals(View.VISIBLE, old.findViewById(R.id.ButtonUpdateNow).getVisibility());
            // The chat tab stays disabled when the version check fails, which is why lobby() waits
            // for it to be enabled.
            assertFalse(old.findViewById(R.id.tabChat).isEnabled());
        } finally {
            TestSupport.server().getField("minVersionCode").setInt(null, 0);
        }
        other = player("25", "1", "1");
        // busy invites busyWith and the invite is answered through accept_deny_invite; the lobby
        // then lists busy's name in gray.
        String busyWith = player("0", "0", "0"), busy = inviter(busyWith);
        post("accept_deny_invite", "from_username", busy, "to_username", busyWith);
        ActivityController<ActivityMultiplayer> controller = lobby();
        ActivityMultiplayer lobby = controller.get();
        assertTrue(lobby.findViewById(R.id.buttonBet).isEnabled() && lobby.findViewById(R.id.buttonInvitesNotification).isEnabled());
        ListView list = (ListView) lobby.findViewById(R.id.OnlinePlayersList);
        await(() -> row(list, other) != null && row(list, busy) != null);
        assertEquals(color(R.color.gray), ((TextView) row(list, busy).findViewById(R.id.playerUsername)).getCurrentTextColor());
        View row = row(list, other);
        // A bet of 25 with rules 1 shows as "25, 10 ships", and weapons "1" shows the weapons_no
        // icon.
        assertEquals("25, 10 ships", text(row, R.id.playerGameStars) + ", " + text(row, R.id.playerGameRules));
        TextView rules = (TextView) row.findViewById(R.id.playerGameRules);
        assertEquals(R.drawable.weapons_no, shadowOf(rules.getCompoundDrawables()[2]).getCreatedFromResId());
        // The computer's row is listed first, with the light block background.
        View android = row(list, "Android");
        assertEquals(0, list.getPositionForView(android));
        assertEquals(color(R.color.block_bg_light), ((ColorDrawable) android.getBackground()).getColor());

        // Toggles the favourite twice, first adding and then removing it, and checks the server's
        // FAVORITE field after each tap.
        for (String favourite : new String[] { "1", "0" }) {
            row(list, other).findViewById(R.id.favorite).performClick();
            int said = favourite.equals("1") ? R.string.favoriteAdded : R.string.favoriteRemoved;
            // The toast is the other player's name followed by the added or removed message.
            await(() -> (other + " " + lobby.getString(said)).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            assertTrue(post("get_player_info", "username", me, "to_username", other).contains("\"FAVORITE\":\"" + favourite));
        }
        // The lobby is destroyed before the stored player is replaced, so its polls stop.
        controller.pause().stop().destroy();

        // A name that was never registered: the lobby finishes, reports that the account was not
        // found and logs the player out.
        store("P" + System.nanoTime());
        ActivityMultiplayer unknown = launch(null, menu(), ActivityMultiplayer.class).get();
        await(unknown::isFinishing);
        assertEquals(unknown.getString(R.string.errorYouHaveBeenLoggedOutAccountNotFound), ShadowToast.getTextOfLatestToast());
        assertEquals("", GameActivity.username);
    }

    @Test
    public void chatSendsOnceReceivesNewestFirstAndBlocks() throws Exception {
        me = login();
        other = player("0", "2", "0");
        ActivityMultiplayer lobby = lobby().get();
        lobby.findViewById(R.id.tabChat).performClick();
        ListView chat = (ListView) lobby.findViewById(R.id.chatList);
        TextView field = (TextView) lobby.findViewById(R.id.messageField);
        String hello = "hello from " + me;
        field.setText(hello);
        lobby.findViewById(R.id.ButtonSend).performClick();
        await(() -> poll(other, "chat", "CHAT").contains(hello));
        TestSupport.idle(1000);
        // Splitting on the message with limit -1 gives 2 pieces for exactly one occurrence, so a
        // second after sending the message is still there only once.
        assertEquals(2, poll(other, "chat", "CHAT").split(hello, -1).length);

        // The other player sends two messages with timestamps 1 and 2; the lobby shows them newest
        // first, above the player's own message.
        post("get_online_players", "tab", "chat", "username", other, "my_chat",
                "[{\"ANDROID_TIMESTAMP\":\"1\",\"MESSAGE\":\"first\"},{\"ANDROID_TIMESTAMP\":\"2\",\"MESSAGE\":\"second\"}]");
        await(() -> lines(chat).contains(other + ": first"));
        List<String> shown = lines(chat);
        assertEquals(Arrays.asList(other + ": second", other + ": first", me + ": " + hello), shown.subList(0, 3));
        // The player's own message appears only once in the whole list.
        assertFalse(shown.subList(3, shown.size()).contains(me + ": " + hello));

        // The server's blockChat is switched on for the player; the lobby disables the message
        // field, and tapping Send then only gives the blocked toast.
        TestSupport.server().getMethod("blockChat", String.class, boolean.class).invoke(null, me, true);
        await(() -> !field.isEnabled());
        lobby.findViewById(R.id.ButtonSend).performClick();
        assertEquals(lobby.getString(R.string.errorChatIsBlocked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invitingAPlayerOpensTheOnlinePlacementWhenAccepted() {
        me = login();
        // A bet of -1 makes the invite screen show the "any" text instead of a number.
        other = player("-1", "2", "-1");
        ActivityController<ActivityMultiplayer> lobby = lobby();
        ActivityMultiplayerInvite invite = tap(lobby, other, ActivityMultiplayerInvite.class).get();
        assertEquals(other + " " + invite.getString(R.string.betAny), text(invite, R.id.playerUsername) + " " + text(invite, R.id.gameStars));
        invite.findViewById(R.id.ButtonInvite).performClick();
        // An invite with no stars chosen is refused; two taps on increase then bring the bet to
        // 25.
        assertEquals(invite.getString(R.string.errorChooseGameStars), ShadowToast.getTextOfLatestToast());
        invite.findViewById(R.id.increaseBet).performClick();
        invite.findViewById(R.id.increaseBet).performClick();
        assertEquals("25", text(invite, R.id.gameStars));
        assertFalse(invite.findViewById(R.id.increaseBet).isEnabled()); // the other has 30 stars
        invite.findViewById(R.id.ButtonInvite).performClick();
        // With stars chosen but no rules, the invite is refused again; rules 1 and the super
        // weapons button are then set.
        assertEquals(invite.getString(R.string.errorChooseGameRules), ShadowToast.getTextOfLatestToast());
        ((Spinner) invite.findViewById(R.id.gameRules)).setSelection(1);
        invite.findViewById(R.id.ButtonSuperWeapons).performClick();
        // Lets the main looper handle the selection and the toggle before Invite is tapped.
        TestSupport.idle(10);

        invite.findViewById(R.id.ButtonInvite).performClick();
        await(() -> poll(other, "lobby", "INVITES").contains(me));
        // The invite the other player receives carries the chosen stars, rules and weapons as
        // strings.
        assertTrue(poll(other, "lobby", "INVITES").contains("\"GAME_STARS\":\"25\",\"GAME_RULES\":\"1\",\"GAME_SUPER_WEAPONS\":\"1\""));
        // The other player accepts; the invite screen finishes and its result makes the lobby
        // start the placement screen.
        post("accept_deny_invite", "to_username", other, "from_username", me);
        await(invite::isFinishing);
        back(lobby, invite);
        ActivityShuffle placement = open(lobby, ActivityShuffle.class);
        // The player's 60 stars minus the 25 bet give the 35 shown.
        await(() -> "35".equals(text(placement, R.id.starsView))); // the bet is staked
    }

    @Test
    public void receivedInvitesAreCountedListedRejectedAndAccepted() {
        me = login();
        ActivityController<ActivityMultiplayer> lobby = lobby();
        TextView invites = (TextView) lobby.get().findViewById(R.id.buttonInvitesNotification);
        invites.performClick();
        // With no invites, tapping the counter only toasts.
        assertEquals(lobby.get().getString(R.string.youHaventReceivedInvites), ShadowToast.getTextOfLatestToast());
        String first = inviter(me);
        inviter(me);
        // Two invites make the counter read 2 and vibrate the device for 40 ms.
        await(() -> "Invites: 2".contentEquals(invites.getText()));
        assertEquals(40, shadowOf((Vibrator) lobby.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        invites.performClick();
        ActivityMultiplayerReceivedInvites screen = open(lobby, ActivityMultiplayerReceivedInvites.class);
        ListView list = (ListView) screen.findViewById(R.id.InvitesList);
        await(() -> list.getChildCount() == 2);
        inviter(me);
        // An invite arriving while the list is open is added to it.
        await(() -> list.getChildCount() == 3);
        // Reject all denies every listed invite; the first inviter's check then answers "denied"
        // and the counter drops to 0.
        screen.findViewById(R.id.ButtonRejectAll).performClick();
        back(lobby, screen);
        await(() -> "denied".equals(post("invite_to_play", "from_username", first, "to_username", me, "invite_sent", "1")));
        await(() -> "Invites: 0".contentEquals(invites.getText()));

        other = inviter(me);
        // The tap is cancelled before its lookup replies, so the lobby starts no screen.
        cancelledTap(lobby, other); // the player still accepts as the invited
        await(() -> "Invites: 1".contentEquals(invites.getText()));
        invites.performClick();
        accept(lobby, open(lobby, ActivityMultiplayerReceivedInvites.class));
        // After the player accepts, the inviter's check answers "accepted" and the lobby opens the
        // placement.
        assertEquals("accepted", post("invite_to_play", "from_username", other, "to_username", me, "invite_sent", "1"));
        opponentIsWaiting(open(lobby, ActivityShuffle.class));
    }

    @Test
    public void betIsConfirmedAndFindOpponentSearchesCancelsAndMatches() {
        me = login();
        ActivityController<ActivityMultiplayer> lobby = lobby();
        TextView myBet = (TextView) lobby.get().findViewById(R.id.buttonBet);
        myBet.performClick();
        ActivityMultiplayerChangeBet bet = open(lobby, ActivityMultiplayerChangeBet.class);
        // One tap on increase, rules 1 and the weapons toggle give the bet shown below: 25 stars,
        // 10 ships and the weapons_no icon.
        bet.findViewById(R.id.increaseBet).performClick();
        ((Spinner) bet.findViewById(R.id.gameRules)).setSelection(1);
        bet.findViewById(R.id.ButtonSuperWeapons).performClick();
        TestSupport.idle(10);
        bet.findViewById(R.id.ButtonConfirmBet).performClick();
        await(bet::isFinishing);
        assertEquals(bet.getString(R.string.newBetSaved), ShadowToast.getTextOfLatestToast());
        back(lobby, bet);
        assertEquals("My bet: 25 stars, 10 ships", myBet.getText().toString());
        assertEquals(R.drawable.weapons_no, shadowOf(myBet.getCompoundDrawables()[2]).getCreatedFromResId());
        other = player("25", "1", "1");
        // Another player with the same terms finds the app's player in the lobby's player list.
        assertTrue(poll(other, "lobby", "PLAYERS").contains("\"USERNAME\":\"" + me + "\""));

        cancelledTap(lobby, other); // the player still plays as the invited when found
        myBet.performClick();
        ActivityMultiplayerChangeBet search = open(lobby, ActivityMultiplayerChangeBet.class);
        // Find opponent shows a progress dialog with the number of matches found and sends an
        // invite to the match.
        search.findViewById(R.id.ButtonFindOpponent).performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        await(() -> String.valueOf(shadowOf(dialog).getMessage()).startsWith(search.getString(R.string.matchingPlayersFound) + ": "));
        await(() -> poll(other, "lobby", "INVITES").contains(me));
        dialog.cancel();
        // Cancelling the dialog withdraws the invite.
        await(() -> !poll(other, "lobby", "INVITES").contains(me));

        // The other player invites everyone on the same terms, so the next search ends in a match
        // and opens the placement with 35 stars.
        post("invite_all", "username", other, "stars", "30", "game_stars", "25", "game_rules", "1", "game_super_weapons", "1");
        search.findViewById(R.id.ButtonFindOpponent).performClick();
        await(search::isFinishing);
        back(lobby, search);
        ActivityShuffle placement = open(lobby, ActivityShuffle.class);
        await(() -> "35".equals(text(placement, R.id.starsView)));
        opponentIsWaiting(placement);
    }

    @Test
    public void theAndroidRowPlaysTheComputerWhileInvitable() {
        me = login();
        ActivityShuffle shuffle = tap(lobby(), "Android", ActivityShuffle.class).get();
        // Placement against the computer keeps an invites counter, so the player can still be
        // invited.
        assertEquals(View.VISIBLE, shuffle.findViewById(R.id.buttonInGameInvitesNotification).getVisibility());
        shuffle.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back from the placement starts the lobby again, which must pass its version check once
        // more.
        ActivityController<ActivityMultiplayer> lobby = launch(null, shuffle, ActivityMultiplayer.class);
        await(() -> lobby.get().findViewById(R.id.tabChat).isEnabled());

        // Plays the computer again and starts the game, where an invite then arrives.
        ActivityController<ActivityShuffle> placement = tap(lobby, "Android", ActivityShuffle.class);
        placement.get().findViewById(R.id.ButtonPlay).performClick();
        ActivityController<ActivityGame> game = launch(placement, placement.get(), ActivityGame.class);
        other = inviter(me);
        TextView invites = (TextView) game.get().findViewById(R.id.buttonInGameInvitesNotification);
        await(() -> "Invites: 1".contentEquals(invites.getText()));
        invites.performClick();
        ActivityMultiplayerReceivedInvites screen = launch(game, game.get(), ActivityMultiplayerReceivedInvites.class).get();
        TestSupport.idle(10);
        // The invites screen opened from the game lists the invite as soon as it opens.
        assertEquals(1, ((ListView) screen.findViewById(R.id.InvitesList)).getChildCount()); // listed at once
        accept(game, screen);
        // Accepting from the game leads to the online placement, where the inviter's positions
        // arrive.
        opponentIsWaiting(launch(game, game.get(), ActivityShuffle.class).get());
    }

    @Test
    public void leavingTheLobbySendsMultiplayerExit() {
        me = login();
        other = player("0", "2", "0");
        ActivityController<ActivityMultiplayer> lobby = lobby();
        await(() -> poll(other, "lobby", "PLAYERS").contains("\"USERNAME\":\"" + me + "\""));
        // Back pressed and released finishes the lobby.
        lobby.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lobby.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(lobby.get().isFinishing());
        lobby.pause().stop().destroy();
        // Once the lobby is destroyed, the other player's lobby no longer lists the app's player.
        await(() -> !poll(other, "lobby", "PLAYERS").contains("\"USERNAME\":\"" + me + "\""));
    }

    @After
    public void closeScreens() {
        // Newest screens go first; screens that are already destroyed are skipped.
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> c = opened.get(i);
            if (c.get().isDestroyed()) continue;
            try {
                // pause() or stop() can throw for a screen that was never resumed; it is destroyed
                // anyway.
                c.pause().stop();
            } catch (RuntimeException notResumed) {
            }
            c.destroy();
        }
        opened.clear();
    }

    // ---------------------------------------------------------------- helpers

    /** Waits for the condition while the polls run: the main looper's clock moves on 50 ms a turn. */
    private static void await(BooleanSupplier condition) {
        // Each check first moves the looper clock 50 ms, so the lobby's delayed polls and toasts
        // can happen between checks.
        TestSupport.waitUntil(() -> {
            TestSupport.idle(50);
            return condition.getAsBoolean();
        });
    }

    /** POSTs a form to the stand-in server, as the game does, and returns the reply. */
    private static String post(String endpoint, String... kv) {
        try {
            StringBuilder form = new StringBuilder();
            // Every pair gets a leading "&" and substring(1) drops the first one, so
            // ("tab","game") becomes "tab=game"; an empty kv makes substring throw, which is
            // wrapped below.
            for (int i = 0; i < kv.length; i += 2) form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            // Uses the same server_url resource as the game's own requests.
            String url = RuntimeEnvironment.getApplication().getString(R.string.server_url) + endpoint;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.substring(1).getBytes(StandardCharsets.ISO_8859_1));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One field of the player's get_online_players reply on that tab. */
    private static String poll(String player, String tab, String field) {
        try {
            // Throws when the reply has no such field, which await reports as a failure.
            return new JSONObject(post("get_online_players", "tab", tab, "username", player)).getString(field);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's player, with 60 stars: registered, then stored as a login stores the account. */
    private static String login() {
        TestSupport.startServer();
        // Registered with 30 stars on the server, then given 60 stars in the local store.
        String name = player("0", "2", "0");
        store(name).putInt(GameActivity.starsKey, 60);
        return name;
    }

    private static EncryptedPrefs store(String name) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GameActivity.prefsName, 0);
        EncryptedPrefs store = new EncryptedPrefs(prefs, GameActivity.usernameKey);
        // The username entry is shared by all slots, so it is written before the slot is chosen;
        // setKey then makes the stars below land under this player.
        store.putString(GameActivity.usernameKey, name);
        store.setKey(name);
        // The multiplayer bet and rules live in the plain prefs, reset to 0 and 2 for every
        // player.
        prefs.edit().putInt(GameActivity.multiplayerStarsKey, 0).putInt(GameActivity.multiplayerRulesKey, 2).apply();
        return store;
    }

    /** Another player, with 30 stars, in the lobby with its bet, rules and super-weapons setting. */
    private static String player(String bet, String rules, String weapons) {
        // "P" plus the last eight digits of nanoTime, then "x" and the counter.
        String name = "P" + (System.nanoTime() % 100000000L) + "x" + (count++);
        post("user_register", "username", name);
        // check_version places the player in the lobby with 30 stars and the given bet, rules and
        // weapons.
        post("check_version", "username", name, "stars_count", "30", "game_stars", bet, "game_rules", rules, "game_super_weapons", weapons);
        return name;
    }

    /** Another player, who invites the given one to a free game of 5 ships with super weapons. */
    private static String inviter(String invited) {
        String name = player("0", "0", "0");
        // The invite is sent as the other player's client would send it, with no bet, rules 0 and
        // weapons 0.
        post("invite_to_play", "from_username", name, "to_username", invited, "game_stars", "0", "game_rules", "0", "game_super_weapons", "0");
        return name;
    }

    private static ActivityMenu menu() {
        // The menu is only set up, not made visible; the Multiplayer tap records the lobby intent
        // for launch().
        ActivityMenu menu = track(Robolectric.buildActivity(ActivityMenu.class)).setup().get();
        menu.findViewById(R.id.ButtonMultiplayer).performClick();
        return menu;
    }

    /** The lobby, opened from the menu, once its version check passed. */
    private static ActivityController<ActivityMultiplayer> lobby() {
        ActivityController<ActivityMultiplayer> lobby = launch(null, menu(), ActivityMultiplayer.class);
        // The chat tab is enabled once the version check passed.
        await(() -> lobby.get().findViewById(R.id.tabChat).isEnabled());
        return lobby;
    }

    /** The screen the activity started last; the opener, when given, is paused and stopped under it. */
    private static <T extends Activity> ActivityController<T> launch(ActivityController<?> opener, Activity from, Class<T> screen) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The opener is paused before the new screen starts and stopped only after it is visible,
        // in the order a device uses.
        if (opener != null) opener.pause();
        ActivityController<T> next = track(Robolectric.buildActivity(screen, intent)).setup().visible();
        if (opener != null) opener.stop();
        return next;
    }

    private static <T extends Activity> ActivityController<T> track(ActivityController<T> screen) {
        opened.add(screen);
        return screen;
    }

    private static <T extends Activity> T open(ActivityController<?> opener, Class<T> screen) {
        return launch(opener, opener.get(), screen).get();
    }

    /** Back from a finished screen to the one under it, with its result. */
    private static void back(ActivityController<?> opener, Activity screen) {
        assertTrue(screen.isFinishing());
        // The opener is restarted, receives the result for the intent it started, then resumes.
        opener.restart();
        shadowOf(opener.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        opener.resume();
    }

    /** Taps the player's row in the lobby list, once it is listed. */
    private static void click(ActivityController<ActivityMultiplayer> lobby, String player) {
        ListView list = (ListView) lobby.get().findViewById(R.id.OnlinePlayersList);
        await(() -> row(list, player) != null);
        // Clicks the row at its adapter position as the list reports it.
        list.performItemClick(row(list, player), list.getPositionForView(row(list, player)), 0);
    }

    private static <T extends Activity> ActivityController<T> tap(ActivityController<ActivityMultiplayer> lobby, String player, Class<T> screen) {
        click(lobby, player);
        // The row's lookup runs before any screen is started, so the test waits for an intent to
        // appear.
        await(() -> shadowOf(lobby.get()).peekNextStartedActivity() != null);
        return launch(lobby, lobby.get(), screen);
    }

    /** Taps the player's row, and cancels the lookup before its reply (it waits behind a slow request). */
    private static void cancelledTap(ActivityController<ActivityMultiplayer> lobby, String player) {
        await(() -> row((ListView) lobby.get().findViewById(R.id.OnlinePlayersList), player) != null);
        CountDownLatch slow = new CountDownLatch(1);
        // Blocks AsyncTask's serial executor on the latch, so the lookup task queued behind it
        // cannot reply yet.
        AsyncTask.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            click(lobby, player);
            TestSupport.idle(10);
            ShadowDialog.getLatestDialog().cancel();
            TestSupport.idle(10);
        } finally {
            // Released in finally, so the executor is not left blocked even when the cancel fails.
            slow.countDown();
        }
        // Lets the delayed lookup finish; because the dialog was cancelled, no screen may be
        // started.
        TestSupport.idle(500);
        assertNull(shadowOf(lobby.get()).peekNextStartedActivity());
    }

    /** Accepts the one invite listed, and goes back to the screen under the invites. */
    private static void accept(ActivityController<?> opener, ActivityMultiplayerReceivedInvites screen) {
        ListView list = (ListView) screen.findViewById(R.id.InvitesList);
        await(() -> list.getChildCount() == 1);
        // Accepts through the first and only row of the list.
        list.getChildAt(0).findViewById(R.id.ButtonAcceptInvite).performClick();
        await(screen::isFinishing);
        back(opener, screen);
    }

    /** The other player, the inviter, places its ships: the invited player's placement shows it. */
    private void opponentIsWaiting(ActivityShuffle placement) {
        // The inviter sends its ship positions; the invited player's placement then shows that the
        // opponent is waiting.
        post("start_game", "from_username", other, "to_username", me, "from_positions", "[{\"0\":\"0\"}]");
        await(() -> placement.findViewById(R.id.opponentIsWaiting).getVisibility() == View.VISIBLE);
    }

    /** The player's row in the lobby list, scrolled into view; null while it isn't listed. */
    private static View row(ListView list, String username) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (username.equals(((GameActivity.PlayerInfo) list.getAdapter().getItem(i)).username)) {
                // Scrolls the item into view so that it has a child view, then takes the child at
                // its offset from the first visible position.
                list.setSelection(i);
                TestSupport.idle(10);
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                // a poll while scrolling may have reordered the list (favourites first): look again
                return row == null || username.equals(text(row, R.id.playerUsername)) ? row : row(list, username);
            }
        }
        return null;
    }

    /** The chat list's rows as shown, "user: message", top first. */
    private static List<String> lines(ListView chat) {
        List<String> out = new ArrayList<>();
        // The two texts are joined with nothing between them, so the username view carries the
        // separator, as the "name: message" asserts show.
        for (int i = 0; i < chat.getChildCount(); i++) out.add(text(chat.getChildAt(i), R.id.username) + text(chat.getChildAt(i), R.id.message));
        return out;
    }

    private static String text(Activity screen, int id) {
        // Searches the whole window, so views outside the content view are found too.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }
}
