// Stand-in for the game's server: the players' accounts. Sign-in, earnings, the leaderboard, the
// streak, lives earned with codes and videos, opt-in, ads-free, e-mail and the tracking calls. New
// players start as "new_player" in the data file says; "players" there are already registered.
package gameserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps each player as a JSONObject in server.users and answers requests through handlers that the
 * constructor registers with the GameServer, each taking the request's JSONObject and returning a
 * reply. On a reset, the data file's players are loaded, each one a copy of new_player with its
 * own fields laid over it and days_ago winnings turned into timestamps. Sign-in matches the
 * trimmed e-mail without regard to case, or else registers a new numeric id. Lives, pending
 * earnings, winnings and redeemed codes change in place, so the earnings, leaderboard and streak
 * replies read what earlier calls left; the static win, addLives and countShow change a given
 * player directly.
 */
class Accounts {

    /** The keys that new User(JSONObject) and User.updateThroughJson read. */
    private static final String[] USER_KEYS = {"name", "username", "email", "paypal", "picture", "facebook_id",
            "balance", "registration", "gender", "lives", "optin", "email_verified", "tenlivesredeemed", "go_ads_free"};

    private static final long DAY = 24 * 3600 * 1000L;

    private final GameServer server;

    Accounts(GameServer server) {
        this.server = server;
        server.onReset(this::loadPlayers);
        server.on("lana_login", this::login);
        server.on("lana_get_basic_data", r -> new JSONObject(server.player(r.optString("username")), USER_KEYS));
        server.on("lana_get_myearnings", this::earnings);
        server.on("lana_get_leaderboard", this::leaderboard);
        server.on("lana_get_streak_api", r -> {
            JSONObject u = server.player(r.optString("username"));
            return new JSONObject().put("streak", u.getString("streak"))
                    .put("streak_last_show", u.getString("streak_last_show")).put("lives", u.getInt("lives"));
        });
        server.on("lana_update_optin", r -> {
            server.player(r.optString("username")).put("optin", r.optString("optin").equals("Y"));
            return new JSONObject();
        });
        server.on("lana_go_ads_free", this::adsFree);
        server.on("lana_send_email", this::email);
        server.on("lana_send_sendgrid_email", this::email);
        server.on("lana_track_event", r -> new JSONObject());
        server.on("lana_session", r -> new JSONObject());
        server.on("lana_is_valid_code", r -> {
            String code = r.optString("code").trim();
            if (!courtesy(code) && inviter(code) == null) {
                throw new IllegalArgumentException("code does not exist");
            }
            return new JSONObject();
        });
        server.on("lana_redeem_tenlives", this::tenLives);
        server.on("lana_courtesylife_redeemed", r -> new JSONObject().put("data",
                server.player(r.optString("username")).getJSONArray("redeemed_codes").length() > 0 ? "yes" : "no"));
        server.on("lana_redeem_code", this::courtesyLife);
        server.on("lana_redeem_rewarded", r -> {
            int lives = Integer.parseInt(r.optString("lives_gifted", "1"));
            addLives(server.player(r.optString("username")), lives);
            return new JSONObject().put("lives_gifted", lives);
        });
        server.onFrame("lives", frame -> {
            addLives(server.player(frame.optString("username")), frame.optInt("lives", 1));
            return frame;
        });
    }

    /** Adds the winnings to the player's pending earnings and to the leaderboard. */
    static void win(JSONObject user, double amount, int showId) throws Exception {
        user.put("pending", user.getDouble("pending") + amount);
        user.getJSONArray("winnings").put(new JSONObject()
                .put("time", System.currentTimeMillis()).put("amount", amount).put("show_id", showId));
    }

    static void addLives(JSONObject user, int lives) throws Exception {
        user.put("lives", user.getInt("lives") + lives);
    }

