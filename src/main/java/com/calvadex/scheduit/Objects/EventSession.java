/*
 * Models one agenda session. Topic, speaker, track, times and description are filled through
 * setters, while the constructor only turns the session JSON's "polls" array into EventPoll
 * objects, each holding EventQuestion objects with their EventQuestionAnswer choices. Sessions
 * sort by their start Date through compareTo, so start must be set on both sides before sorting.
 * The poll list is created lazily, so getPolls never returns null and the constructor can append
 * to it directly. Any parsing error is swallowed, keeping whatever polls were added before it.
 */
package com.calvadex.scheduit.Objects;

import android.text.Html;

import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventSession implements Comparable<EventSession>{
    private int id;
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    private String startDescription;
    public String getStartDescription() { return startDescription; }
    public void setStartDescription(String startDescription) { this.startDescription = startDescription; }

    private String topic;
    public String getTopic() {
        return topic;
    }
    public void setTopic(String topic) {
        this.topic = topic;
    }

    private String speaker;
    public String getSpeaker() {
        return speaker;
    }
    public void setSpeaker(String speaker) {
        this.speaker = speaker;
    }

    private String trackTag;
    public String getTrackTag() { return trackTag; }
    public void setTrackTag(String trackTag) {
        this.trackTag = trackTag;
    }

    private int trackIndex;
    public int getTrackIndex() {
        return trackIndex;
    }
    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    private String startTime;
    public String getStartTime() {
        return startTime;
    }
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    private String endTime;
    /**
     * A null end time is reported as an empty string so callers can concatenate or compare without
     * a null check; the field itself stays null.
     */
    public String getEndTime() { return endTime == null? "" : endTime; }
    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    private List<EventPoll> polls;
    public List<EventPoll> getPolls() {
        // A null list, including one passed to setPolls, is replaced by a new empty list on the
        // next read, and that list is what callers then mutate.
        if (polls == null) {
            polls = new ArrayList<>();
        }
        return polls;
    }
    public void setPolls(List<EventPoll> polls) { this.polls = polls; }

    @Override
    public int compareTo ( EventSession other )
    {
        // Orders by start date ascending: equal dates give 0, a later start gives 1, an earlier
        // one -1. A null start on this session throws from equals, and a null start on the other
        // throws from after.
        return getStart().equals(other.getStart()) ? 0 : getStart().after(other.getStart()) ? 1 : -1;
    }

    /**
     * Drops the colons and parses the rest as a number, so "09:30" becomes 930; any other
     * non-digit character makes parseInt throw NumberFormatException.
     */
    private int startToInt(String start) {
        String newStart = start.replace(":", "");
        int i = Integer.parseInt(newStart);
        return i;
    }
    private Date start;
    public Date getStart() { return start; }
    public void setStart(Date start) { this.start = start; }

    private String description;
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }



    //constructor
    public EventSession(JSONObject eventSession) {
        try {
            // getJSONArray throws when "polls" is missing or not an array; the catch at the end
            // then leaves the poll list empty.
            JSONArray eventSessionPolls = eventSession.getJSONArray("polls"); {

                //iterate through polls and only return the one where the active flag is on
                boolean hasParsedActivePoll = false;
                // Once an active poll has been added, the flag stays true and every later poll is
                // skipped. Polls without a "meta" key never set it, so they are all added and the
                // search goes on past them. Example: [no meta, inactive, active, active] adds the
                // first and third.
                for (int i = 0; i < eventSessionPolls.length(); i++) {
                    if (!hasParsedActivePoll) {
                        EventPoll poll = new EventPoll();
                        String active;

                        if (((JSONObject)eventSessionPolls.get(i)).has("meta")) {
                            JSONObject pollMeta = ((JSONObject) eventSessionPolls.get(i)).getJSONObject("meta");
                            // A missing active flag counts as "0", so the poll is treated as
                            // inactive.
                            if (pollMeta.has("scheduit_poll_active")) {
                                active = pollMeta.getString("scheduit_poll_active");
                            } else {
                                active = "0";
                            }

                            if (active.equals("1")) {
                                hasParsedActivePoll = true;
                            } else {
                                hasParsedActivePoll = false;
                            }

                            // this poll is considered active
                            if (hasParsedActivePoll) {

                                //check if the hide results flag exists
                                if (pollMeta.has("scheduit_poll_hideresults")) {
                                    // Hide-results is true only for the exact string "1"; without
                                    // the key the poll keeps its default.
                                    poll.setHideResults(pollMeta.getString("scheduit_poll_hideresults").equals("1"));
                                }
                            } else {
                                //not active, skip to next poll
                                continue;
                            }
                        }

                        //check if general ID exists
                        if (((JSONObject)eventSessionPolls.get(i)).has("ID")) {
                            // The ID is optional; a poll without one keeps EventPoll's default id.
                            poll.setId(((JSONObject)eventSessionPolls.get(i)).getInt("ID"));
                        }

                        if (((JSONObject)eventSessionPolls.get(i)).has("questions")) {
                            JSONArray pollQuestions = ((JSONObject)eventSessionPolls.get(i)).getJSONArray("questions"); {
                                for (int j = 0; j < pollQuestions.length(); j++) {
                                    // The running total restarts for each question and sums only
                                    // answers that carry a "responses" value.
                                    int totalResponses = 0;
                                    EventQuestion question = new EventQuestion();

                                    if (((JSONObject)pollQuestions.get(j)).has("ID")) {
                                        question.setId(((JSONObject)pollQuestions.get(j)).getInt("ID"));
                                    }
                                    if (((JSONObject)pollQuestions.get(j)).has("post_content")) {
                                        // Html.fromHtml turns the markup and entities into styled
                                        // text, and toString keeps just its plain characters.
                                        question.setQuestionText(Html.fromHtml(((JSONObject)pollQuestions.get(j)).getString("post_content")).toString());
                                    }
                                    // The user's answer is read only when ScheduitUtils reports
                                    // "userresponse" as a JSON object; otherwise the question's
                                    // user answer id is left unset.
                                    if (((JSONObject)pollQuestions.get(j)).has("userresponse") && ScheduitUtils.getInstance().isJsonObject((JSONObject)pollQuestions.get(j), "userresponse")) {
                                        JSONObject userResponse = ((JSONObject)pollQuestions.get(j)).getJSONObject("userresponse");
                                        if (userResponse.has("pollanswer_id")) {
                                            question.setUserAnswerId(userResponse.getInt("pollanswer_id"));
                                        }
                                    }

                                    if (((JSONObject)pollQuestions.get(j)).has("answers")) {
                                        JSONArray questionAnswers = ((JSONObject)pollQuestions.get(j)).getJSONArray("answers");
                                        for (int k=0; k < questionAnswers.length(); k++) {
                                            EventQuestionAnswer answer = new EventQuestionAnswer();

                                            if (((JSONObject)questionAnswers.get(k)).has("ID")) {
                                                answer.setId(((JSONObject)questionAnswers.get(k)).getInt("ID"));
                                            }
                                            if (((JSONObject)questionAnswers.get(k)).has("responses")) {
                                                answer.setResponses(((JSONObject)questionAnswers.get(k)).getInt("responses"));
                                                // Example: answers with 3 and 5 responses plus one
                                                // without the key give a total of 8.
                                                totalResponses = totalResponses + answer.getResponses();
                                            }
                                            if (((JSONObject)questionAnswers.get(k)).has("post_content")) {
                                                answer.setAnswerText(Html.fromHtml(((JSONObject)questionAnswers.get(k)).getString("post_content")).toString());
                                            }
                                            // Answers keep the order of the JSON array.
                                            question.getAnswers().add(answer);
                                        }
                                    }

                                    // The total is stored even when it is 0, for instance when the
                                    // question has no answers.
                                    question.setTotalResponses(totalResponses);
                                    poll.getQuestions().add(question);
                                }
                            }
                        }
                        // The poll is added whether or not it had an ID or questions.
                        getPolls().add(poll);
                    }
                }
            }




        } catch (Exception e) {
        }
    }
}
