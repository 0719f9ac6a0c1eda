/*
 * Immutable-looking but fully settable holder for one answer option of a poll question: the
 * question and answer ids, how many responses the answer received, and its display text. The
 * constructor sets all four values at once; the setters let callers change any of them later, and
 * nothing here validates or links them.
 */
package com.calvadex.scheduit.Objects;

public class EventQuestionArgument {
    private int questionId;
    public int getQuestionId() {
        return questionId;
    }
    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    private int answerId;
    public int getAnswerId() {
        return answerId;
    }
    public void setAnswerId(int answerId) {
        this.answerId = answerId;
    }

    private int responseCount;
    public int getResponseCount() {
        return responseCount;
    }
    public void setResponseCount(int responseCount) {
        this.responseCount = responseCount;
    }

    private String answerText;
    public String getAnswerText() {
        return answerText;
    }
    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    //constructor
    public EventQuestionArgument(int questionId, int answerId, int responseCount, String answerText) {
        this.questionId = questionId;
        this.answerId = answerId;
        this.responseCount = responseCount;
        this.answerText = answerText;
    }
}
