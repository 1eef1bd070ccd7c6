// Stand-in for the game's server: the live show as its producer runs it. Each step (countdown,
// introduction, commencement, question k, response k, ..., winners) sets the status that
// lana_get_current_status reports and broadcasts its message on the game socket. The show comes from
// "show" in the data file; after the winners the next show (the next show_id) is upcoming.
package gameserver;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a quiz show as a sequence of steps driven by step(), which takes a named step such as
 * question3 or, given null, picks the next one from the current phase via next(): upcoming,
 * countdown, introduction, commencement, then question and response in turn until the last
 * question's response leads to winners. Each step updates the shared phase, question number and
 * start time, builds a message from info() or the question data in the data file's "show" object,
 * and send() keeps it as the last message and broadcasts it on the GAME channel. The status and
 * next-show handlers registered in the constructor read that same state, and the server's reset
 * returns it to upcoming. After winners the show counter rises, so the show id moves up by one.
 */
class Show {

    private final GameServer server;
    private final Live live;

    /** Shows finished since the reset; the show id is first_show_id + number. */
    private int number;
    /** upcoming, countdown, introduction, commencement, question or response. */
    private String phase;
    /** The question asked last, 0 before the first. */
    private int question;
    private long start;
    private JSONObject sent;

    Show(GameServer server) {
        this.server = server;
        live = new Live(server);
        server.onReset(this::reset);
        server.on("lana_get_current_status", r -> status());
        server.on("lana_get_nextshow", r -> nextShow());
        server.on("lana_get_servers", r -> new JSONObject().put("servers", new JSONArray()));
        server.on("lana_get_parameters", r -> new JSONObject().put("data", server.parameters()));
    }

    private void reset() {
        number = 0;
        phase = "upcoming";
        question = 0;
        sent = null;
        start = later();
    }

    private long later() {
        return System.currentTimeMillis() + server.data.optInt("starts_in_minutes", 60) * 60000L;
    }

    private JSONObject show() throws Exception {
        return server.data.getJSONObject("show");
    }

    private JSONArray questions() throws Exception {
        return show().getJSONArray("questions");
    }

    private int showId() {
        return server.data.optInt("first_show_id", 1) + number;
    }

    private String mode() throws Exception {
        return show().optString("mode", "winnersTakeAll");
    }

    private String statusName() {
        return phase.equals("upcoming") ? "upcoming"
                : phase.equals("countdown") || phase.equals("introduction") ? "countdown" : "ongoing";
    }

    /** What the status reply and the show's messages share. */
    private JSONObject info() throws Exception {
        JSONObject s = show();
        return new JSONObject()
                .put("show_id", showId())
                .put("prize", s.getString("prize"))
                .put("theme", s.getString("theme"))
                .put("mode", mode())
                .put("is_friendly", s.optString("is_friendly", "N"))
                .put("sponsor_pic", s.optString("sponsor_pic"))
                .put("start", GameServer.utc(start))
                .put("total_questions", questions().length())
                .put("viewers", server.viewers());
    }

    private JSONObject status() throws Exception {
        JSONArray params = server.parameters();
        params.put(new JSONObject().put("p_name", "game_substatus")
                .put("p_field", phase.equals("commencement") ? "initial" : phase)
                .put("p_value", Integer.toString(question)));
        return info().put("status", statusName()).put("parameters", params);
    }

    private JSONObject nextShow() throws Exception {
        JSONObject next = info();
        if (!phase.equals("upcoming")) {
            next.put("show_id", showId() + 1).put("start", GameServer.utc(later()));
        }
        return next;
    }

    JSONObject state() throws Exception {
        return new JSONObject()
                .put("response", "OK")
                .put("status", statusName())
                .put("phase", phase)
                .put("question", question)
                .put("total_questions", questions().length())
                .put("show_id", showId())
                .put("start", GameServer.utc(start))
                .put("viewers", server.viewers())
                .put("sent", sent == null ? JSONObject.NULL : sent);
    }

