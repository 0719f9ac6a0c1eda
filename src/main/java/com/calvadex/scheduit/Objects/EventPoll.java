/*
 * Models one poll and its questions, with each question's answers, response counts and the user's
 * chosen answer. It can be filled by setters or parsed from JSON shaped as an "event" object
 * holding a "polls" array. Polls are selected the same way as in Event's poll parsing, but every
 * selected poll's data is merged into this one instance.
 */
package com.calvadex.scheduit.Objects;

import android.text.Html;
import android.text.Spanned;

import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPoll
{
    private int id;
    private boolean hideResults;
    /**
     * Created on first access through getQuestions, so callers and the parser can append without a
     * null check.
     */
    private List<EventQuestion> questions;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isHideResults() {
        return hideResults;
    }

    public void setHideResults(boolean hideResults) {
        this.hideResults = hideResults;
    }

    public List<EventQuestion> getQuestions() {
        if (questions == null){
            questions = new ArrayList<>();
        }
        return questions;
    }

    public void setQuestions(List<EventQuestion> questions) {
        this.questions = questions;
    }

    public EventPoll() {
    }

    /**
     * A missing "event" object or any other JSON error is caught and leaves an empty poll. Other
     * exceptions, such as a ClassCastException from a non-object element, are not caught and
     * propagate to the caller.
     */
    public EventPoll(String rawJson) {
        try {
            JSONObject rawEvent = new JSONObject(rawJson);
            JSONObject event = rawEvent.getJSONObject("event");
            if (event.has("polls")) {
                JSONArray rawPolls = event.getJSONArray("polls");
                // Becomes true at the first poll whose meta marks it active, after which every
                // later poll is ignored. Polls without "meta" never change it, so they are still
                // read.
                boolean hasParsedActivePoll = false;
                for (int i = 0; i < rawPolls.length(); i++) {
                    if (!hasParsedActivePoll) {
                        if (((JSONObject) rawPolls.get(i)).has("meta")) {
                            JSONObject pollMeta = ((JSONObject) rawPolls.get(i)).getJSONObject("meta");
                            String strIsActive = pollMeta.has("scheduit_poll_active") ? pollMeta.getString("scheduit_poll_active") : "0";
                            if (strIsActive.equals("1")) {
                                // 1 only has active poll
                                hasParsedActivePoll = true;
                            } else {
                                hasParsedActivePoll = false;
                            }
                            if (!hasParsedActivePoll) {
                                continue;
                            }
                            if (pollMeta.has("scheduit_poll_hideresults")) {
                                // Only the exact string "1" hides results.
                                setHideResults(pollMeta.getString("scheduit_poll_hideresults").equals("1") ? true : false);
                            }
                        }
                        if (((JSONObject)rawPolls.get(i)).has("ID")) {
                            // Each parsed poll overwrites the id. With a meta-less poll 5 holding
                            // two questions followed by active poll 7 holding one, the result has
                            // id 7 and three questions.
                            setId(((JSONObject) rawPolls.get(i)).getInt("ID"));
                        }
                        if (((JSONObject)rawPolls.get(i)).has("questions")) {
                            JSONArray rawQuestions = ((JSONObject)rawPolls.get(i)).getJSONArray("questions");
                            for (int j = 0; j < rawQuestions.length(); j++) {
                                EventQuestion question = new EventQuestion();
                                // Resets per question; only answers that carry "responses" add to
                                // it.
                                int totalResponses = 0;
                                if (((JSONObject) rawQuestions.get(j)).has("ID")) {
                                    question.setId(((JSONObject) rawQuestions.get(j)).getInt("ID"));
                                }
                                if (((JSONObject) rawQuestions.get(j)).has("post_content")) {
                                    Spanned fromHtml = Html.fromHtml(((JSONObject)rawQuestions.get(j)).getString("post_content"));
                                    question.setQuestionText(fromHtml.toString());
                                }
                                if (((JSONObject) rawQuestions.get(j)).has("userresponse")) {
                                    // Guards getJSONObject against a "userresponse" value that is
                                    // not an object, such as a null or a string.
                                    if (ScheduitUtils.getInstance().isJsonObject(((JSONObject)rawQuestions.get(j)), "userresponse")) {
                                        JSONObject userResponse = ((JSONObject) rawQuestions.get(j)).getJSONObject("userresponse");
                                        if (userResponse.has("pollanswer_id")) {
                                            question.setUserAnswerId(userResponse.getInt("pollanswer_id"));
                                        }
                                    }
                                }
                                if (((JSONObject)rawQuestions.get(j)).has("answers")) {
                                    JSONArray answers = ((JSONObject)rawQuestions.get(j)).getJSONArray("answers");
                                    for (int k = 0; k < answers.length(); k++) {
                                        EventQuestionAnswer answer = new EventQuestionAnswer();
                                        if (((JSONObject) answers.get(k)).has("ID")) {
                                            answer.setId(((JSONObject) answers.get(k)).getInt("ID"));
                                        }
                                        if (((JSONObject) answers.get(k)).has("responses")) {
                                            answer.setResponses(((JSONObject)answers.get(k)).getInt("responses"));
                                            totalResponses += answer.getResponses();
                                        }
                                        if (((JSONObject) answers.get(k)).has("post_content")) {
                                            Spanned fromHtml = Html.fromHtml(((JSONObject)answers.get(k)).getString("post_content"));
                                            answer.setAnswerText(fromHtml.toString());
                                        }
                                        question.getAnswers().add(answer);
                                    }
                                }
                                question.setTotalResponses(totalResponses);
                                // Questions from every parsed poll append to the same list in
                                // array order.
                                getQuestions().add(question);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
