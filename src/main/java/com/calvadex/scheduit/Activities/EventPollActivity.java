/*
 * Shows the selected event's first poll as on-screen questions built in code, lets the user vote
 * once on each unanswered question, and animates percentage bars for the results. onCreate gathers
 * the views and the screen width, then asks the API for fresh poll data. The callback stores the
 * parsed poll on the shared selected event and builds the question views on the UI thread.
 * Unanswered questions get one button per answer, grouped in questionAnswerList, while answered
 * ones get result bars or a thank-you line. Tapping an answer sends the vote and, without waiting
 * for the reply, swaps that question's buttons for bars computed from locally known counts.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.EventPoll;
import com.calvadex.scheduit.Objects.EventQuestion;
import com.calvadex.scheduit.Objects.EventQuestionAnswer;
import com.calvadex.scheduit.Objects.EventQuestionAnswerGroup;
import com.calvadex.scheduit.Objects.EventQuestionArgument;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;

import java.util.ArrayList;
import java.util.List;

public class EventPollActivity extends AppCompatActivity implements IActivity {

    /**
     * Holds this activity, used as the Context for views and resources and for posting the API
     * callback back onto the UI thread.
     */
    Activity act;

    /**
     * Vertical container that every question, answer button and result row is appended to, or
     * inserted into by index after a vote.
     */
    LinearLayout holder;
    ScrollView scrollView;

    /**
     * One group per question that was still unanswered when the views were built; answered
     * questions never enter it, so every group here has its question set.
     */
    List<EventQuestionAnswerGroup> questionAnswerList;

    Event event;

    /**
     * Screen width in pixels, used as the length of a 100% result bar.
     */
    int width = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_poll);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        act = this;

        // The views, list and width must be set before the poll request, because showQuestions
        // reads all of them when the callback fires.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();

        getLatestPollData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Event Poll View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void getElementsReferences() {
        holder = (LinearLayout)findViewById(R.id.holder);
        scrollView = (ScrollView)findViewById(R.id.scrollView);

        questionAnswerList = new ArrayList<>();

        // Read once here, so a later change in screen width does not resize the bars.
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
    }

    @Override
    public void setElementsDisplays() {

    }

    @Override
    public void setElementsListeners() {

    }
    /**
     * Replaces the selected event's polls with the single poll parsed from the response; when the
     * request fails, the stored polls are shown. The rest of the class reads only polls.get(0).
     */
    private void getLatestPollData() {
        ScheduitAPI.getInstance(act).getSpecialEventInfo(ScheduitData.getInstance(act).getSelectedEvent().getEventCode(), new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int responseCode, final String jsonResponse) {
                // Whether or not the request succeeded, event ends up as the stored selected
                // event, so showQuestions always has poll data to read.
                Event tempEvent = ScheduitData.getInstance(act).getSelectedEvent();
                if (success) {
                    tempEvent.getPolls().clear();
                    tempEvent.getPolls().add(new EventPoll(jsonResponse));
                    ScheduitData.getInstance(act).setSelectedEvent(tempEvent);
                }

                event = tempEvent;

                // The API callback may arrive off the main thread, so view building is posted to
                // the UI thread.
                if (act != null) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showQuestions();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the whole list in one pass: for each question of the first poll, a title, a hidden
     * thank-you line, and then either answer buttons or result rows.
     */
    private void showQuestions() {
        if (event.getPolls().get(0) != null) {
            LinearLayout.LayoutParams questionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            questionParams.setMargins(25, 40, 25, 25);
            for (final EventQuestion question : event.getPolls().get(0).getQuestions()) {
                TextView txtQuestion = new TextView(act);
                txtQuestion.setLayoutParams(questionParams);
                txtQuestion.setText(question.getQuestionText());
                txtQuestion.setTextSize(20);
                txtQuestion.setTextColor(ContextCompat.getColor(act, R.color.colorPrimaryText));

                holder.addView(txtQuestion);

                EventQuestionAnswerGroup questionAnswerGroup = new EventQuestionAnswerGroup();

                LinearLayout.LayoutParams hideResultsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hideResultsParams.setMargins(25, 0, 25, 0);
                TextView txtHideResults = new TextView(act);
                txtHideResults.setText("Thank you for voting.");
                // INVISIBLE rather than GONE, so the line keeps its space and can later be
                // revealed for hidden-result polls without shifting the views below it.
                txtHideResults.setVisibility(View.INVISIBLE);
                txtHideResults.setTextSize(16);
                txtHideResults.setTextColor(ContextCompat.getColor(act, R.color.colorNormalText));
                holder.addView(txtHideResults, hideResultsParams);
                questionAnswerGroup.setTxtHideResults(txtHideResults);

                // A user answer id of 0 means the user has not voted on this question, so answer
                // buttons are shown; any other id shows results.
                if (question.getUserAnswerId() == 0) {
                    // Buttons are 126 pixels tall, the same height as the result bars that replace
                    // them after a vote.
                    LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 126);
                    answerParams.setMargins(25, 0, 25, 25);
                    questionAnswerGroup.setQuestion(question);

                    for (final EventQuestionAnswer answer : question.getAnswers()) {
                        final Button btnAnswer = new Button(act);
                        btnAnswer.setText(answer.getAnswerText());
                        btnAnswer.setTextColor(ContextCompat.getColor(act, R.color.colorPrimary));
                        btnAnswer.setLayoutParams(answerParams);
                        btnAnswer.setBackground(ContextCompat.getDrawable(act, R.drawable.white_button_state_no_border));
                        // The tag carries the question id, answer id, response count and text,
                        // which is all showResultsAfterClick needs to send the vote and compute
                        // the new percentages.
                        btnAnswer.setTag(R.id.QUESTION_ANSWER_VALUES_TAG, new EventQuestionArgument(question.getId(), answer.getId(), answer.getResponses(), answer.getAnswerText()));
                        btnAnswer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showResultsAfterClick((Button) v);
                            }
                        });

                        holder.addView(btnAnswer);
                        questionAnswerGroup.getBtnAnswers().add(btnAnswer);
                    }
                    questionAnswerList.add(questionAnswerGroup);
                } else {
                    if (!event.getPolls().get(0).isHideResults()) {
                        LinearLayout.LayoutParams resultHolderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        resultHolderParams.setMargins(25, 0, 25, 25);
                        for (final EventQuestionAnswer answer : question.getAnswers()) {
                            // Fraction of this question's responses that chose this answer, for
                            // example 3 of 12 gives 0.25.
                            final float precisionValue = ((float)answer.getResponses() / (float)question.getTotalResponses());

                            int resultWidth = 0;

                            // The bar starts 1 pixel wide so the later x-scale by width times the
                            // fraction gives its length in pixels, for example 1080 times 0.25
                            // gives 270. A zero fraction keeps width 0, so no bar appears.
                            if (precisionValue != 0) {
                                resultWidth = 1;
                            }

                            final RelativeLayout.LayoutParams resultParams = new RelativeLayout.LayoutParams(resultWidth, 120);
                            final RelativeLayout resultHolder = new RelativeLayout(act);
                            resultHolder.setLayoutParams(resultHolderParams);

                            final LinearLayout resultView = new LinearLayout(act);
                            resultView.setBackgroundColor(Color.parseColor("#C2C3CC"));

                            RelativeLayout.LayoutParams resultTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            resultTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            resultTextParams.setMargins(20, 0, 0, 0);
                            TextView txtResult = new TextView(act);
                            txtResult.setId(View.generateViewId());
                            // The fraction is rounded to a whole percent before the answer text,
                            // so 0.25 shows as "25% - " followed by the answer.
                            txtResult.setText(String.format("%d", Math.round(precisionValue * 100)) + "% - " + answer.getAnswerText());
                            txtResult.setTextSize(16);
                            txtResult.setTextColor(ContextCompat.getColor(act, R.color.colorPrimary));

                            resultHolder.addView(resultView, resultParams);
                            resultHolder.addView(txtResult, resultTextParams);
                            // A tick is placed to the right of the text only on the row of the
                            // answer this user chose.
                            if (question.getUserAnswerId() == answer.getId()) {
                                RelativeLayout.LayoutParams tickParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                tickParams.addRule(RelativeLayout.RIGHT_OF, txtResult.getId());
                                tickParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                ImageView imgTick = new ImageView(act);
                                imgTick.setImageResource(R.drawable.ic_tick);
                                resultHolder.addView(imgTick, tickParams);
                                animateView(imgTick, 0);
                            }

                            holder.addView(resultHolder);

                            scaleView(resultView, (width * precisionValue));
                            animateView(txtResult, 0);
                        }
                    } else {
                        // The user already voted and the poll hides results, so only the thank-you
                        // line is shown.
                        txtHideResults.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Scales the x axis from 1 to the given factor with the pivot at the left edge, so a 1-pixel
     * bar grows rightward to that many pixels. The y factor is the same at both ends, and
     * fill-after keeps the final size once the 900 ms run ends.
     */
    private void scaleView(View v, float width) {
        ScaleAnimation animation = new ScaleAnimation(1, width, 120, 120, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 0);
        animation.setFillAfter(true);
        animation.setDuration(900);
        v.startAnimation(animation);
    }

    /**
     * Fades a view in over 900 ms after the given delay; at the end the view is set visible so it
     * stays shown.
     */
    private void animateView(final View v, int timeOffset) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(900);
        animation.setStartOffset(timeOffset);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        v.startAnimation(animation);
    }

    /**
     * Sends the vote, then updates only the group whose question matches the tapped button, using
     * counts held in the button tags rather than waiting for the server.
     */
    private void showResultsAfterClick(final Button sender) {
        final EventQuestionArgument senderArguments = (EventQuestionArgument) sender.getTag(R.id.QUESTION_ANSWER_VALUES_TAG);
        // The vote reply is not awaited; a failure is only logged with its response code and body,
        // and the results shown below stay on screen.
        ScheduitAPI.getInstance(act).voteinPoll(event.getPolls().get(0).getId(), senderArguments.getQuestionId(), senderArguments.getAnswerId(), new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int responseCode, String jsonString) {
                if (!success) {
                    ScheduitAPI.getInstance(act).logEvent("Vote in Poll", 3, responseCode + " - " + jsonString);
                }
            }
        });

        for (EventQuestionAnswerGroup group : questionAnswerList) {
            // For polls that hide results, the tapped question's thank-you line is revealed and
            // its buttons still slide away, but no bars are added.
            if (event.getPolls().get(0).isHideResults()) {
                if (group.getQuestion().getId() == senderArguments.getQuestionId()) {
                    group.getTxtHideResults().setVisibility(View.VISIBLE);
                }
            }
            if (group.getQuestion().getId() == senderArguments.getQuestionId()) {
                // The stored question total is raised by one for the new vote, so every answer's
                // fraction below uses the new total.
                group.getQuestion().setTotalResponses(group.getQuestion().getTotalResponses() + 1);
                for (final Button btnAnswer : group.getBtnAnswers()) {
                    EventQuestionArgument arguments = (EventQuestionArgument) btnAnswer.getTag(R.id.QUESTION_ANSWER_VALUES_TAG);

                    // The tagged count is the value from when the buttons were built; only the
                    // chosen answer gets the extra vote. For example, with a new total of 8, the
                    // chosen answer going from 2 to 3 shows 38%, and an answer with 5 shows 63%.
                    int responsesCount = arguments.getResponseCount();
                    if (arguments.getAnswerId() == senderArguments.getAnswerId()) {
                        responsesCount = responsesCount + 1;
                    }
                    final float precisionValue = ((float)responsesCount / (float)group.getQuestion().getTotalResponses());

                    Animation rightSwipe = android.view.animation.AnimationUtils.loadAnimation(act, R.anim.slide_from_right);
                    rightSwipe.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The button is hidden once the slide-out ends; it was disabled when
                            // tapped, so the question cannot be voted on again.
                            btnAnswer.setVisibility(View.GONE);
                            btnAnswer.setEnabled(false);
                            if (!event.getPolls().get(0).isHideResults()) {
                                ViewGroup parent = ((ViewGroup)btnAnswer.getParent());
                                // The button is still a child of the holder after being hidden, so
                                // inserting the result row at its index places the row where the
                                // button was.
                                int index = parent.indexOfChild(btnAnswer);

                                int resultWidth = 0;

                                if (precisionValue != 0) {
                                    resultWidth = 1;
                                }
                                LinearLayout.LayoutParams resultHolderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // Same 0-or-1 starting width rule as in showQuestions, with the
                                // 126-pixel height of the button being replaced.
                                RelativeLayout.LayoutParams resultParams = new RelativeLayout.LayoutParams(resultWidth, 126);

                                resultHolderParams.setMargins(25, 0, 25, 25);
                                RelativeLayout resultHolder = new RelativeLayout(act);
                                resultHolder.setLayoutParams(resultHolderParams);

                                LinearLayout resultView = new LinearLayout(act);
                                resultView.setBackgroundColor(Color.parseColor("#C2C3CC"));

                                RelativeLayout.LayoutParams resultTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                resultTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                resultTextParams.setMargins(20, 0, 0, 0);
                                TextView txtResult = new TextView(act);
                                txtResult.setId(View.generateViewId());
                                // The answer text is taken from the button itself, which was set
                                // from the answer text when the button was built.
                                txtResult.setText(String.format("%d", Math.round(precisionValue * 100)) + "% - " + btnAnswer.getText());
                                txtResult.setTextSize(16);
                                txtResult.setTextColor(ContextCompat.getColor(act, R.color.colorPrimary));

                                resultHolder.addView(resultView, resultParams);
                                resultHolder.addView(txtResult, resultTextParams);
                                // The tick marks the row of the answer that was just tapped.
                                if (senderArguments.getAnswerId() == arguments.getAnswerId()) {
                                    RelativeLayout.LayoutParams tickParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    tickParams.addRule(RelativeLayout.RIGHT_OF, txtResult.getId());
                                    tickParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                    ImageView imgTick = new ImageView(act);
                                    imgTick.setImageResource(R.drawable.ic_tick);
                                    resultHolder.addView(imgTick, tickParams);
                                    animateView(imgTick, 0);
                                }

                                holder.addView(resultHolder, index);

                                scaleView(resultView, (width * precisionValue));
                                animateView(txtResult, 0);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // Disabled at once, so no second answer is sent while the buttons slide out.
                    btnAnswer.setEnabled(false);
                    // Each button of the question slides out separately, and its result row is
                    // built in its own end-of-animation callback.
                    btnAnswer.startAnimation(rightSwipe);
                }
            }
        }
    }
}
