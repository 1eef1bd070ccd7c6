// Stand-in for the game's server: the live show's answers, who is still in, and the winners, kept
// simple. Answers come as "resp" frames on the game socket and winner claims as "eoc" frames. A
// player stays in while answering right (in survival an empty round eliminates nobody). The winners
// are the players who claimed the win and answered the last question right; they share the prize
// equally. Lives used during the show and the other modes' shares are not counted here yet.
package gameserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class Live {

    private final GameServer server;
    /** Per question number, each player's choice (1..3). */
    private final Map<Integer, Map<String, Integer>> answers = new HashMap<>();
    private final Set<String> claims = new LinkedHashSet<>();
    /** Players still in; null until the first response. */
    private Set<String> alive;

    Live(GameServer server) {
        this.server = server;
        server.onReset(this::begin);
        server.onFrame("resp", frame -> {
            answers(frame.getInt("q_order")).put(frame.getString("username"), frame.getInt("chosen"));
            return frame;
        });
        server.onFrame("eoc", frame -> {
            if (frame.optString("is_winner").equals("Y")) {
                claims.add(frame.getString("username"));
            }
            return frame;
        });
    }

    /** A new show: no answers, claims or eliminations yet. */
    void begin() {
        answers.clear();
        claims.clear();
        alive = null;
    }

    private Map<String, Integer> answers(int question) {
        return answers.computeIfAbsent(question, k -> new HashMap<>());
    }

    /** listOfR: how many players chose each answer. */
    JSONArray counts(int question) throws Exception {
        JSONArray list = new JSONArray();
        for (int choice = 1; choice <= 3; choice++) {
            int howmany = 0;
            for (int chosen : answers(question).values()) {
                if (chosen == choice) {
                    howmany++;
                }
            }
            list.put(new JSONObject().put("choice", choice).put("howmany", howmany));
        }
        return list;
    }

    /** alive_list: the players still in who answered this question right. */
    JSONArray judge(int question, int correct, boolean survival) {
        Set<String> right = new LinkedHashSet<>();
        for (Map.Entry<String, Integer> answer : answers(question).entrySet()) {
            if (answer.getValue() == correct && (alive == null || alive.contains(answer.getKey()))) {
                right.add(answer.getKey());
            }
        }
        if (!right.isEmpty() || !survival) {
            alive = right;
        }
        return new JSONArray(right);
    }

    /** {listOfW, share}; each winner's share is added to their earnings. */
    JSONObject winners(int showId, int last, int correct, double prize) throws Exception {
        List<String> names = new ArrayList<>();
        for (String username : claims) {
            Integer chosen = answers(last).get(username);
            if (chosen != null && chosen == correct) {
                names.add(username);
            }
        }
        double share = names.isEmpty() ? 0 : Math.floor(prize * 100 / names.size()) / 100;
        JSONArray list = new JSONArray();
        for (String username : names) {
            JSONObject user = server.user(username);
            list.put(new JSONObject()
                    .put("username", username)
                    .put("name", user == null ? username : user.getString("name"))
                    .put("amount_won", GameServer.money(share)));
            if (user != null) {
                Accounts.win(user, share, showId);
            }
        }
        return new JSONObject().put("listOfW", list).put("share", GameServer.money(share));
    }
}
