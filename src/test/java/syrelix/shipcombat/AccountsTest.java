/*
 * Drives the account screens end to end under Robolectric against a local HTTP server. Each test
 * builds the main menu, opens ActivityUser through the user bar's rank button, fills forms, taps
 * buttons and checks the toast that answers. It also checks the user bar texts, GameActivity's
 * static username and loginHash, and the values in the encrypted userStore. Screens are opened by
 * next(), which reads the intent the previous screen started and builds it with a tracked
 * controller, and closeScreens destroys them after each test. Second accounts and the server's
 * player records are reached through direct form POSTs, with waitForServer polling because the app
 * submits some data in the background.
 */
package syrelix.shipcombat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import syrelix.shipcombat.multiplayer.ActivityMultiplayer;

/** Accounts: the user screen, register, log in, forgotten password, profile, social sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Field ids that submit() fills, matched by index to the values passed: username, password,
     * repeated password and email.
     */
    private static final int[] REGISTER = { R.id.username, R.id.password, R.id.repeatPassword, R.id.email };
    private static final int[] LOGIN = { R.id.username, R.id.password }, EMAIL = { R.id.email };
    /**
     * NAME is the profile's username field; NONE is for buttons tapped without typing anything, so
     * submit then expects no values.
     */
    private static final int[] NAME = { R.id.playerUsername }, NONE = {};
    /**
     * Static, so the number grows across all tests in the run and every fresh() name differs even
     * within the same microsecond.
     */
    private static int counter;
    /**
     * Controllers of every screen this test built, so that closeScreens can take each one down.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ActivityMenu menu;

    @Before
    public void startMenu() {
        // The server is started before the menu is built, so that any request a screen makes from
        // then on finds it running.
        TestSupport.startServer();
        menu = track(Robolectric.buildActivity(ActivityMenu.class)).setup().visible().get();
    }

    /** The system destroys finished screens; ActivityUser's onDestroy clears the static flags. */
    @After
    public void closeScreens() {
        // Takes the screens down in the order they were opened, each through pause, stop and
        // destroy.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    @Test
    public void userScreenOffersNewAndExistingPlayerThenShowsTheProfile() throws Exception {
        ActivityUser user = openUserScreen();
        // Logged out, the screen offers the new player, existing player and social sign-in
        // buttons, and has no logout view at all.
        for (int id : new int[] { R.id.ButtonNewPlayer, R.id.ButtonExistingPlayer, R.id.FacebookButton })
            assertEquals(View.VISIBLE, user.findViewById(id).getVisibility());
        assertNull(user.findViewById(R.id.ButtonLogout));

        // These stats are written under the offline slot before any account exists; the profile
        // shown after registering still has them.
        GameActivity.userStore.putInt(GameActivity.starsKey, 170);      // played offline before
        GameActivity.userStore.putInt(GameActivity.bestAccuracyKey, 42);
        GameActivity.userStore.putInt(GameActivity.wonKey, 7);
        GameActivity.userStore.putInt(GameActivity.lostKey, 3);
        String name = fresh("Ann");
        register(name);
        user = openUserScreen();
        assertEquals(name, text(user, R.id.playerUsername));
        assertEquals("170", text(user, R.id.playerStars));
        ImageView rank = (ImageView) user.findViewById(R.id.playerRank);
        // With 170 stars the profile shows the small rank2 icon.
        assertEquals(R.drawable.rank2_sm, shadowOf(rank.getDrawable()).getCreatedFromResId());
        // The info text ends with the accuracy and won/lost lines built from the stored values,
        // here "...: 42%" and "...: 7/3".
        assertTrue(text(user, R.id.playerInfo).endsWith(user.getString(R.string.bestAccuracy) + ": 42%\n"
                + user.getString(R.string.wonLost) + ": 7/3"));
        for (int id : new int[] { R.id.ButtonSave, R.id.ButtonLogout, R.id.ButtonClose })
            assertEquals(View.VISIBLE, user.findViewById(id).getVisibility());
        user.findViewById(R.id.ButtonClose).performClick();
        // Close only finishes the profile screen.
        assertTrue(user.isFinishing());
    }

    @Test
    public void registeringKeepsTheOfflineStarsUnderTheNewAccountAndSubmitsThem() throws Exception {
        // 60 stars earned offline before the account exists.
        GameActivity.userStore.putInt(GameActivity.starsKey, 60);
        String name = fresh("Bob");
        ActivityUserRegistration reg = register(name);
        assertTrue(reg.isFinishing());
        assertEquals(reg.getString(R.string.registrationSuccessful), toast());
        assertEquals(name, bar(R.id.rankbutton));
        assertEquals("60", bar(R.id.starsView));
        assertEquals(60, GameActivity.userStore.getInt(GameActivity.starsKey, 0));
        // loginHash is the screen's encrypt() of the username, the same text the invite poll sends
        // as hash.
        assertEquals(reg.encrypt(name), GameActivity.loginHash);
        // The new account's stars reach the server through a background submit, so the test polls
        // until the record shows 60.
        waitForServer(name, "STARS_COUNT", "60");
        // The server expects the password Base64 encoded; a successful user_login reply is a JSON
        // array, so it starts with "[".
        assertTrue(post("user_login", "username", name, "password", b64("pw")).startsWith("["));
    }

    @Test
    public void registrationChecksTheFormInOrderAndReportsTakenNameOrEmail() throws Exception {
        // The taken name is used both as a username and, through account(), as the local part of a
        // registered email.
        String taken = account("Cid", "x");
        ActivityUser user = openUserScreen();
        user.findViewById(R.id.ButtonNewPlayer).performClick();
        ActivityUserRegistration reg = next(user, ActivityUserRegistration.class);
        // The rows pair by index with toasts. Each row fixes the previous error and introduces the
        // next one: an empty name, a name with a space, a 16-letter name, an empty password,
        // passwords that differ, an empty email, an email missing its domain, then a taken name
        // and a taken email.
        String[][] forms = {                                    // each also has every later field wrong
                { "", "", "b", "" }, { "a b", "", "b", "" }, { "abcdefghijklmnop", "", "b", "" },
                { "Dan", "", "b", "" }, { "Dan", "a", "b", "" }, { "Dan", "a", "a", "" }, { "Dan", "a", "a", "dan@" },
                { taken, "a", "a", fresh("new") + "@mail.test" }, { fresh("Dan"), "a", "a", taken + "@mail.test" } };
        int[] toasts = { R.string.errorUsernameEmpty, R.string.errorIncorrectUsername, R.string.errorUsernameTooLong,
                R.string.errorPasswordEmpty, R.string.errorPasswordDontMatch, R.string.errorEmailEmpty,
                R.string.errorIncorrectEmail, R.string.errorUsernameTaken, R.string.errorEmailTaken };
        // The same registration screen is submitted again and again, so it must stay open after
        // every refused form.
        for (int i = 0; i < forms.length; i++)
            assertEquals(reg.getString(toasts[i]), submit(reg, R.id.ButtonRegisterOK, REGISTER, forms[i]));
        assertFalse(reg.isFinishing());
        // No form succeeded, so the user bar still shows the offline seaman rank.
        assertEquals(reg.getString(R.string.rankSeaman), bar(R.id.rankbutton));
    }

    @Test
    public void forgottenPasswordIsSentThenLoggingInStoresTheAccountsStats() throws Exception {
        String name = account("Eve", "pass");
        // The account's stats exist only on the server; logging in has to bring them into the
        // local store.
        post("submit_score", "username", name, "stars_count", "170", "best_accuracy", "42", "won", "7", "lost", "3");
        ActivityUserLogin login = openLogin();
        login.findViewById(R.id.forgotPassword).performClick();
        ActivityUserPassword remind = next(login, ActivityUserPassword.class);
        // The reminder is sent for the account's email, the form then closes, and the login screen
        // under it stays usable.
        assertEquals(remind.getString(R.string.passwordSent),
                submit(remind, R.id.ButtonPasswordOK, EMAIL, name + "@mail.test"));
        assertTrue(remind.isFinishing());

        // Logging in fills the user bar, loginHash and the local stats from the server's record.
        assertEquals(login.getString(R.string.loginSuccessful), submit(login, R.id.ButtonLoginOK, LOGIN, name, "pass"));
        assertTrue(login.isFinishing());
        assertEquals(name, bar(R.id.rankbutton));
        assertEquals("170", bar(R.id.starsView));
        assertEquals(login.encrypt(name), GameActivity.loginHash);
        assertEquals(42, GameActivity.userStore.getInt(GameActivity.bestAccuracyKey, 0));
        assertEquals(7, GameActivity.userStore.getInt(GameActivity.wonKey, 0));
        assertEquals(3, GameActivity.userStore.getInt(GameActivity.lostKey, 0));
    }

    @Test
    public void loginAndPasswordReminderReportTheirErrors() throws Exception {
        String name = account("Gus", "pass");
        ActivityUserLogin login = openLogin();
        // The last two forms show an unknown name and a password that differs only in letter case,
        // and each gets its own error.
        String[][] forms = { { "", "" }, { name, "" }, { "no" + name, "pass" }, { name, "Pass" } };
        int[] toasts = { R.string.errorUsernameEmpty, R.string.errorPasswordEmpty, R.string.errorWrongUsername,
                R.string.errorWrongPassword };
        for (int i = 0; i < forms.length; i++)
            assertEquals(login.getString(toasts[i]), submit(login, R.id.ButtonLoginOK, LOGIN, forms[i]));
        TelephonyManager phone = (TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE);
        // Without the phone state permission, correct credentials are answered with a connection
        // problem rather than a login.
        shadowOf(phone).setReadPhoneStatePermission(false);     // the device id can't be read
        assertEquals(login.getString(R.string.errorConnectionProblem), submit(login, R.id.ButtonLoginOK, LOGIN, name, "pass"));
        // The permission is restored so the reminder checks below run with a readable device id.
        shadowOf(phone).setReadPhoneStatePermission(true);
        assertFalse(login.isFinishing());
        // None of the failed logins set a username.
        assertEquals("", GameActivity.username);

        login.findViewById(R.id.forgotPassword).performClick();
        ActivityUserPassword remind = next(login, ActivityUserPassword.class);
        String[] emails = { "", "gus@", "no" + name + "@mail.test" };
        // Paired with emails by index: empty, missing domain, and well formed but not on any
        // account.
        int[] errors = { R.string.errorEmailEmpty, R.string.errorIncorrectEmail, R.string.errorEmailNotFound };
        for (int i = 0; i < emails.length; i++)
            assertEquals(remind.getString(errors[i]), submit(remind, R.id.ButtonPasswordOK, EMAIL, emails[i]));
        assertFalse(remind.isFinishing());
    }

    @Test
    public void profileRenamesTheAccountAndLogsOut() throws Exception {
        String other = account("Hal", "x"), name = fresh("Ivy"), renamed = fresh("Jo");
        GameActivity.userStore.putInt(GameActivity.starsKey, 55);
        register(name);
        ActivityUser user = openUserScreen();
        // Renaming to another account's name is refused before the successful rename is tried.
        assertEquals(user.getString(R.string.errorUsernameTaken), submit(user, R.id.ButtonSave, NAME, other));
        // The rename updates the user bar and loginHash, keeps the 55 stars under the new name and
        // sends them to the server under it.
        assertEquals(user.getString(R.string.changeUsernameSuccessful), submit(user, R.id.ButtonSave, NAME, renamed));
        assertEquals(renamed, bar(R.id.rankbutton));
        assertEquals(user.encrypt(renamed), GameActivity.loginHash);
        assertEquals(55, GameActivity.userStore.getInt(GameActivity.starsKey, 0));
        waitForServer(renamed, "STARS_COUNT", "55");

        // Logging out clears the static username and removes the shared username entry, which is
        // why the raw prefs read gives null.
        assertEquals(user.getString(R.string.logoutSuccessful), submit(user, R.id.ButtonLogout, NONE));
        assertTrue(user.isFinishing());
        assertEquals("", GameActivity.username);
        assertNull(GameActivity.prefs.getString(GameActivity.usernameKey, null));
        assertEquals(user.getString(R.string.rankSeaman), bar(R.id.rankbutton));
        // A new user screen offers registration again.
        assertEquals(View.VISIBLE, openUserScreen().findViewById(R.id.ButtonNewPlayer).getVisibility());
    }

    @Test
    public void socialSignInMakesAnAccountFromTheFirstNameAndPostsTheNewPlayerStatus() throws Exception {
        // The sign-in SDK finds a saved session, so tapping its button needs no further input.
        String uid = savedSocialSession();
        // The number of statuses posted so far; the new player's status must appear at this index.
        int posted = com.easy.facebook.android.apicall.GraphApi.postedStatuses.size();
        ActivityUser user = openUserScreen();
        assertEquals(user.getString(R.string.loginSuccessful), submit(user, R.id.FacebookButton, NONE));
        assertTrue(user.isFinishing());
        String name = GameActivity.username;
        // The account name is built from the first name the sign-in reports, which starts with
        // "Sailor" here, followed by a suffix.
        assertTrue(name, name.startsWith("Sailor"));
        assertEquals(name, bar(R.id.rankbutton));
        // The user id is kept in the local store and on the server's record.
        assertEquals(uid, GameActivity.userStore.getString(GameActivity.facebookUidKey, null));
        assertEquals(user.encrypt(name), GameActivity.loginHash);
        waitForServer(name, "FACEBOOK_UID", uid);
        assertEquals(user.getString(R.string.facebookStatusNew), com.easy.facebook.android.apicall.GraphApi.postedStatuses.get(posted));
        // Once the account is linked, the user screen hides the sign-in button.
        assertEquals(View.GONE, openUserScreen().findViewById(R.id.FacebookButton).getVisibility());
    }

    @Test
    public void socialSignInReachesTheLinkedAccountAndRefusesLinkingASecondOne() throws Exception {
        String uid = savedSocialSession(), first = account("Kim", "x"), second = fresh("Lea");
        post("submit_score", "username", first, "stars_count", "80", "best_accuracy", "42", "won", "2", "lost", "1");
        // A user_login with facebook_uid links this id to the first account on the server before
        // the app signs in.
        post("user_login", "username", first, "facebook_uid", uid, "facebook_firstname", "Kim");
        ActivityUser user = openUserScreen();
        // Signing in with the linked id logs into that account and brings in its stats, such as
        // the 42% accuracy.
        assertEquals(user.getString(R.string.loginSuccessful), submit(user, R.id.FacebookButton, NONE));
        assertEquals(first, GameActivity.username);
        assertEquals(42, GameActivity.userStore.getInt(GameActivity.bestAccuracyKey, 0));
        ActivityUser profile = openUserScreen();
        assertEquals(user.getString(R.string.logoutSuccessful), submit(profile, R.id.ButtonLogout, NONE));
        // Logging out leaves the account's stats on the server.
        waitForServer(first, "BEST_ACCURACY", "42");

        register(second);
        // The second account gets a session for the id that is already linked to the first one.
        savedSocialSession(uid);
        ActivityUser other = openUserScreen();
        // Tapping the player picture tries to link the id to the second account, and the server
        // refuses it.
        assertEquals(user.getString(R.string.errorAnotherAccountFacebookConnected),
                submit(other, R.id.playerPicture, NONE));
        assertEquals(second, GameActivity.username);
        // After the refusal no id is stored, the sign-in button shows again, the server record has
        // an empty id, and the SDK's saved token is removed.
        assertNull(GameActivity.userStore.getString(GameActivity.facebookUidKey, null));
        assertEquals(View.VISIBLE, other.findViewById(R.id.FacebookButton).getVisibility());
        waitForServer(second, "FACEBOOK_UID", "");
        TestSupport.waitUntil(() -> !menu.getSharedPreferences("YOUR_FACEBOOK_APP_ID", 0).contains("accessToken"));
    }

    @Test
    public void multiplayerWhileLoggedOutOpensTheLobbyAfterRegistering() throws Exception {
        // Multiplayer while logged out opens the user screen first.
        menu.findViewById(R.id.ButtonMultiplayer).performClick();
        ActivityUser user = next(menu, ActivityUser.class);
        user.findViewById(R.id.ButtonNewPlayer).performClick();
        ActivityUserRegistration reg = next(user, ActivityUserRegistration.class);
        String name = fresh("Max");
        submit(reg, R.id.ButtonRegisterOK, REGISTER, name, "pw", "pw", name + "@mail.test");
        // Registration's result goes back to the user screen, which then finishes and starts the
        // lobby.
        returnResult(user, reg);
        assertTrue(user.isFinishing());
        assertEquals(ActivityMultiplayer.class.getName(),
                shadowOf(user).getNextStartedActivity().getComponent().getClassName());
        assertEquals(name, bar(R.id.rankbutton));
    }

    @Test
    public void buyStarsWhileLoggedOutClosesTheUserScreenAfterTheLogin() throws Exception {
        String name = account("Ned", "pw");
        // Buy stars also goes through the user screen while logged out.
        menu.findViewById(R.id.buttonBuyStars).performClick();
        ActivityUser user = next(menu, ActivityUser.class);
        user.findViewById(R.id.ButtonExistingPlayer).performClick();
        ActivityUserLogin login = next(user, ActivityUserLogin.class);
        submit(login, R.id.ButtonLoginOK, LOGIN, name, "pw");
        returnResult(user, login);
        assertTrue(user.isFinishing());
        // After the login the user screen only closes; unlike the multiplayer path, it starts no
        // further screen.
        assertNull(shadowOf(user).getNextStartedActivity());
        assertEquals(name, bar(R.id.rankbutton));
    }

    // ---------------------------------------------------------------- helpers

    private <T extends Activity> ActivityController<T> track(ActivityController<T> c) {
        // Kept so that closeScreens can destroy the screen after the test.
        opened.add(c);
        return c;
    }

    /** Like TestSupport.next, keeping the controller so that the screen is destroyed at the end. */
    private <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test when the last started screen is not the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return track(Robolectric.buildActivity(screen, intent)).setup().visible().get();
    }

    private ActivityUser openUserScreen() {
        // The rank button in the menu's user bar opens the user screen, whether the player is
        // logged in or not.
        menu.findViewById(R.id.rankbutton).performClick();
        return next(menu, ActivityUser.class);
    }

    private ActivityUserLogin openLogin() {
        ActivityUser user = openUserScreen();
        user.findViewById(R.id.ButtonExistingPlayer).performClick();
        return next(user, ActivityUserLogin.class);
    }

    /** Registers through the user screen's New player, with password "pw". */
    private ActivityUserRegistration register(String name) {
        ActivityUser user = openUserScreen();
        user.findViewById(R.id.ButtonNewPlayer).performClick();
        ActivityUserRegistration reg = next(user, ActivityUserRegistration.class);
        submit(reg, R.id.ButtonRegisterOK, REGISTER, name, "pw", "pw", name + "@mail.test");
        return reg;
    }

    /** Types the values into the fields, taps the button and returns the toast that answers. */
    private static String submit(Activity a, int button, int[] fields, String... values) {
        // values[i] goes into fields[i]; fewer values than fields would throw, and NONE takes no
        // values at all.
        for (int i = 0; i < fields.length; i++) ((TextView) a.findViewById(fields[i])).setText(values[i]);
        // Cleared first, so the wait below ends on the toast this tap causes and not on an earlier
        // one.
        ShadowToast.reset();
        a.findViewById(button).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        return toast();
    }

    /** Hands the finished screen's result back to the user screen that started it for a result. */
    private static void returnResult(ActivityUser user, Activity child) {
        // Delivers the child's result code and data as if the system returned it for the intent
        // the user screen started.
        shadowOf(user).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The sign-in SDK's saved session (as an earlier sign-in leaves it), for a fresh user id. */
    private String savedSocialSession() {
        return savedSocialSession(fresh("9"));
    }

    private String savedSocialSession(String uid) {
        // The session holds a token made from the id and an expiry of 3600.
        menu.getSharedPreferences("YOUR_FACEBOOK_APP_ID", 0).edit().putString("accessToken", "t" + uid)
                .putString("expireTime", "3600").putString("uid", uid).apply();
        return uid;
    }

    private static String fresh(String base) {
        // Adds the counter and the last five digits of the time in microseconds: counter 3 at
        // nanoTime 123456789000 gives 123456789 % 100000 = 56789, so fresh("Ann") is "Ann3x56789".
        return base + (counter++) + "x" + (System.nanoTime() / 1000 % 100000);
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so the assertion fails instead of
        // throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads a text from the menu's user bar, which each screen updates as the account changes.
     */
    private String bar(int id) {
        return text(menu, id);
    }

    /** A second player's account, registered over plain HTTP as the game does. */
    private static String account(String base, String password) throws Exception {
        String name = fresh(base);
        // The email is the name at mail.test, so registration forms can reuse it as a taken email.
        post("user_register", "username", name, "password", b64(password), "email", name + "@mail.test");
        return name;
    }

    private static String b64(String password) {
        // The game sends passwords Base64 encoded, and the server expects the same encoding here.
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }

    /** A form POST to the stand-in server. */
    private static String post(String endpoint, String... kv) throws Exception {
        // Fixed local address and port of the test server.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/" + endpoint).openConnection();
        c.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        try (OutputStream out = c.getOutputStream()) {
            // A URL-encoded form is plain ASCII, so ISO-8859-1 writes it unchanged.
            out.write(form.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    /** Waits until the server's record of the player shows the value (a background submit may still run). */
    private static void waitForServer(String name, String key, String value) {
        // The condition is checked repeatedly; any failed request or missing field counts as "not
        // yet".
        TestSupport.waitUntil(() -> {
            try {
                // get_player_info answers with an array whose first object is the player's record.
                return new JSONArray(post("get_player_info", "to_username", name)).getJSONObject(0).getString(key).equals(value);
            } catch (Exception e) {
                return false;
            }
        });
    }
}