    /** One step forward (name null), or the named step; returns the new state. */
    JSONObject step(String name) throws Exception {
        int total = questions().length();
        if (name == null) {
            name = next(total);
        }
        String kind = name.replaceAll("[0-9]+$", "");
        int k = name.equals(kind) ? -1 : Integer.parseInt(name.substring(kind.length()));
        switch (kind) {
            case "countdown":
                if (!phase.equals("countdown")) {
                    start = System.currentTimeMillis() + server.data.optInt("countdown_seconds", 120) * 1000L;
                }
                phase = "countdown";
                send(info().put("type", "countdown").put("total_question", total));
                break;
            case "introduction":
                phase = "introduction";
                JSONObject intro = info().put("type", "introduction");
                JSONObject host = show().optJSONObject("introduction");
                if (host != null) {
                    for (Iterator<String> keys = host.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        intro.put(key, host.get(key));
                    }
                }
                send(intro);
                break;
            case "commencement":
                phase = "commencement";
                question = 0;
                live.begin();
                send(info().put("type", "commencement"));
                break;
            case "question":
                ask(k < 0 ? question + 1 : k, total);
                break;
            case "response":
                respond(k < 0 ? question : k, total);
                break;
            case "winners":
                winners(total);
                break;
            default:
                throw new IllegalArgumentException("no step " + name);
        }
        return state().put("step", name);
    }

    private String next(int total) {
        switch (phase) {
            case "upcoming":
                return "countdown";
            case "countdown":
                return "introduction";
            case "introduction":
                return "commencement";
            case "question":
                return "response";
            case "response":
                return question >= total ? "winners" : "question";
            default:
                return "question";
        }
    }

    private JSONObject questionData(int k, int total) throws Exception {
        if (k < 1 || k > total) {
            throw new IllegalArgumentException("no question " + k);
        }
        return questions().getJSONObject(k - 1);
    }

    private void ask(int k, int total) throws Exception {
        JSONObject q = questionData(k, total);
        phase = "question";
        question = k;
        JSONObject message = new JSONObject()
                .put("type", "question")
                .put("show_id", showId())
                .put("q_index", k)
                .put("q", q.getString("q"))
                .put("r1", q.getString("r1"))
                .put("r2", q.getString("r2"))
                .put("r3", q.getString("r3"))
                .put("mode", mode())
                .put("viewers", server.viewers());
        if (q.has("q_sponsor")) {
            message.put("q_sponsor", q.getString("q_sponsor"));
        }
        send(message);
    }

    private void respond(int k, int total) throws Exception {
        JSONObject q = questionData(k, total);
        phase = "response";
        question = k;
        int correct = q.getInt("correct_response");
        send(new JSONObject()
                .put("type", "response")
                .put("show_id", showId())
                .put("q_index", k)
                .put("correct_response", correct)
                .put("listOfR", live.counts(k))
                .put("alive_list", live.judge(k, correct, mode().equals("survival")))
                .put("explanation", q.optString("explanation"))
                .put("explanation_pic", q.optString("explanation_pic"))
                .put("mode", mode())
                .put("viewers", server.viewers()));
    }

    private void winners(int total) throws Exception {
        JSONArray correct = new JSONArray();
        for (int k = 1; k <= total; k++) {
            correct.put(questionData(k, total).getInt("correct_response"));
        }
        JSONObject result = live.winners(showId(), correct, Double.parseDouble(show().getString("prize")),
                mode().equals("moneyForAll"));
        send(result.put("type", "winners")
                .put("show_id", showId())
                .put("mode", mode())
                .put("viewers", server.viewers()));
        number++;
        phase = "upcoming";
        question = 0;
        start = later();
    }

    private void send(JSONObject message) {
        sent = message;
        server.broadcast(GameServer.GAME, message);
    }
}