    /**
     * Counts the show in the player's streak as the app does (QuizActivity.checkStreak): one more when
     * the last show counted was the one before (or the count starts), else 0; at streak_number (5
     * without it) the player gets streak_reward lives (5 without it) and the count starts again at 0.
     */
    static void countShow(GameServer server, JSONObject user, int showId) throws Exception {
        if (!server.param("streak_active").matches("y?")) {
            return;
        }
        int number = 5, reward = 5;
        try {
            int parsed = Integer.parseInt(server.param("streak_number"));
            reward = Integer.parseInt(server.param("streak_reward"));
            number = parsed;
        } catch (NumberFormatException e) {
            // either one unreadable: 5 and 5, as in the app
        }
        int streak = user.optInt("streak") + 1;
        if (user.optInt("streak_last_show") != showId - 1 && streak != 1) {
            streak = 0;
        } else if (streak == number) {
            addLives(user, reward);
            streak = 0;
        }
        user.put("streak", streak).put("streak_last_show", showId);
    }

    private JSONObject newPlayer(String id, String name, String email) throws Exception {
        JSONObject u = new JSONObject(server.data.getJSONObject("new_player").toString())
                .put("facebook_id", id).put("username", id).put("name", name).put("email", email)
                .put("registration", GameServer.utc(System.currentTimeMillis()))
                .put("winnings", new JSONArray()).put("redeemed_codes", new JSONArray());
        server.users.put(id, u);
        return u;
    }

    private void loadPlayers() {
        try {
            JSONArray players = server.data.getJSONArray("players");
            for (int i = 0; i < players.length(); i++) {
                JSONObject p = players.getJSONObject(i);
                JSONObject u = newPlayer(p.getString("facebook_id"), p.getString("name"), p.getString("email"));
                for (Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("winnings")) {
                        u.put(key, p.get(key));
                    }
                }
                JSONArray won = p.optJSONArray("winnings");
                for (int j = 0; won != null && j < won.length(); j++) {
                    JSONObject w = won.getJSONObject(j);
                    u.getJSONArray("winnings").put(new JSONObject()
                            .put("time", System.currentTimeMillis() - w.getInt("days_ago") * DAY)
                            .put("amount", w.getDouble("amount")));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad players in the data file", e);
        }
    }

    /** An existing e-mail signs that player in again; a new one registers a player. */
    private JSONObject login(JSONObject r) throws Exception {
        String email = r.getString("email").trim();
        for (JSONObject u : server.users.values()) {
            if (u.getString("email").equalsIgnoreCase(email)) {
                return new JSONObject().put("user", new JSONObject(u, USER_KEYS));
            }
        }
        long id = 1000000000000001L + server.users.size();
        while (server.users.containsKey(Long.toString(id))) {
            id++;
        }
        JSONObject u = newPlayer(Long.toString(id), r.getString("name").trim(), email);
        return new JSONObject().put("user", new JSONObject(u, USER_KEYS));
    }

    private static double won(JSONObject user, long since) throws Exception {
        double sum = 0;
        JSONArray winnings = user.getJSONArray("winnings");
        for (int i = 0; i < winnings.length(); i++) {
            if (winnings.getJSONObject(i).getLong("time") >= since) {
                sum += winnings.getJSONObject(i).getDouble("amount");
            }
        }
        return sum;
    }

    private static String yn(JSONObject user, String key) throws Exception {
        return user.getBoolean(key) ? "Y" : "N";
    }

    private JSONObject earnings(JSONObject r) throws Exception {
        JSONObject u = server.player(r.optString("facebook_id"));
        return new JSONObject()
                .put("pending", GameServer.money(u.getDouble("pending")))
                .put("amount_won", GameServer.money(won(u, 0)))
                .put("in_progress", GameServer.money(u.getDouble("in_progress")))
                .put("lives", u.getInt("lives"))
                .put("streak", u.getString("streak"))
                .put("streak_last_show", u.getString("streak_last_show"))
                .put("optin", yn(u, "optin"))
                .put("email_verified", yn(u, "email_verified"))
                .put("tenlivesredeemed", yn(u, "tenlivesredeemed"))
                .put("go_ads_free", yn(u, "go_ads_free"));
    }

    /** Winnings of the last 7 days ("week"), 30 days ("month") or all time, highest first. */
    private JSONObject leaderboard(JSONObject r) throws Exception {
        String timeframe = r.optString("timeframe");
        long since = timeframe.equals("week") ? System.currentTimeMillis() - 7 * DAY
                : timeframe.equals("month") ? System.currentTimeMillis() - 30 * DAY : 0;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject u : server.users.values()) {
            double sum = won(u, since);
            if (sum > 0) {
                rows.add(new JSONObject().put("username", u.getString("username")).put("name", u.getString("name"))
                        .put("amount_won", GameServer.money(sum)));
            }
        }
        rows.sort((a, b) -> Double.compare(b.optDouble("amount_won"), a.optDouble("amount_won")));
        return new JSONObject().put("data", new JSONArray(rows)).put("params", server.parameters());
    }

