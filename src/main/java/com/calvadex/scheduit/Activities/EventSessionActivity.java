/*
 * Shows one event session, passed in as JSON extras, together with a live poll for that session.
 * onCreate decodes the session and event, binds the views, fills the text fields while hiding
 * empty sections, wires the question button, and then asks the API for the event's data to find
 * this session's first poll. Poll questions are built at runtime inside llPollHolder: unanswered
 * questions get answer buttons, which are kept in questionAnswerList, and answered ones get
 * percentage bars. Clicking an answer sends the vote, slides that question's buttons out and,
 * unless results are hidden, puts locally computed result bars in their place. Bar lengths depend
 * on the screen width read in getElementsReferences, so that width must be set before any bar is
 * drawn.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Enums.DateClassification;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.EventPoll;
import com.calvadex.scheduit.Objects.EventQuestion;
import com.calvadex.scheduit.Objects.EventQuestionAnswer;
import com.calvadex.scheduit.Objects.EventQuestionAnswerGroup;
import com.calvadex.scheduit.Objects.EventQuestionArgument;
import com.calvadex.scheduit.Objects.EventSession;
import com.calvadex.scheduit.Objects.EventSessionItem;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EventSessionActivity extends AppCompatActivity implements IActivity {

    /**
     * SESSION and EVENT are the keys of the intent extras that carry JSON text, and SESSION_ID is
     * the key that EventSessionQuestionActivity reads back; both files declare the same text for
     * it.
     */
    final String SESSION = "SESSION";
    final String EVENT = "EVENT";
    final String SESSION_ID = "SESSION_ID";

    EventSessionItem session;
    Event event;
    Activity act;

    TextView txtSessionName;
    TextView txtTime;
    TextView txtDate;
    TextView txtSpeaker;
    TextView txtDescription;

    LinearLayout llSpeakerHolder;
    LinearLayout llPollHolder;
    LinearLayout llDescriptionHolder;
    LinearLayout llQuestionHolder;

    Button btnSubmitQuestion;
    /**
     * Set by the getLatestPoll callback to the first poll of the matching session, and null until
     * then; showQuestions does nothing while it is null.
     */
    EventPoll currentSessionPoll;

    /**
     * Holds one group for each question that had no vote when it was drawn; showResultsAfterClick
     * walks this list to find the buttons of the clicked question.
     */
    List<EventQuestionAnswerGroup> questionAnswerList;

    /**
     * Screen width in pixels, set in getElementsReferences; a finished result bar is about width
     * times the answer's share.
     */
    int width = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_session);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        act = this;
        Gson gson = new Gson();

        // If either extra is absent, getStringExtra returns null and the toString call throws, so
        // whatever starts this screen must pass both SESSION and EVENT.
        session = gson.fromJson(getIntent().getStringExtra(SESSION).toString(), EventSessionItem.class);
        event = gson.fromJson(getIntent().getStringExtra(EVENT).toString(), Event.class);

        // The order matters: views must be bound before setElementsDisplays and
        // setElementsListeners use them.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();

        // Runs last because its callback fills llPollHolder and depends on the bound views, the
        // width and questionAnswerList.
        getLatestPoll();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Event Session View");
    }

    @Override
    public void getElementsReferences() {

        txtSessionName = (TextView) findViewById(R.id.txtSessionName);
        txtDate = (TextView) findViewById(R.id.txtDate);
        txtTime = (TextView) findViewById(R.id.txtTime);
        txtSpeaker = (TextView) findViewById(R.id.txtSpeaker);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        llSpeakerHolder = (LinearLayout) findViewById(R.id.llSpeakerHolder);
        llPollHolder = (LinearLayout) findViewById(R.id.llPollHolder);
        llDescriptionHolder = (LinearLayout) findViewById(R.id.llDescriptionHolder);
        llQuestionHolder = (LinearLayout) findViewById(R.id.llQuestionHolder);
        btnSubmitQuestion = (Button) findViewById(R.id.btnSubmitQuestion);

        // The list is created here, before any poll callback can add groups to it.
        questionAnswerList = new ArrayList<>();
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
    }

    @Override
    public void setElementsDisplays() {


        // Html.fromHtml followed by toString drops the markup, so the title shows plain text with
        // entities decoded.
        txtSessionName.setText(Html.fromHtml(session.getSessionDetails().getTopic()).toString());
        txtDate.setText(session.getSessionDetails().getStartDescription());

        txtTime.setText(session.getSessionDetails().getStartTime());

        // The end time is added only when it is not empty; for example, a start of 10:00 and an
        // end of 11:00 give "10:00 - 11:00", while an empty end leaves just "10:00".
        if (!session.getSessionDetails().getEndTime().equals("")) {
            txtTime.setText(txtTime.getText() + " - " + session.getSessionDetails().getEndTime());
        }

        if (session.getSessionDetails().getSpeaker().equals("")) {
            llSpeakerHolder.setVisibility(View.GONE);
        } else {
            txtSpeaker.setText(session.getSessionDetails().getSpeaker());
        }

        if (session.getSessionDetails().getDescription().equals("")) {
            llDescriptionHolder.setVisibility(View.GONE);
        } else {
            // fromHtml treats raw line breaks as spaces, so CRLF pairs are turned into <br/> first
            // to keep the paragraph breaks.
            txtDescription.setText(Html.fromHtml(session.getSessionDetails().getDescription().replace("\r\n", "<br/>")));
        }

        // The Q&A section stays visible only for an event that is not in the past and that the
        // user is subscribed to.
        if (event.dateClassification() == DateClassification.Past || !event.getSubscribed()) {
            //Hide the QnA option
            llQuestionHolder.setVisibility(View.GONE);
        } else {
            llQuestionHolder.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void setElementsListeners() {
        btnSubmitQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(act, EventSessionQuestionActivity.class);
                // EventSessionQuestionActivity reads this id back under the same key with
                // getIntExtra.
                i.putExtra(SESSION_ID, session.getSessionDetails().getId());
                startActivity(i);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu is inflated here; the only action-bar item handled is the home arrow enabled in
        // onCreate.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;

    }

    /**
     * Does nothing when event is null. Otherwise it fetches the full event by its code, parses the
     * "event" object, and scans the flat sessions for one with this session's id that has at least
     * one poll; the poll at index 0 of that session becomes currentSessionPoll. The view changes
     * are posted with runOnUiThread so that the callback never touches views from its own thread.
     */
    private void getLatestPoll() {
        if (event != null) {
            ScheduitAPI.getInstance(act).getSpecialEventInfo(event.getEventCode(), new IAPICallBackToActivity() {
                @Override
                public void APICallback(boolean result, int responseCode, String jsonData) {

                    if (result) {
                        boolean hasValidPoll = false;
                        // Try to deserialize the result to JSON Object
                        try {
                            // Any parse error lands in the empty catch below, so on bad data the
                            // poll section is neither shown nor hidden.
                            JSONObject rawEvent = (new JSONObject(jsonData)).getJSONObject("event");
                            // This local event shadows the field; the field keeps the data that
                            // came from the intent.
                            Event event = new Event(rawEvent.toString());
                            for (EventSession sess: event.getFlatSessions()
                                    ) {
                                if (sess.getId() == session.getSessionDetails().getId() && sess.getPolls().size() > 0) {
                                    currentSessionPoll = sess.getPolls().get(0);
                                    hasValidPoll = true;
                                }
                            }

                            // hasValidPoll is reassigned inside the loop, so a final copy is
                            // needed before the Runnable can capture it.
                            final boolean finalHasValidPoll = hasValidPoll;
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //Check if valid poll and show questions
                                    if (finalHasValidPoll) {
                                        llPollHolder.setVisibility(View.VISIBLE);
                                        showQuestions();
                                    }else {
                                        llPollHolder.setVisibility(View.GONE);
                                    }
                                }
                            });


                        } catch (Exception ex) {
                            //TODO: Log that the poll could not be deserialized properly..
                        }

                    }
                }
            });
        }
    }



    /**
     * For each question, adds the question text and a hidden "Thank you" label, and groups them. A
     * question with no vote gets one tappable button per answer; one already voted gets either the
     * thank-you label (when results are hidden) or a bar per answer showing its share. All margins
     * and heights here are raw pixels, not dp.
     */
    private void showQuestions() {

        if (currentSessionPoll != null) {

            LinearLayout.LayoutParams questionParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            questionParams.setMargins(25, 20, 25, 25);

            for (EventQuestion question : currentSessionPoll.getQuestions()
                    ) {
                TextView txtQuestion = new TextView(act);
                txtQuestion.setLayoutParams(questionParams);
                txtQuestion.setText(question.getQuestionText());
                txtQuestion.setTextSize(20);
                txtQuestion.setTextColor(ContextCompat.getColor(act, R.color.colorPrimaryText));
                llPollHolder.addView(txtQuestion);

                // Helper text for when the user has voted
                LinearLayout.LayoutParams hideResultsParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                hideResultsParams.setMargins(25, 0, 25, 0);
                TextView txtHideResults = new TextView(act);
                txtHideResults.setText("Thank you for voting.");
                // INVISIBLE keeps the label's space reserved, so showing it later does not move
                // the views below it.
                txtHideResults.setVisibility(View.INVISIBLE);
                txtHideResults.setTextSize(16);
                txtHideResults.setTextColor(ContextCompat.getColor(act, R.color.colorNormalText));
                llPollHolder.addView(txtHideResults, hideResultsParams);


                //Group the Question, Answers and HideResults text together

                EventQuestionAnswerGroup questionAnswerGroup = new EventQuestionAnswerGroup();
                questionAnswerGroup.setQuestion(question);
                questionAnswerGroup.setTxtHideResults(txtHideResults);

                // A user answer id of 0 means no vote is recorded for this question.
                if (question.getUserAnswerId() == 0) {
                    //User has not voted


                    //Show unanswered question page
                    LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            126
                    );
                    // Each answer button is 126 pixels tall, a height the result bars built in
                    // showResultsAfterClick reuse.
                    answerParams.setMargins(25, 0, 25, 25);
                    // Buttons are gathered in the group, and the group is stored in
                    // questionAnswerList only in this branch, so questions that were already
                    // answered are never reached by a click.
                    for (EventQuestionAnswer answer : question.getAnswers()
                            ) {

                        Button btnAnswer = new Button(act);
                        btnAnswer.setText(answer.getAnswerText());
                        btnAnswer.setTextColor(ContextCompat.getColor(act, R.color.colorPrimary));
                        btnAnswer.setLayoutParams(answerParams);

                        btnAnswer.setBackground(ContextCompat.getDrawable(act, R.drawable.gray_button_state_no_border));

                        // Put the Question's ID and the Answer ID on the button
                        btnAnswer.setTag(R.id.QUESTION_ANSWER_VALUES_TAG, new EventQuestionArgument(question.getId(), answer.getId(), answer.getResponses(), answer.getAnswerText()));

                        // The tag set above carries the question id, answer id, response count as
                        // of drawing, and answer text; showResultsAfterClick reads it back from
                        // both the sender and each sibling button.
                        btnAnswer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Once the users has clicked, the Animation must start
                                showResultsAfterClick((Button) view);
                            }
                        });
                        llPollHolder.addView(btnAnswer);

                        //Also add it to the group all good
                        questionAnswerGroup.getBtnAnswers().add(btnAnswer);
                    }
                    //Save the Questions and Answers (btn views)
                    questionAnswerList.add(questionAnswerGroup);


                } else {
                    //Voted already wohoo


                    // Check if we hide results
                    if (currentSessionPoll.isHideResults()) {
                        //Do not show the results bar
                        txtHideResults.setVisibility(View.VISIBLE);

                    } else {

                        // Show the results bar
                        LinearLayout.LayoutParams resultHolderParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        resultHolderParams.setMargins(25, 0, 25, 25);

                        for (EventQuestionAnswer answer : question.getAnswers()
                                ) {

                            // Share of the votes; for example, 3 responses out of 12 gives 0.25.
                            float resultValue = answer.getResponses() / (float) question.getTotalResponses();

                            // The bar starts 1 pixel wide and scaleView stretches it by width
                            // times the share, so with width 1080 and a share of 0.25 it ends
                            // about 270 pixels wide; an answer with no votes gets width 0 so that
                            // no sliver shows.
                            int barWidth = 1;
                            if (resultValue == 0) {barWidth = 0;}

                            RelativeLayout.LayoutParams resultParams = new RelativeLayout.LayoutParams(
                                    barWidth,
                                    120
                            );

                            RelativeLayout resultHolder = new RelativeLayout(act);
                            resultHolder.setLayoutParams(resultHolderParams);

                            LinearLayout resultView = new LinearLayout(act);
                            resultView.setBackgroundColor(Color.parseColor("#C2C3CC"));

                            RelativeLayout.LayoutParams resultTextParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT
                            );

                            resultTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            resultTextParams.setMargins(20, 0, 0, 0);

                            TextView txtResult = new TextView(act);
                            // A generated id lets the tick be placed RIGHT_OF this label.
                            txtResult.setId(View.generateViewId());
                            // Math.round of a float returns an int, which matches %d; a share of
                            // 0.666 shows as "67% - " followed by the answer text.
                            txtResult.setText(String.format("%d", Math.round(resultValue * 100)) + "% - " + answer.getAnswerText());
                            txtResult.setTextSize(16);
                            txtResult.setTextColor(ContextCompat.getColor(act, R.color.colorPrimary));

                            resultHolder.addView(resultView, resultParams);

                            /**
                             * Simplify this crap
                             ************************************************************************
                             */
                            resultHolder.addView(txtResult, resultTextParams);

                            //Check if we need to show a green tick
                            if (question.getUserAnswerId() == answer.getId()) {

                                RelativeLayout.LayoutParams tickParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT
                                );

                                // The tick sits just right of the label and is vertically centred,
                                // and it appears only on the answer the user picked.
                                tickParams.addRule(RelativeLayout.RIGHT_OF, txtResult.getId());
                                tickParams.addRule(RelativeLayout.CENTER_VERTICAL);

                                ImageView imgTick = new ImageView(act);
                                imgTick.setImageResource(R.drawable.ic_tick);

                                resultHolder.addView(imgTick,tickParams);
                                animateView(imgTick, 0);
                            }

                            //put the poll on the screen!!!!
                            llPollHolder.addView(resultHolder);


                            //Animate the resultsView and the textView
                            scaleView(resultView, width*resultValue);
                            // The label fades in over the same 900 ms that the bar takes to grow.
                            animateView(txtResult, 0);

                        }
                    }
                }
            }
        }

    }

    /**
     * Scales along x from 1 to the given factor, with the pivot at absolute x 0 so the bar grows
     * rightward from its left edge; the y factor stays at hValue from start to end. setFillAfter
     * keeps the final scale, without which the bar would snap back to 1 pixel. The animation
     * changes only drawing, not the layout size.
     */
    private void scaleView(View v, float width) {
        final float hValue = 120f;
        ScaleAnimation anim = new ScaleAnimation(1f, width, hValue, hValue, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        anim.setFillAfter(true);
        anim.setDuration(900);
        v.startAnimation(anim);
    }

    /**
     * Fades the view from transparent to opaque over 900 ms after the given offset, then sets it
     * VISIBLE when done so that a view drawn hidden stays shown; every caller here passes an
     * offset of 0.
     */
    private void animateView(final View v, int offset) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(900);
        anim.setStartOffset(offset);
        anim.setAnimationListener(new Animation.AnimationListener() {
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
        v.startAnimation(anim);
    }

    /**
     * Reads the question and answer from the clicked button's tag and sends the vote. It then
     * updates only the group of that question without waiting for the reply. It shows the
     * thank-you label if results are hidden, counts the new vote in the question's total, and
     * slides each answer button out. When results are not hidden, each button is replaced by a bar
     * whose share includes this vote.
     */
    private void showResultsAfterClick(Button sender)  {

        EventQuestionArgument senderArguments = (EventQuestionArgument) sender.getTag(R.id.QUESTION_ANSWER_VALUES_TAG);


        //Call the API to issue a vote

        ScheduitAPI.getInstance(act).voteinPoll(
                currentSessionPoll.getId(),
                senderArguments.getQuestionId(),
                senderArguments.getAnswerId(),
                new IAPICallBackToActivity() {
                    @Override
                    public void APICallback(boolean result, int responseCode, String jsonData) {

                        if (!result) {
                            // A failed vote is only logged; the local results below are shown
                            // anyway.
                            ScheduitAPI.getInstance(act).logEvent("Vote in Poll", 3, responseCode + " - " + jsonData);
                        }

                    }
                });


        for (final EventQuestionAnswerGroup group: questionAnswerList
                ) {


            if (currentSessionPoll.isHideResults()
                    && group.getQuestion().getId() == senderArguments.getQuestionId()
            ) {
                group.getTxtHideResults().setVisibility(View.VISIBLE);
            }

             // The total is raised once per click before any share is computed; for example, a
             // total of 9 becomes 10, and the chosen answer with 4 responses shows 5/10, which is
             // 50%.
             if (group.getQuestion().getId() == senderArguments.getQuestionId()) {

                //Increment the total responses (for percentages)
                 group.getQuestion().setTotalResponses(group.getQuestion().getTotalResponses()+1);

                for (final Button btnAnswer: group.getBtnAnswers()
                     ) {

                        final EventQuestionArgument arguments = (EventQuestionArgument)btnAnswer.getTag(R.id.QUESTION_ANSWER_VALUES_TAG);
                        // This is the count stored in the tag when the button was drawn; only the
                        // chosen answer gets the extra vote.
                        int responsesCount = arguments.getResponseCount();
                        if (arguments.getAnswerId() == senderArguments.getAnswerId()) {
                            //User voted for this one
                            responsesCount = responsesCount+1;
                        }

                        // Declared final so that the animation listener can capture it.
                        final float precisionValue = responsesCount/(float)group.getQuestion().getTotalResponses();



                     //Animate the button to the right and then the new question "results" control will show up.

                     Animation anim = AnimationUtils.loadAnimation(act, R.anim.slide_from_right);
                     anim.setAnimationListener(new Animation.AnimationListener() {
                         @Override
                         public void onAnimationStart(Animation animation) {


                         }

                         @Override
                         public void onAnimationEnd(Animation animation) {
                             //Stop the animation and hide the current view
                             btnAnswer.setVisibility(View.GONE);
                             // Disabled again after the slide, along with being hidden, so a GONE
                             // button can never send a second vote.
                             btnAnswer.setEnabled(false);

                             //Now we want to show the question results.

                             if (!currentSessionPoll.isHideResults()) {

                                 // The index is read after the button is GONE but still in the
                                 // parent, so inserting there puts the bar exactly where the
                                 // button was and keeps the answers in their order.
                                 ViewGroup parent = (ViewGroup) btnAnswer.getParent();
                                 int index = parent.indexOfChild(btnAnswer);
                                 // Show the results bar
                                 int barWidth = 1;
                                 if (precisionValue == 0) {barWidth = 0;}

                                 LinearLayout.LayoutParams resultHolderParams = new LinearLayout.LayoutParams(
                                         LinearLayout.LayoutParams.MATCH_PARENT,
                                         LinearLayout.LayoutParams.WRAP_CONTENT
                                 );

                                 // Same 1-pixel-wide scalable bar as in showQuestions, but 126
                                 // pixels tall to match the answer buttons it replaces.
                                 RelativeLayout.LayoutParams resultParams = new RelativeLayout.LayoutParams(
                                         barWidth,
                                         126
                                 );
                                 resultHolderParams.setMargins(25, 0, 25, 25);
                                 RelativeLayout resultHolder = new RelativeLayout(act);
                                 resultHolder.setLayoutParams(resultHolderParams);

                                 LinearLayout resultView = new LinearLayout(act);
                                 resultView.setBackgroundColor(Color.parseColor("#C2C3CC"));


                                 RelativeLayout.LayoutParams resultTextParams = new RelativeLayout.LayoutParams(
                                         RelativeLayout.LayoutParams.WRAP_CONTENT,
                                         RelativeLayout.LayoutParams.MATCH_PARENT
                                 );

                                 resultTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                 resultTextParams.setMargins(20, 0, 0, 0);
                                 TextView txtResult = new TextView(act);
                                 txtResult.setId(View.generateViewId());
                                 txtResult.setText(String.format("%d", Math.round(precisionValue * 100)) + "% - " + btnAnswer.getText());
                                 txtResult.setTextSize(16);
                                 txtResult.setTextColor(ContextCompat.getColor(act, R.color.colorPrimary));
                                 resultHolder.addView(resultView, resultParams);

                                 resultHolder.addView(txtResult, resultTextParams);

                                 // Only the answer the user just picked gets the tick.
                                 if (senderArguments.getAnswerId() == arguments.getAnswerId()) {
                                     RelativeLayout.LayoutParams tickParams = new RelativeLayout.LayoutParams(
                                             RelativeLayout.LayoutParams.WRAP_CONTENT,
                                             RelativeLayout.LayoutParams.WRAP_CONTENT
                                     );

                                     tickParams.addRule(RelativeLayout.RIGHT_OF, txtResult.getId());
                                     tickParams.addRule(RelativeLayout.CENTER_VERTICAL);

                                     ImageView imgTick = new ImageView(act);
                                     imgTick.setImageResource(R.drawable.ic_tick);

                                     resultHolder.addView(imgTick, tickParams);
                                     animateView(imgTick, 0);
                                 }

                                 //put the poll on the screen!!!!
                                 llPollHolder.addView(resultHolder, index);

                                 // Uses the same scaling as the already-voted path, so a bar's
                                 // length again comes out near width times precisionValue.
                                 scaleView(resultView, width * precisionValue);
                                 animateView(txtResult, 0);
                             }
                         }

                         @Override
                         public void onAnimationRepeat(Animation animation) {

                         }
                     });
                     // Disabled at once, so no second answer is sent while the buttons slide out.
                     btnAnswer.setEnabled(false);
                     // The slide-out animation is started last; its end listener performs the swap
                     // to the result bar.
                     btnAnswer.startAnimation(anim);

                    }

            }
        }

    }



}
