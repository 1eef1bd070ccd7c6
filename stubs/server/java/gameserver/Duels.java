// Stand-in for the game's server: duels. A play request waits for a second player's request of the
// same kind ("friendly" or "5"); the two then get the data file's duel_questions in turn, the next
// one once both have answered the one before. After the last one the player with more right answers
// wins, equal counts are a tie. For a "5" duel the winner's duel_pay_prize moves the stake from the
// loser's pending earnings to the winner's, once. The duel chat is the practice chat socket's.
package gameserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Duels {

    /** A request that no second player answers is dropped after the app's own limit. */
    private static final long WAIT_LIMIT = 60_000;
    /** The id of the end reply: no question has it, so the app does not take it for one it has shown. */
    private static final int END_ID = 0;

    private static class Duel {
        String id, type;
        final String[] usernames = new String[2], names = new String[2];
        long requested;
        /** Per question number, the choice of player 1 and of player 2. */
        final Map<Integer, String[]> answers = new HashMap<>();
        JSONObject end;
        boolean paid;
    }

    private final GameServer server;
    private final Map<String, Duel> duels = new LinkedHashMap<>();
    /** Not restarted by a reset, so a request left from before it names no new duel. */
    private int lastId;

    Duels(GameServer server) {
        this.server = server;
        server.onReset(duels::clear);
        server.on("duel_playrequest", this::playRequest);
        server.on("duel_readytostart", r -> {
            Duel d = duel(r);
            return d.usernames[1] == null ? waiting(d) : start(d);
        });
        server.on("duel_treat_response", r -> {
            Duel d = duel(r);
            d.answers.computeIfAbsent(r.getInt("q_order"), k -> new String[2])[side(d, r)] = r.getString("chosen");
            return new JSONObject();
        });
        server.on("duel_form_next_question", this::next);
        server.on("duel_awaited_question", this::next);
        server.on("duel_pay_prize", this::payPrize);
    }

    private JSONObject playRequest(JSONObject r) throws Exception {
        String username = r.getString("username");
        for (Duel d : duels.values()) {
            if (d.usernames[1] == null && d.type.equals(r.getString("typeofgame")) && !d.usernames[0].equals(username)
                    && System.currentTimeMillis() - d.requested < WAIT_LIMIT) {
                d.usernames[1] = username;
                d.names[1] = r.getString("name");
                return start(d);
            }
        }
        Duel d = new Duel();
        d.id = Integer.toString(++lastId);
        d.type = r.getString("typeofgame");
        d.usernames[0] = username;
        d.names[0] = r.getString("name");
        d.requested = System.currentTimeMillis();
        duels.put(d.id, d);
        return waiting(d);
    }

    private static JSONObject waiting(Duel d) throws Exception {
        return new JSONObject().put("subtype", "wait").put("duel_id", d.id);
    }

    private static JSONObject start(Duel d) throws Exception {
        return new JSONObject().put("subtype", "start").put("duel_id", d.id)
                .put("player1", d.usernames[0]).put("player1name", d.names[0])
                .put("player2", d.usernames[1]).put("player2name", d.names[1]);
    }

    private Duel duel(JSONObject r) {
        Duel d = duels.get(r.optString("duel_id"));
        if (d == null) {
            throw new IllegalArgumentException("duel does not exist");
        }
        return d;
    }

    private static int side(Duel d, JSONObject r) throws Exception {
        for (int p = 0; p < 2; p++) {
            if (r.getString("username").equals(d.usernames[p])) {
                return p;
            }
        }
        throw new IllegalArgumentException("not a player of this duel");
    }

    private JSONArray questions() throws Exception {
        return server.data.getJSONArray("duel_questions");
    }

    /** Question q_order: the first at once, a later one when both have answered the one before it. */
    private JSONObject next(JSONObject r) throws Exception {
        Duel d = duel(r);
        side(d, r);
        int order = r.getInt("q_order");
        if (order == 1) {
            return question(1).put("subtype", "ready").put("duel_id", d.id);
        }
        String[] before = d.answers.get(order - 1);
        if (before == null || before[0] == null || before[1] == null) {
            return waiting(d);
        }
        JSONObject reply = order <= questions().length() ? question(order) : end(d);
        return reply.put("subtype", "ready").put("duel_id", d.id)
                .put("correct_for_pre", questions().getJSONObject(order - 2).getInt("correct_response"))
                .put("responsep1", before[0]).put("responsep2", before[1]);
    }

    private JSONObject question(int order) throws Exception {
        JSONObject q = questions().getJSONObject(order - 1);
        return new JSONObject().put("id", order).put("q_order", order).put("show_id", 0)
                .put("q_text", q.getString("q")).put("response1", q.getString("r1"))
                .put("response2", q.getString("r2")).put("response3", q.getString("r3"))
                .put("explanation", q.optString("explanation"));
    }

    /** The result, decided once from the answers given. */
    private JSONObject end(Duel d) throws Exception {
        if (d.end == null) {
            int[] right = new int[2];
            for (int i = 0; i < questions().length(); i++) {
                String correct = Integer.toString(questions().getJSONObject(i).getInt("correct_response"));
                String[] given = d.answers.getOrDefault(i + 1, new String[2]);
                for (int p = 0; p < 2; p++) {
                    if (correct.equals(given[p])) {
                        right[p]++;
                    }
                }
            }
            int winner = right[0] > right[1] ? 0 : 1;
            boolean tie = right[0] == right[1];
            d.end = new JSONObject().put("type", "end").put("typeOfGame", d.type)
                    .put("winner_username", tie ? "itisatie" : d.usernames[winner])
                    .put("winner_name", tie ? "" : d.names[winner])
                    .put("loser_username", tie ? "" : d.usernames[1 - winner])
                    .put("loser_name", tie ? "" : d.names[1 - winner]);
        }
        return new JSONObject(d.end.toString()).put("id", END_ID);
    }

    private JSONObject payPrize(JSONObject r) throws Exception {
        Duel d = duel(r);
        if (d.end == null || d.type.equals("friendly")) {
            throw new IllegalArgumentException("no prize to pay");
        }
        String winner = d.end.getString("winner_username");
        if (!winner.equals(r.getString("username"))) {
            throw new IllegalArgumentException("not the winner");
        }
        if (!d.paid) {
            double stake = Double.parseDouble(d.type);
            JSONObject won = server.player(winner), lost = server.player(d.end.getString("loser_username"));
            won.put("pending", won.getDouble("pending") + stake);
            lost.put("pending", lost.getDouble("pending") - stake);
            d.paid = true;
        }
        return new JSONObject();
    }
}
