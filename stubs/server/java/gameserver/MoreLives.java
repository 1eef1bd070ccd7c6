// Stand-in for the game's server: more lives. Lives bought with the pending earnings at the price of
// the "costOfLife" and "numberOfLivesBought" parameters, the demographic survey (its answers kept,
// "lives_for_demo_survey" lives the first time), and the surveys of "surveys" in the data file:
// the ones a player has not done yet, their questions, and the answers, which grant the rewards the
// app asks for, up to the survey's own.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

class MoreLives {

    /** The keys lana_save_demo_survey sends. */
    private static final String[] DEMO_KEYS = {"gender", "yob", "country", "education", "trap", "marital",
            "employment", "fam_members", "children5", "children6", "duration"};

    private final GameServer server;

    MoreLives(GameServer server) {
        this.server = server;
        server.on("lana_buy_lives", this::buyLives);
        server.on("lana_save_demo_survey", this::demoSurvey);
        server.on("lana_get_active_surveys", this::activeSurveys);
        server.on("lana_get_survey_data", r -> {
            JSONObject survey = survey(r.optString("survey_id"));
            return new JSONObject().put("survey_data", new JSONObject(survey, new String[] {"survey_id", "progress_format"}))
                    .put("listOfQuestions", survey.getJSONArray("questions"));
        });
        server.on("lana_save_generic_survey", this::saveSurvey);
    }

    private static JSONObject done(JSONObject user) throws Exception {
        if (!user.has("surveys_done")) {
            user.put("surveys_done", new JSONObject());
        }
        return user.getJSONObject("surveys_done");
    }

    private JSONObject survey(String id) throws Exception {
        JSONArray surveys = server.data.getJSONArray("surveys");
        for (int i = 0; i < surveys.length(); i++) {
            if (surveys.getJSONObject(i).getString("survey_id").equals(id)) {
                return surveys.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("survey does not exist");
    }

    /** The price and the count must be the ones of the parameters; the earnings must cover the price. */
    private JSONObject buyLives(JSONObject r) throws Exception {
        JSONObject u = server.player(r.optString("username"));
        String cost = server.param("costOfLife"), lives = server.param("numberOfLivesBought");
        if (!r.optString("costOfLife").equals(cost) || !r.optString("numberOfLivesBought").equals(lives)) {
            throw new IllegalArgumentException("price changed");
        }
        if (u.getDouble("pending") < Double.parseDouble(cost)) {
            throw new IllegalArgumentException("Not enough funds");
        }
        u.put("pending", u.getDouble("pending") - Double.parseDouble(cost));
        Accounts.addLives(u, Integer.parseInt(lives));
        return new JSONObject().put("lives", u.getInt("lives"));
    }

    private JSONObject demoSurvey(JSONObject r) throws Exception {
        JSONObject u = server.player(r.optString("username"));
        if (!u.has("demo_survey")) {
            Accounts.addLives(u, Integer.parseInt(server.param("lives_for_demo_survey")));
        }
        u.put("demo_survey", new JSONObject(r, DEMO_KEYS));
        return new JSONObject();
    }

    private JSONObject activeSurveys(JSONObject r) throws Exception {
        JSONObject done = done(server.player(r.optString("username")));
        JSONArray surveys = server.data.getJSONArray("surveys"), out = new JSONArray();
        for (int i = 0; i < surveys.length(); i++) {
            JSONObject s = surveys.getJSONObject(i);
            if (!done.has(s.getString("survey_id"))) {
                out.put(new JSONObject(s, new String[] {"survey_id", "lives_reward", "money_reward"}));
            }
        }
        return new JSONObject().put("data", out);
    }

    /** Keeps the answers (one per question) once per player and survey, and grants the rewards. */
    private JSONObject saveSurvey(JSONObject r) throws Exception {
        JSONObject u = server.player(r.optString("username"));
        JSONObject survey = survey(r.optString("survey_id"));
        if (done(u).has(survey.getString("survey_id"))) {
            throw new IllegalArgumentException("survey already done");
        }
        int lives = Math.min(Integer.parseInt(r.optString("lives_reward", "0")), survey.getInt("lives_reward"));
        int money = Math.min(Integer.parseInt(r.optString("money_reward", "0")), survey.getInt("money_reward"));
        done(u).put(survey.getString("survey_id"), new JSONObject().put("answers", new JSONArray(r.getString("survey_data")))
                .put("early_termination", r.optString("early_termination").equals("Y")));
        Accounts.addLives(u, lives);
        u.put("pending", u.getDouble("pending") + money);
        return new JSONObject();
    }
}
