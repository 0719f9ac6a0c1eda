/*
 * Holds a poll question with its answers, the current user's chosen answer id and the total
 * response count.
 */
package com.calvadex.scheduit.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A poll question. userAnswerId 0 means the current user has not answered it.
 */
public class EventQuestion
{
    private int id;
    private String questionText;
    private int userAnswerId;
    private int totalResponses;
    private List<EventQuestionAnswer> answers;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public int getUserAnswerId() {
        return userAnswerId;
    }

    public void setUserAnswerId(int userAnswerId) {
        this.userAnswerId = userAnswerId;
    }

    /**
     * The total is stored as given and is not summed from the answers' own response counts.
     */
    public int getTotalResponses() {
        return totalResponses;
    }

    public void setTotalResponses(int totalResponses) {
        this.totalResponses = totalResponses;
    }

    /**
     * Created on first use so callers can add answers directly.
     */
    public List<EventQuestionAnswer> getAnswers() {
        // There is no setter for answers, so the list returned here is the only way to fill it,
        // and later calls return that same list.
        if (answers == null){
            answers = new ArrayList<>();
        }
        return answers;
    }
}
