/*
 * Edits the current user's headline in one text field and saves it. onCreate fills the field from
 * the current user. Save rejects empty input with a Snackbar before any dialog or request.
 * Otherwise it sets the headline on the current user, stores the user in ScheduitData and calls
 * updateUser. That call's callback closes the screen on success or shows an error Snackbar on the
 * UI thread.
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
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

public class ProfileEditHeadlineActivity extends AppCompatActivity {
    /**
     * Kept so the anonymous callbacks can pass this activity as a Context.
     */
    Activity act;
    EditText txtHeadline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_headline);
        act = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtHeadline = (EditText)findViewById(R.id.txtHeadline);
        txtHeadline.setText(ScheduitData.getInstance(act).getCurrentUser().getHeadline());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Headline Edit View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as false and stays false when the empty check breaks out, so a rejected save
        // returns false.
        boolean result = false;

        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.save:
                // Only the exact empty string is rejected; a headline made only of spaces passes
                // this check.
                if (txtHeadline.getText().toString().equals("")) {
                    Snackbar.make(txtHeadline, "Headline cannot be empty", Snackbar.LENGTH_LONG).show();
                    break;
                }

                // The dialog is shown only after validation passes, so the rejected path has
                // nothing to dismiss.
                final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Saving...");
                User currUser = ScheduitData.getInstance(act).getCurrentUser();
                currUser.setHeadline(txtHeadline.getText().toString());

                // The user is stored before the request, because updateUser receives no user
                // argument and can only see the change through the shared data.
                ScheduitData.getInstance(act).setCurrentUser(currUser);

                ScheduitAPI.getInstance(act).updateUser(new IAPICallBackToActivity() {
                    @Override
                    public void APICallback(boolean success, int errorCode, String jsonData) {
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);

                        if (success) {
                            finish();
                        }
                        else {
                            // The error Snackbar is posted with runOnUiThread, while the success
                            // branch calls finish directly from the callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(txtHeadline, "Couldn't save profile. Please try again.", Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
                // falls through
            default:
                // A started save falls through to here, so the result comes from the superclass.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
