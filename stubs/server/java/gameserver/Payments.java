// Stand-in for the game's server: withdrawals of earnings. Each payment request is kept with its
// player ("payment_requests") and moves the amount from pending to in progress; a request above
// what is pending is refused.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

class Payments {

    private final GameServer server;

    Payments(GameServer server) {
        this.server = server;
        server.on("lana_register_payment_request", this::request);
    }

    /** The app sends nowInProgress, the in-progress total once this request is added to it. */
    private JSONObject request(JSONObject r) throws Exception {
        JSONObject u = server.player(r.optString("username"));
        double pending = u.getDouble("pending");
        double amount = Math.round((Double.parseDouble(r.getString("nowInProgress")) - u.getDouble("in_progress")) * 100) / 100.0;
        if (amount <= 0 || amount > pending) {
            throw new IllegalArgumentException("amount above pending");
        }
        u.put("pending", Math.round((pending - amount) * 100) / 100.0);
        u.put("in_progress", u.getDouble("in_progress") + amount);
        JSONArray requests = u.optJSONArray("payment_requests");
        if (requests == null) {
            requests = new JSONArray();
            u.put("payment_requests", requests);
        }
        requests.put(new JSONObject(r.toString()).put("amount", amount));
        return new JSONObject().put("in_progress", GameServer.money(u.getDouble("in_progress")));
    }
}
