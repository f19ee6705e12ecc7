// A plain stand-in for the game's server, not the real server. The real server cannot be had, so
// this one lets the game's code run: JDK only (com.sun.net.httpserver), all state in memory, on
// loopback (127.0.0.1), port 8765 by default (the port R.string.server_url names). It answers
// the protocol the client code defines: form-encoded POSTs (ISO-8859-1) to /<name>, plain reply
// words sent exactly, JSON with every value sent as a string. Start it with
//   java -cp <classes> server.GameServer [port]
// or in-process with GameServer.ensureStarted(port). No mail, no real accounts, no checks of `hash`.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public final class GameServer {

    /** check_version answers update_required when the client's version_code is below this. */
    public static volatile int minVersionCode = 0;

    private static final int PAGE = 30;               // ranking rows sent with submit_score
    private static final long ONLINE_MS = 60_000;     // a player not heard from for this long is offline
    private static final int LOBBY_CHAT_KEPT = 200;

    private static HttpServer server;
    private static final Object LOCK = new Object();
    private static final Map<String, Player> players = new LinkedHashMap<>(); // key: lower-case name
    private static final Set<String> blockedBeforeKnown = new HashSet<>();
    private static final List<Invite> invites = new ArrayList<>();
    private static final List<Match> matches = new ArrayList<>();
    private static final List<LobbyMessage> lobbyChat = new ArrayList<>();
    private static long lastServerTimestamp;
    private static long registrations;

    private GameServer() {}

    private static final class Player {
        String name, password = "", email = "", facebookUid, hash = "", countryIso = "";
        int stars, bestAccuracy, won, lost, postedRank, gameStars = 0, gameRules = 2, gameSuperWeapons = 0;
        String registered = LocalDate.now().toString(), updated = registered;
        final Set<Player> favorites = new HashSet<>();
        boolean online, chatBlocked;
        long lastSeen, lastLobbyAndroidTimestamp, seq;
    }

    private enum InviteState { PENDING, ACCEPTED, DENIED }

    private static final class Invite {
        final Player from, to;
        final int stars, rules, superWeapons;
        InviteState state = InviteState.PENDING;
        Invite(Player from, Player to, int stars, int rules, int superWeapons) {
            this.from = from; this.to = to; this.stars = stars; this.rules = rules; this.superWeapons = superWeapons;
        }
    }

    private static final class LobbyMessage {
        final Player author; final String text; final long serverTimestamp, androidTimestamp;
        LobbyMessage(Player author, String text, long serverTimestamp, long androidTimestamp) {
            this.author = author; this.text = text; this.serverTimestamp = serverTimestamp; this.androidTimestamp = androidTimestamp;
        }
    }

    /** One side of a match: its ships, its volleys in order, its chat, how far it has read. */
    private static final class Side {
        final Player player;
        String positions = "";
        final List<List<Integer>> volleys = new ArrayList<>();
        int read;                      // how many of the opponent's volleys this side has acknowledged
        final List<Long> chatTimes = new ArrayList<>();
        final List<String> chatTexts = new ArrayList<>();
        long lastChatTimestamp = -1;
        boolean left, finished;
        Side(Player player) { this.player = player; }
    }

    private static final class Match {
        final Side from, to;           // from = the inviter
        Match(Player from, Player to) { this.from = new Side(from); this.to = new Side(to); }
        Side other(Side s) { return s == from ? to : from; }
    }

    // ---------------------------------------------------------------- starting

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ensureStarted(port);
        synchronized (GameServer.class) {
            if (server == null) {
                System.err.println("GameServer stand-in: port " + port + " on 127.0.0.1 is already in use");
                System.exit(1);
            }
        }
        System.out.println("GameServer stand-in listening on http://127.0.0.1:" + port + "/");
        new CountDownLatch(1).await();
    }

    /** Starts the server once in this process; returns quietly when the port is already bound. */
    public static synchronized void ensureStarted(int port) {
        if (server != null) return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.createContext("/", GameServer::serve);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "game-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(s::start, "game-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException e) {
            // already listening (another class loader's copy in this JVM): nothing to do
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sets the BLOCK_CHAT flag get_online_players (tab=chat) sends for that player. */
    public static void blockChat(String username, boolean blocked) {
        synchronized (LOCK) {
            Player p = player(username);
            if (p != null) p.chatBlocked = blocked;
            else if (blocked) blockedBeforeKnown.add(key(username));
            else blockedBeforeKnown.remove(key(username));
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Charset charset = StandardCharsets.ISO_8859_1;
            if (type != null && type.toLowerCase(Locale.ROOT).contains("charset=")) {
                try {
                    charset = Charset.forName(type.substring(type.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).split(";")[0].trim());
                } catch (RuntimeException ignored) { }
            }
            Map<String, String> q = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), charset, q);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset, q);
            String name = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String reply;
            int status = 200;
            try {
                synchronized (LOCK) { reply = handle(name, q); }
                if (reply == null) { status = 404; reply = "unknown request " + name; }
            } catch (RuntimeException e) {
                status = 500;
                reply = "error " + e;
            }
            byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String raw, Charset charset, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
    }

    private static String handle(String name, Map<String, String> q) {
        switch (name) {
            case "user_register": return userRegister(q);
            case "user_login": return userLogin(q);
            case "user_password_remind": return passwordRemind(q);
            case "user_logout": return userLogout(q);
            case "change_username": return changeUsername(q);
            case "submit_score": return submitScore(q);
            case "load_more_scores": return loadMoreScores(q);
            case "get_scores_player_info":
            case "get_player_info": return playerInfo(q);
            case "favorite": return favorite(q);
            case "check_version": return checkVersion(q);
            case "get_online_players": return onlinePlayers(q);
            case "invite_to_play": return inviteToPlay(q);
            case "invite_all": return inviteAll(q);
            case "confirm_bet": return confirmBet(q);
            case "accept_deny_invite": return acceptDenyInvite(q);
            case "multiplayer_exit": return multiplayerExit(q);
            case "shuffle_background": return shuffleBackground(q);
            case "start_game": return startGame(q);
            case "gameplay": return gameplay(q);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    private static String userRegister(Map<String, String> q) {
        String name = s(q, "username").trim(), email = s(q, "email").trim();
        if (name.isEmpty() || player(name) != null) return "username_taken";
        if (!email.isEmpty() && byEmail(email) != null) return "email_taken";
        Player p = newPlayer(name);
        p.password = s(q, "password");
        p.email = email;
        p.hash = s(q, "hash");
        p.countryIso = s(q, "country_iso");
        return "registration_ok";
    }

    private static String userLogin(Map<String, String> q) {
        String uid = s(q, "facebook_uid");
        if (!uid.isEmpty()) return facebookLogin(q, uid);
        Player p = player(s(q, "username"));
        if (p == null) return "wrong_username";
        if (!samePassword(p.password, s(q, "password"))) return "wrong_password";
        p.hash = s(q, "hash");
        p.updated = LocalDate.now().toString();
        return loginReply(p, false);
    }

    /** Sign-in mode: a known uid logs its player in; username (when linking) links the uid to it. */
    private static String facebookLogin(Map<String, String> q, String uid) {
        String name = s(q, "username");
        Player me = name.isEmpty() ? null : player(name), linked = null;
        if (!name.isEmpty() && me == null) return "wrong_username";
        for (Player p : players.values()) if (uid.equals(p.facebookUid)) linked = p;
        if (linked != null && me != null && linked != me) return "another_account_connected";
        boolean fresh = linked == null;
        if (linked != null) me = linked;
        else if (me == null) {
            String base = s(q, "facebook_firstname").trim(), unique = base.isEmpty() ? "Player" : base;
            if (base.isEmpty()) base = unique;
            for (int n = 2; player(unique) != null; n++) unique = base + n;
            me = newPlayer(unique);
            me.countryIso = s(q, "country_iso");
        }
        me.facebookUid = uid;
        me.hash = s(q, "hash");
        me.updated = LocalDate.now().toString();
        return loginReply(me, fresh);
    }

    private static String loginReply(Player p, boolean newFacebookUser) {
        return "[" + obj("USERNAME", p.name, "FACEBOOK_UID", p.facebookUid == null ? "null" : p.facebookUid,
                "NEW_FACEBOOK_USER", newFacebookUser ? "1" : "0", "STARS_COUNT", p.stars,
                "BEST_ACCURACY", p.bestAccuracy, "WON", p.won, "LOST", p.lost, "FACEBOOK_POSTED_RANK", p.postedRank,
                "GAME_STARS", p.gameStars, "GAME_RULES", p.gameRules, "GAME_SUPER_WEAPONS", p.gameSuperWeapons,
                "POSITION", ranking().indexOf(p) + 1, "ADS_REMOVED", "0") + "]";
    }

    private static String passwordRemind(Map<String, String> q) {
        String email = s(q, "email").trim();
        return !email.isEmpty() && byEmail(email) != null ? "password_sent" : "email_not_found";
    }

    private static String userLogout(Map<String, String> q) {
        Player p = player(s(q, "username"));
        if (p != null) {
            storeStats(p, q);
            leaveMultiplayer(p);
        }
        return "logout_ok";
    }

    private static String changeUsername(Map<String, String> q) {
        Player p = player(s(q, "old_username"));
        String name = s(q, "new_username").trim();
        if (p == null) return "player_not_found";
        Player other = player(name);
        if (name.isEmpty() || (other != null && other != p)) return "username_taken";
        players.remove(key(p.name));
        p.name = name;
        players.put(key(name), p);
        p.hash = s(q, "new_hash");
        return "username_ok";
    }

    // ---------------------------------------------------------------- scores

    private static String submitScore(Map<String, String> q) {
        Player p = player(s(q, "username"));
        if (p == null) return "player_not_found";
        storeStats(p, q);
        List<Player> rank = ranking();
        List<String> out = new ArrayList<>();
        out.add(obj("POSITION", rank.indexOf(p) + 1, "TOTAL", rank.size(), "USERNAME", p.name,
                "STARS_COUNT", p.stars, "BEST_ACCURACY", p.bestAccuracy, "COUNTRY_ISO", p.countryIso));
        for (int i = 0; i < Math.min(PAGE, rank.size()); i++) out.add(info(rank.get(i), p, rank));
        return array(out);
    }

    private static String loadMoreScores(Map<String, String> q) {
        Player viewer = player(s(q, "username"));
        List<Player> rank = ranking();
        int from = Math.max(0, num(q, "limit_from", 0)), n = Math.max(0, num(q, "quantity", PAGE));
        List<String> out = new ArrayList<>();
        for (int i = from; i < Math.min(rank.size(), from + n); i++) out.add(info(rank.get(i), viewer, rank));
        return array(out);
    }

    private static String playerInfo(Map<String, String> q) {
        Player target = player(s(q, "to_username"));
        return target == null ? "[]" : "[" + info(target, player(s(q, "username")), ranking()) + "]";
    }

    private static String favorite(Map<String, String> q) {
        Player p = player(s(q, "username")), f = player(s(q, "favorite_username"));
        if (p == null) return "player_not_found";
        if (f != null && "add".equals(s(q, "action"))) p.favorites.add(f);
        else if (f != null) p.favorites.remove(f);
        return "ok";
    }

    // ---------------------------------------------------------------- lobby

    private static String checkVersion(Map<String, String> q) {
        Player p = player(s(q, "username"));
        if (p == null) return "player_not_found";
        if (num(q, "version_code", 0) < minVersionCode) return "update_required";
        storeStats(p, q);
        storeBet(p, q);
        // Opening the lobby means any match of this player is over for it.
        leaveMatches(p);
        invites.removeIf(i -> i.from == p);
        seen(p);
        return "ok";
    }

    private static String onlinePlayers(Map<String, String> q) {
        Player me = player(s(q, "username"));
        if (me == null) return "player_not_found";
        seen(me);
        if (q.containsKey("lost")) me.lost = num(q, "lost", me.lost);
        if (q.containsKey("game_stars")) me.gameStars = num(q, "game_stars", me.gameStars);
        if ("1".equals(q.get("deleteInvite"))) invites.removeIf(i -> i.from == me && i.state != InviteState.ACCEPTED);
        List<Player> rank = ranking();
        List<String> waiting = new ArrayList<>();
        for (Invite i : invites)
            if (i.to == me && i.state == InviteState.PENDING && online(i.from)) waiting.add(inviteInfo(i.from, i, me, rank, null));
        List<Player> others = new ArrayList<>();
        for (Player p : players.values()) if (p != me && online(p)) others.add(p);
        others.sort(Comparator.comparing((Player p) -> !me.favorites.contains(p)).thenComparing(p -> key(p.name)));
        if (!"chat".equals(s(q, "tab"))) {
            List<String> rows = new ArrayList<>();
            for (Player p : others) rows.add(info(p, me, rank));
            return obj("INVITES", arrayOrNull(waiting), "PLAYERS", arrayOrNull(rows));
        }
        addLobbyChat(me, q.get("my_chat"));
        long since = q.containsKey("last_chat_message") ? num(q, "last_chat_message", 0L) : Long.MIN_VALUE;
        List<String> chat = new ArrayList<>();
        for (int i = lobbyChat.size() - 1; i >= 0; i--) {       // newest first
            LobbyMessage m = lobbyChat.get(i);
            if (m.serverTimestamp <= since) break;
            chat.add(m.author == me
                    ? obj("USERNAME", m.author.name, "MESSAGE", m.text, "SERVER_TIMESTAMP", m.serverTimestamp, "ANDROID_TIMESTAMP", m.androidTimestamp)
                    : obj("USERNAME", m.author.name, "MESSAGE", m.text, "SERVER_TIMESTAMP", m.serverTimestamp));
        }
        return obj("INVITES", arrayOrNull(waiting), "PLAYERS_COUNT", others.size(), "CHAT", arrayOrNull(chat),
                "BLOCK_CHAT", me.chatBlocked ? "1" : "0");
    }

    /** my_chat is resent until echoed, newest first: each message is kept once, in android-time order. */
    private static void addLobbyChat(Player me, String myChat) {
        Object parsed = Json.parse(myChat);
        if (!(parsed instanceof List) || me.chatBlocked) return;
        List<Map<?, ?>> sent = new ArrayList<>();
        for (Object o : (List<?>) parsed) if (o instanceof Map) sent.add((Map<?, ?>) o);
        sent.sort(Comparator.comparingLong(m -> toLong(m.get("ANDROID_TIMESTAMP"))));
        for (Map<?, ?> m : sent) {
            long at = toLong(m.get("ANDROID_TIMESTAMP"));
            if (at <= me.lastLobbyAndroidTimestamp || m.get("MESSAGE") == null) continue;
            me.lastLobbyAndroidTimestamp = at;
            lastServerTimestamp = Math.max(System.currentTimeMillis(), lastServerTimestamp + 1);
            lobbyChat.add(new LobbyMessage(me, String.valueOf(m.get("MESSAGE")), lastServerTimestamp, at));
        }
        while (lobbyChat.size() > LOBBY_CHAT_KEPT) lobbyChat.remove(0);
    }

    private static String inviteToPlay(Map<String, String> q) {
        Player from = player(s(q, "from_username")), to = player(s(q, "to_username"));
        if (from == null) return "player_not_found";
        seen(from);
        Invite inv = findInvite(from, to);
        if (!"1".equals(q.get("invite_sent"))) {
            if (to == null || to == from || !online(to)) return "player_offline";
            if (busy(to)) return "already_playing";
            invites.remove(inv);
            invites.add(new Invite(from, to, num(q, "game_stars", 0), num(q, "game_rules", 0), num(q, "game_super_weapons", 0)));
            return "ok";
        }
        if (inv != null && inv.state != InviteState.PENDING) {
            invites.remove(inv);
            return inv.state == InviteState.ACCEPTED ? "accepted" : "denied";
        }
        if (to == null || !online(to)) { invites.remove(inv); return "player_offline"; }
        if (busy(to)) { invites.remove(inv); return "already_playing"; }
        return inv == null ? "denied" : "waiting";
    }

    /** Matchmaking: answers an accepted invite of the caller, accepts a fitting invite to it, or invites every fitting player. */
    private static String inviteAll(Map<String, String> q) {
        Player me = player(s(q, "username"));
        if (me == null) return "player_not_found";
        seen(me);
        if (q.containsKey("stars")) me.stars = num(q, "stars", me.stars);
        storeBet(me, q);
        if ("1".equals(q.get("deleteInvites"))) {
            invites.removeIf(i -> i.from == me && i.state != InviteState.ACCEPTED);
            return "deleted";
        }
        List<Player> fitting = new ArrayList<>();
        for (Player p : players.values())
            if (p != me && online(p) && !busy(p) && fits(me.gameStars, p.gameStars, -1)
                    && fits(me.gameRules, p.gameRules, 2) && fits(me.gameSuperWeapons, p.gameSuperWeapons, -1)) fitting.add(p);
        List<Player> rank = ranking();
        for (Invite i : new ArrayList<>(invites)) {
            if (i.from == me && i.state == InviteState.ACCEPTED) {
                invites.remove(i);
                Match m = match(me, i.to);
                if (m != null && !m.from.left && !m.to.left)
                    return obj("COUNT", fitting.size(), "INVITE", inviteInfo(i.to, i, me, rank, "0"));
            }
        }
        for (Invite i : new ArrayList<>(invites)) {
            if (i.to == me && i.state == InviteState.PENDING && online(i.from) && !busy(i.from)
                    && fits(me.gameStars, i.stars, -1) && fits(me.gameRules, i.rules, 2) && fits(me.gameSuperWeapons, i.superWeapons, -1)) {
                startMatch(i);
                return obj("COUNT", fitting.size(), "INVITE", inviteInfo(i.from, i, me, rank, "1"));
            }
        }
        for (Player p : fitting) {
            if (findInvite(me, p) == null)
                invites.add(new Invite(me, p, pick(me.gameStars, p.gameStars, -1, 0),
                        pick(me.gameRules, p.gameRules, 2, 0), pick(me.gameSuperWeapons, p.gameSuperWeapons, -1, 0)));
        }
        return obj("COUNT", fitting.size(), "INVITE", "false");
    }

    private static String confirmBet(Map<String, String> q) {
        Player p = player(s(q, "username"));
        if (p == null) return "player_not_found";
        storeBet(p, q);
        return "ok";
    }

    private static String acceptDenyInvite(Map<String, String> q) {
        Player to = player(s(q, "to_username"));
        if (to == null) return "invite_refused";
        seen(to);
        if ("1".equals(q.get("reject_all")))
            for (Invite i : invites) if (i.to == to && i.state == InviteState.PENDING) i.state = InviteState.DENIED;
        if (!q.containsKey("from_username")) return "ok";
        Player from = player(s(q, "from_username"));
        Invite inv = findInvite(from, to);
        if (inv == null || inv.state != InviteState.PENDING || !online(from) || busy(from)) return "invite_refused";
        startMatch(inv);
        return "ok";
    }

    private static String multiplayerExit(Map<String, String> q) {
        Player p = player(s(q, "username"));
        if (p != null) leaveMultiplayer(p);
        return "ok";
    }

    // ---------------------------------------------------------------- match

    private static String shuffleBackground(Map<String, String> q) {
        Match m = match(player(s(q, "from_username")), player(s(q, "to_username")));
        if (m == null) return "not_found";
        Side me = "1".equals(q.get("inviter")) ? m.from : m.to, other = m.other(me);
        seen(me.player);
        if (me.left || other.left) return "not_found";
        return other.positions.isEmpty() ? "waiting" : "opponent_ready";
    }

    private static String startGame(Map<String, String> q) {
        Match m = match(player(s(q, "from_username")), player(s(q, "to_username")));
        if (m == null || m.from.left || m.to.left) return "not_found";
        if (q.containsKey("from_positions")) { m.from.positions = q.get("from_positions"); seen(m.from.player); }
        if (q.containsKey("to_positions")) { m.to.positions = q.get("to_positions"); seen(m.to.player); }
        return "[" + obj("FROM_POSITIONS", m.from.positions, "TO_POSITIONS", m.to.positions) + "]";
    }

    /*
     * Volleys. A volley is one group of cells ({"0":"12","1":"13"}). The client sends as `shot`
     * the group after the one the server last acknowledged to it (LAST_PLAYER_SHOT); when it has
     * nothing newer it resends that acknowledged group, so a `shot` equal to one this side has
     * already fired is a repeat and is ignored. A side that hits fires again, so each side's
     * volleys are kept in order. LAST_PLAYER_SHOT is the caller's latest stored volley (never
     * empty once it has fired). The client reports the last opponent volley it has played as
     * `last_opponent_shot`; each side keeps a cursor `read` of the opponent volleys it has so
     * acknowledged, and LAST_OPPONENT_SHOT is the oldest one not yet acknowledged, or, once all
     * are, the opponent's latest one again (which the client recognises and skips): so every
     * volley is handed on once, in order, and is never answered as empty after it was fired.
     */
    private static String gameplay(Map<String, String> q) {
        Match m = match(player(s(q, "from")), player(s(q, "to")));
        if (m == null) return "not_found";
        Side me = "1".equals(q.get("inviter")) ? m.from : m.to, op = m.other(me);
        seen(me.player);
        if (q.containsKey("from_left")) m.from.left = true;
        if (q.containsKey("to_left")) m.to.left = true;
        if ("1".equals(q.get("from_finished"))) m.from.finished = true;
        if ("1".equals(q.get("to_finished"))) m.to.finished = true;
        if (me.left || op.left) return "not_found";

        Object chat = Json.parse(q.get("chat"));            // resent until acknowledged, newest first
        if (chat instanceof List) {
            List<Map<?, ?>> sent = new ArrayList<>();
            for (Object o : (List<?>) chat) if (o instanceof Map) sent.add((Map<?, ?>) o);
            sent.sort(Comparator.comparingLong(c -> toLong(c.get("TIMESTAMP"))));
            for (Map<?, ?> c : sent) {
                long t = toLong(c.get("TIMESTAMP"));
                if (t <= me.lastChatTimestamp || c.get("MESSAGE") == null) continue;
                me.chatTimes.add(t);
                me.chatTexts.add(String.valueOf(c.get("MESSAGE")));
                me.lastChatTimestamp = t;
            }
        }
        List<Integer> shot = shots(q.get("shot"));
        if (!shot.isEmpty() && !me.volleys.contains(shot)) me.volleys.add(shot);
        int acknowledged = op.volleys.indexOf(shots(q.get("last_opponent_shot")));
        if (acknowledged >= me.read) me.read = acknowledged + 1;

        String opponentShot = op.volleys.isEmpty() ? ""
                : shotsJson(op.volleys.get(Math.min(me.read, op.volleys.size() - 1)));
        String playerShot = me.volleys.isEmpty() ? "" : shotsJson(me.volleys.get(me.volleys.size() - 1));
        long since = num(q, "last_opponent_message_timestamp", -1L);
        List<String> opponentChat = new ArrayList<>();
        for (int i = 0; i < op.chatTimes.size(); i++)
            if (op.chatTimes.get(i) > since) opponentChat.add(obj("TIMESTAMP", op.chatTimes.get(i), "MESSAGE", op.chatTexts.get(i)));
        return obj("LAST_OPPONENT_SHOT", opponentShot, "LAST_PLAYER_SHOT", playerShot,
                "LAST_PLAYER_MESSAGE_TIMESTAMP", me.lastChatTimestamp, "OPPONENT_CHAT", arrayOrNull(opponentChat));
    }

    // ---------------------------------------------------------------- state helpers

    private static String key(String name) { return name == null ? "" : name.trim().toLowerCase(Locale.ROOT); }

    private static Player player(String name) { return name == null || name.isEmpty() ? null : players.get(key(name)); }

    private static Player newPlayer(String name) {
        Player p = new Player();
        p.name = name;
        p.seq = registrations++;
        p.chatBlocked = blockedBeforeKnown.remove(key(name));
        players.put(key(name), p);
        return p;
    }

    private static Player byEmail(String email) {
        for (Player p : players.values()) if (p.email.equalsIgnoreCase(email)) return p;
        return null;
    }

    /** Compares the base64 passwords by their bytes, so a trailing newline or line breaks don't matter. */
    private static boolean samePassword(String stored, String given) {
        try {
            return Arrays.equals(Base64.getMimeDecoder().decode(stored.trim()), Base64.getMimeDecoder().decode(given.trim()));
        } catch (IllegalArgumentException e) {
            return stored.trim().equals(given.trim());
        }
    }

    private static void storeStats(Player p, Map<String, String> q) {
        p.stars = num(q, "stars_count", p.stars);
        p.bestAccuracy = num(q, "best_accuracy", p.bestAccuracy);
        p.won = num(q, "won", p.won);
        p.lost = num(q, "lost", p.lost);
        p.postedRank = num(q, "facebook_posted_rank", p.postedRank);
        if (!s(q, "country_iso").isEmpty()) p.countryIso = s(q, "country_iso");
        p.updated = LocalDate.now().toString();
    }

    private static void storeBet(Player p, Map<String, String> q) {
        p.gameStars = num(q, "game_stars", p.gameStars);
        p.gameRules = num(q, "game_rules", p.gameRules);
        p.gameSuperWeapons = num(q, "game_super_weapons", p.gameSuperWeapons);
    }

    private static void seen(Player p) {
        p.online = true;
        p.lastSeen = System.currentTimeMillis();
    }

    private static boolean online(Player p) {
        return p != null && p.online && System.currentTimeMillis() - p.lastSeen < ONLINE_MS;
    }

    /** In a match it has neither left nor finished. */
    private static boolean busy(Player p) {
        if (!online(p)) return false;
        for (Match m : matches)
            for (Side s : new Side[] {m.from, m.to})
                if (s.player == p && !s.left && !s.finished) return true;
        return false;
    }

    private static void leaveMatches(Player p) {
        for (Match m : matches)
            for (Side s : new Side[] {m.from, m.to})
                if (s.player == p && !s.finished) s.left = true;
    }

    private static void leaveMultiplayer(Player p) {
        p.online = false;
        invites.removeIf(i -> (i.from == p && i.state != InviteState.ACCEPTED) || (i.to == p && i.state == InviteState.PENDING));
        leaveMatches(p);
    }

    private static Invite findInvite(Player from, Player to) {
        for (Invite i : invites) if (i.from == from && i.to == to) return i;
        return null;
    }

    private static Match match(Player from, Player to) {
        for (Match m : matches) if (m.from.player == from && m.to.player == to) return m;
        return null;
    }

    /** Accepts the invite: a new match (inviter = from); every other open invite of the two goes. */
    private static void startMatch(Invite inv) {
        leaveMatches(inv.from);
        leaveMatches(inv.to);
        matches.removeIf(m -> (m.from.player == inv.from && m.to.player == inv.to)
                || ((m.from.left || m.from.finished) && (m.to.left || m.to.finished)));
        matches.add(new Match(inv.from, inv.to));
        invites.removeIf(i -> i != inv && i.state == InviteState.PENDING
                && (i.from == inv.from || i.to == inv.from || i.from == inv.to || i.to == inv.to));
        inv.state = InviteState.ACCEPTED;
    }

    private static boolean fits(int a, int b, int any) { return a == b || a == any || b == any; }

    private static int pick(int a, int b, int any, int fallback) { return a != any ? a : b != any ? b : fallback; }

    /** Best first: stars, then best accuracy, then who registered first. */
    private static List<Player> ranking() {
        List<Player> r = new ArrayList<>(players.values());
        r.sort(Comparator.comparingInt((Player p) -> -p.stars).thenComparingInt(p -> -p.bestAccuracy).thenComparingLong(p -> p.seq));
        return r;
    }

    /** A player as rows, lists and info screens read it (a missing Facebook id is "", which they show as no picture). */
    private static String info(Player p, Player viewer, List<Player> rank) {
        return inviteInfo(p, null, viewer, rank, null);
    }

    private static String inviteInfo(Player p, Invite inv, Player viewer, List<Player> rank, String found) {
        String country = p.countryIso.isEmpty() ? "null" : new Locale("", p.countryIso.toUpperCase(Locale.ROOT)).getDisplayCountry(Locale.ENGLISH);
        List<Object> kv = new ArrayList<>(Arrays.asList("USERNAME", p.name, "FACEBOOK_UID", p.facebookUid == null ? "" : p.facebookUid,
                "STARS_COUNT", p.stars, "BEST_ACCURACY", p.bestAccuracy, "WON", p.won, "LOST", p.lost,
                "COUNTRY", country, "COUNTRY_ISO", p.countryIso, "REGISTRATION_DATE", p.registered, "LAST_UPDATE", p.updated,
                "POSITION", rank.indexOf(p) + 1, "FAVORITE", viewer != null && viewer.favorites.contains(p) ? "1" : "0",
                "GAME_STARS", inv == null ? p.gameStars : inv.stars, "GAME_RULES", inv == null ? p.gameRules : inv.rules,
                "GAME_SUPER_WEAPONS", inv == null ? p.gameSuperWeapons : inv.superWeapons, "ACCEPTED", busy(p) ? "1" : "0"));
        if (found != null) kv.addAll(Arrays.asList("INVITE_FOUND", found));
        return obj(kv.toArray());
    }

    // ---------------------------------------------------------------- values and JSON

    private static String s(Map<String, String> q, String k) { String v = q.get(k); return v == null ? "" : v; }

    private static int num(Map<String, String> q, String k, int dflt) {
        try { return Integer.parseInt(s(q, k).trim()); } catch (NumberFormatException e) { return dflt; }
    }

    private static long num(Map<String, String> q, String k, long dflt) {
        try { return Long.parseLong(s(q, k).trim()); } catch (NumberFormatException e) { return dflt; }
    }

    private static long toLong(Object o) {
        try { return Long.parseLong(String.valueOf(o).trim()); } catch (NumberFormatException e) { return Long.MIN_VALUE; }
    }

    /** {"0":"12","1":"13"} read in key order "0", "1", ...; anything else is an empty volley. */
    private static List<Integer> shots(String json) {
        List<Integer> out = new ArrayList<>();
        Object o = Json.parse(json);
        if (!(o instanceof Map)) return out;
        Map<?, ?> m = (Map<?, ?>) o;
        for (int i = 0; m.containsKey(String.valueOf(i)); i++) {
            try { out.add(Integer.parseInt(String.valueOf(m.get(String.valueOf(i))).trim())); } catch (NumberFormatException e) { break; }
        }
        return out;
    }

    private static String shotsJson(List<Integer> cells) {
        Object[] kv = new Object[cells.size() * 2];
        for (int i = 0; i < cells.size(); i++) { kv[2 * i] = String.valueOf(i); kv[2 * i + 1] = cells.get(i); }
        return obj(kv);
    }

    /** A JSON object of string values; non-ASCII goes out as \\u escapes so the body is plain ASCII. */
    private static String obj(Object... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i + 1 < kv.length; i += 2) j.add(esc(String.valueOf(kv[i])) + ":" + esc(String.valueOf(kv[i + 1])));
        return j.toString();
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String array(List<String> items) { return "[" + String.join(",", items) + "]"; }

    private static String arrayOrNull(List<String> items) { return items.isEmpty() ? "null" : array(items); }

    /** Just enough of a JSON reader for what the client sends: objects, arrays, strings, bare words. */
    private static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            if (text == null || text.trim().isEmpty()) return null;
            try { return new Json(text).value(); } catch (RuntimeException e) { return null; }
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    skip();
                    String k = string();
                    skip();
                    if (s.charAt(i++) != ':') throw new IllegalArgumentException("':' expected");
                    m.put(k, value());
                    skip();
                    char end = s.charAt(i++);
                    if (end == '}') return m;
                    if (end != ',') throw new IllegalArgumentException("',' expected");
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    skip();
                    char end = s.charAt(i++);
                    if (end == ']') return l;
                    if (end != ',') throw new IllegalArgumentException("',' expected");
                }
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            return s.substring(start, i);
        }

        private String string() {
            if (s.charAt(i++) != '"') throw new IllegalArgumentException("string expected");
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(c);
                }
            }
            return b.toString();
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
