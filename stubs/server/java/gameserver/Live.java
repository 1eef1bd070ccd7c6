// Stand-in for the game's server: the live show's answers, who is still in, and the winners, kept
// simple. Answers come as "resp" frames on the game socket and winner claims as "eoc" frames. A
// player stays in while answering right (in survival an empty round eliminates nobody). The winners
// are the players who claimed the win and answered the last question right; they share the prize
// equally ("moneyForAll": every right answer of the show earns the same share). The lives a player
// used come with his "eoc" frame; a life bought with earnings (lana_buy_life) costs the
// price_life_q<k> parameter, 5 without it. The "eoc" frame also counts the show in the player's streak.
package gameserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
            JSONObject user = server.player(frame.getString("username"));
            user.put("lives", Math.max(0, user.getInt("lives") - frame.optInt("extra_life")));
            Accounts.countShow(server, user, frame.optInt("show_id"));
            return frame;
        });
        server.on("lana_buy_life", r -> {
            JSONObject user = server.player(r.optString("username"));
            String price = server.param("price_life_q" + r.optString("q_order"));
            double cost = price.isEmpty() ? 5 : Double.parseDouble(price);
            if (user.getDouble("pending") < cost) {
                throw new IllegalArgumentException("Not enough funds");
            }
            user.put("pending", user.getDouble("pending") - cost);
            Accounts.addLives(user, 1);
            return new JSONObject();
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

    /**
     * {listOfW, share}: the claimers who answered the last question right share the prize; in
     * "moneyForAll" every right answer earns a share. Each winner's amount is added to his earnings.
     */
    JSONObject winners(int showId, JSONArray correct, double prize, boolean forAll) throws Exception {
        int last = correct.length();
        Map<String, Integer> rights = new LinkedHashMap<>();
        for (int k = forAll ? 1 : last; k <= last; k++) {
            for (Map.Entry<String, Integer> answer : answers(k).entrySet()) {
                if (answer.getValue() == correct.getInt(k - 1) && (forAll || claims.contains(answer.getKey()))) {
                    rights.merge(answer.getKey(), 1, Integer::sum);
                }
            }
        }
        int shares = 0;
        for (int n : rights.values()) {
            shares += n;
        }
        double share = shares == 0 ? 0 : Math.floor(prize * 100 / shares) / 100;
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> winner : rights.entrySet()) {
            JSONObject user = server.user(winner.getKey());
            double amount = share * winner.getValue();
            list.put(new JSONObject()
                    .put("username", winner.getKey())
                    .put("name", user == null ? winner.getKey() : user.getString("name"))
                    .put("amount_won", GameServer.money(amount)));
            if (user != null) {
                Accounts.win(user, amount, showId);
            }
        }
        return new JSONObject().put("listOfW", list).put("share", GameServer.money(share));
    }
}