    /** Pays the ads_free_toll parameter from the pending earnings. */
    private JSONObject adsFree(JSONObject r) throws Exception {
        JSONObject u = server.player(r.optString("username"));
        int toll = Integer.parseInt(server.param("ads_free_toll"));
        if (!u.getBoolean("go_ads_free")) {
            if (u.getDouble("pending") < toll) {
                throw new IllegalArgumentException("Not enough funds");
            }
            u.put("pending", u.getDouble("pending") - toll).put("go_ads_free", true);
        }
        return new JSONObject();
    }

    private JSONObject email(JSONObject r) throws Exception {
        JSONObject u = server.player(r.optString("username")).put("email", r.getString("email").trim());
        if (r.has("optin")) {
            u.put("optin", r.getString("optin").equals("Y"));
        }
        return new JSONObject();
    }

    private boolean courtesy(String code) throws Exception {
        JSONArray codes = server.data.getJSONArray("courtesy_codes");
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getString(i).equals(code)) {
                return true;
            }
        }
        return false;
    }

    /** The player whose referral code this is: name and the last two digits of the id, no spaces. */
    private JSONObject inviter(String code) throws Exception {
        for (JSONObject u : server.users.values()) {
            String id = u.getString("facebook_id");
            if (id.length() >= 2 && (u.getString("name") + id.substring(id.length() - 2)).replaceAll(" ", "").equals(code)) {
                return u;
            }
        }
        return null;
    }

    /** Ten lives (referral "invitee_lives") once per player; the inviter gets "inviter_lives". */
    private JSONObject tenLives(JSONObject r) throws Exception {
        String code = r.optString("code").trim();
        JSONObject u = server.user(r.optString("username"));
        JSONObject inviter = inviter(code);
        if (u == null || inviter == u || (inviter == null && !courtesy(code))) {
            throw new IllegalArgumentException("Inviter or invitee does not exist");
        }
        if (u.getBoolean("tenlivesredeemed")) {
            throw new IllegalArgumentException("Ten lives already gifted");
        }
        JSONObject referral = server.data.getJSONObject("referral");
        addLives(u, referral.getInt("invitee_lives"));
        u.put("tenlivesredeemed", true);
        if (inviter != null) {
            addLives(inviter, referral.getInt("inviter_lives"));
        }
        return new JSONObject().put("lives", u.getInt("lives"));
    }

    /** One courtesy life per player, for a code of "courtesy_codes". */
    private JSONObject courtesyLife(JSONObject r) throws Exception {
        String code = r.optString("code").trim();
        JSONObject u = server.player(r.optString("username"));
        if (!courtesy(code)) {
            throw new IllegalArgumentException("code does not exist");
        }
        if (u.getJSONArray("redeemed_codes").length() > 0) {
            throw new IllegalArgumentException("already redeemed");
        }
        addLives(u, 1);
        u.getJSONArray("redeemed_codes").put(code);
        return new JSONObject().put("lives", u.getInt("lives"));
    }
}
