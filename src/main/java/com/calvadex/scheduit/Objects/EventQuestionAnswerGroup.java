/*
 * Groups one poll question with the answer buttons and the hide-results label that display it, so
 * the screen showing a question can reach all of its views together. The button list is created on
 * first access, so callers can add buttons without checking for null.
 */
package com.calvadex.scheduit.Objects;

import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EventQuestionAnswerGroup {
    private EventQuestion question;
    private List<Button> btnAnswers;
    private TextView txtHideResults;

    public EventQuestion getQuestion() {
        return question;
    }

    public void setQuestion(EventQuestion question) {
        this.question = question;
    }

    public List<Button> getBtnAnswers() {
        if (btnAnswers == null){
            btnAnswers = new ArrayList<>();
        }
        return btnAnswers;
    }

    public void setBtnAnswers(List<Button> btnAnswers) {
        this.btnAnswers = btnAnswers;
    }

    public TextView getTxtHideResults() {
        return txtHideResults;
    }

    public void setTxtHideResults(TextView txtHideResults) {
        this.txtHideResults = txtHideResults;
    }
}
