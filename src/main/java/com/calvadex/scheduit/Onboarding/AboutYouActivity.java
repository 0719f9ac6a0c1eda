/*
 * Collects a headline and a summary, stores them on the current user in ScheduitData, and uploads
 * the profile with ScheduitAPI.updateUser behind a progress dialog. On success it marks the
 * profile complete, sets ScheduitData.finishOnboardingActivity, starts MainActivity and finishes.
 * On failure it logs the error and shows a snackbar so the user can try again.
 * YourIndustryActivity checks that flag in onResume and closes itself.
 */
package com.calvadex.scheduit.Onboarding;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Activities.MainActivity;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

/**
 * The last onboarding step: headline and summary. It sends the whole profile gathered by the
 * earlier steps, closes them and opens MainActivity.
 */
public class AboutYouActivity extends AppCompatActivity implements IActivity {

    private Activity act;
    private EditText txtHeadline;
    private EditText txtSummary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_you);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        act = this;

        // View references are taken first because the later setup steps and the menu handler use
        // them.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Onboarding About You View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the industry step's menu for its next item, which the handler below reacts to.
        getMenuInflater().inflate(R.menu.onboarding_industry, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Home finishes only this screen and returns to the previous onboarding step
                // without saving the typed text.
                finish();
                return true;
            }
            case R.id.next:
            {
                final User currUser = ScheduitData.getInstance(act).getCurrentUser();
                currUser.setHeadline(txtHeadline.getText().toString());
                currUser.setSummary(txtSummary.getText().toString());
                // The headline and summary reach ScheduitData before the upload and stay there
                // even if the upload fails.
                ScheduitData.getInstance(act).setCurrentUser(currUser);

                final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Saving...");
                ScheduitAPI.getInstance(act).updateUser(new IAPICallBackToActivity() {
                    @Override
                    public void APICallback(boolean success, int errorCode, String jsonData) {
                        // The dialog is dismissed first on both outcomes so it never stays over
                        // the result.
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                        if (success) {
                            // profileComplete is set only after the update succeeds, and the user
                            // is then stored again.
                            currUser.setProfileComplete(true);
                            ScheduitData.getInstance(act).setCurrentUser(currUser);
                            // the earlier onboarding steps close themselves on this flag
                            ScheduitData.getInstance(act).finishOnboardingActivity = true;
                            startActivity(new Intent(act, MainActivity.class));
                            // Finishing removes this step from the back stack; the earlier steps
                            // close through the flag.
                            finish();
                        } else {
                            ScheduitAPI.getInstance(act).logEvent("Update User", 4, errorCode + " - " + jsonData);
                            // The snackbar is anchored to txtHeadline, and the screen stays open
                            // with the entered text so Next can be tapped again.
                            Snackbar.make(txtHeadline, "Couldn't save your profile. Please try again.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void getElementsReferences() {
        txtHeadline = (EditText) findViewById(R.id.txtHeadline);
        txtSummary = (EditText) findViewById(R.id.txtSummary);
    }

    @Override
    public void setElementsDisplays() {

    }

    @Override
    public void setElementsListeners() {

    }
}
