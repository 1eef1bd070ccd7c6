// Stand-in for the game's server: the practice round and the player's basic data. A round is the
// data file's "practice_questions" in order, with the latest comments of the practice chat socket
// (newest first, as the app lists them in reverse); the basic data are the player's own.
package gameserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Practice {

    /** The player's keys that the basic data reply carries (User.updateThroughJson reads them). */
    private static final String[] BASIC_KEYS = {"name", "username", "email", "paypal", "picture", "facebook_id",
            "balance", "registration", "gender", "lives", "optin", "email_verified", "tenlivesredeemed", "go_ads_free"};

    private static final String[] CHAT_KEYS = {"name", "username", "comment"};

    Practice(GameServer server) {
        server.on("lana_get_basic_data", r -> new JSONObject(server.player(r.optString("username")), BASIC_KEYS));
        server.on("lana_get_practice_round", r -> {
            JSONArray questions = server.data.getJSONArray("practice_questions");
            JSONArray round = new JSONArray();
            for (int i = 0; i < questions.length(); i++) {
                JSONObject q = questions.getJSONObject(i);
                round.put(new JSONObject().put("q_text", q.getString("q"))
                        .put("response1", q.getString("r1")).put("response2", q.getString("r2"))
                        .put("response3", q.getString("r3")).put("correct_response", q.getInt("correct_response"))
                        .put("explanation", q.optString("explanation")));
            }
            List<JSONObject> said = server.events("chat");
            JSONArray comments = new JSONArray();
            for (int i = said.size() - 1; i >= 0 && comments.length() < 10; i--) {
                if (said.get(i).optString("socket").equals(GameServer.PRACTICE_CHAT)) {
                    comments.put(new JSONObject(said.get(i), CHAT_KEYS));
                }
            }
            return new JSONObject().put("data", round).put("last10comments", comments);
        });
    }
}
