/*
 * Holds one answer of a poll question: its id, its text and its response count, each set through a
 * setter with no checks.
 */
package com.calvadex.scheduit.Objects;

public class EventQuestionAnswer
{
    private int id;
    private int responses;
    private String answerText;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getResponses() {
        return responses;
    }

    public void setResponses(int responses) {
        this.responses = responses;
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }
}
