/*
 * Lets the user type a question for one session and submit it. The session id comes in as an int
 * extra, and the Submit menu item calls submitQuestion. That method rejects empty text with a
 * Snackbar, or else shows a progress dialog, sends the text through the API, and reports the
 * outcome once the callback arrives.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitUtils;

public class EventSessionQuestionActivity extends AppCompatActivity implements IActivity {

    Activity act;

    EditText txtQuestion;
    final String SESSION_ID = "SESSION_ID";
    int sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_session_question);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        act = this;

        // Falls back to 0 when the extra is missing.
        sessionId = getIntent().getIntExtra(SESSION_ID, 0);

        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Submit Session Question View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.submit_question, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two items handled here; any other item is left to the superclass.
        boolean result = true;
        int id = item.getItemId();


        switch (id) {
            case R.id.submit:
                submitQuestion();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Override
    public void getElementsReferences() {
        txtQuestion = (EditText) findViewById(R.id.txtQuestion);
    }

    @Override
    public void setElementsDisplays() {

    }

    @Override
    public void setElementsListeners() {

    }

    /**
     * Hides the keyboard first so that the Snackbar is not covered. Only an exactly empty string
     * is rejected, so text made only of spaces is still sent.
     */
    private void submitQuestion() {

        ScheduitUtils.getInstance().hideKeyboard(act, txtQuestion);

        if (txtQuestion.getText().toString().equals("")) {
            ScheduitUtils.getInstance().hideKeyboard(act, txtQuestion);
            Snackbar.make(txtQuestion, "Question cannot be empty", Snackbar.LENGTH_LONG).show();
        } else {
            final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Submitting...");

            ScheduitAPI.getInstance(act).submitSessionQuestion(sessionId, txtQuestion.getText().toString(), new IAPICallBackToActivity() {
                @Override
                public void APICallback(boolean result, int responseCode, String jsonData) {
                    // The dialog is dismissed before either message is shown, and the text box
                    // keeps its content after a successful submission.
                    ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    if (result) {
                        Snackbar.make(txtQuestion, "Question submitted successfully", Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(txtQuestion, "Could not submit question. Please try again.", Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        }

    }
}
