/*
 * Lets the user edit the profile summary text and save it to the server. onCreate fills the text
 * field from the current user held by ScheduitData. The Save menu item rejects an empty field;
 * otherwise it copies the text into that user, stores the user back in ScheduitData and calls
 * updateUser, closing the screen only when the server reports success.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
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

public class ProfileEditSummaryActivity extends AppCompatActivity
{
    Activity act;
    EditText txtSummary;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_summary);

        act = this;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        txtSummary = (EditText) findViewById(R.id.txtSummary);
        txtSummary.setText(ScheduitData.getInstance(act).getCurrentUser().getSummary());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Localytics.tagScreen("Summary Edit View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.save:
                // Only a completely empty field is rejected; text of only spaces passes and is
                // saved as is. Returning false leaves the screen open.
                if (txtSummary.getText().toString().equals(""))
                {
                    Snackbar.make(txtSummary, "Summary cannot be empty", Snackbar.LENGTH_LONG).show();
                    return false;
                }
                else
                {
                    ScheduitUtils.getInstance().hideKeyboard(act, txtSummary);
                    final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Saving...");
                    // The user in ScheduitData is changed before the server answers, so after a
                    // failed request the new summary stays in local data while the screen stays
                    // open for another try.
                    User currUser = ScheduitData.getInstance(act).getCurrentUser();
                    currUser.setSummary(txtSummary.getText().toString());

                    // Set in ScheduitData
                    ScheduitData.getInstance(act).setCurrentUser(currUser);

                    ScheduitAPI.getInstance(act).updateUser(new IAPICallBackToActivity()
                    {
                        @Override
                        public void APICallback(boolean success, int errorCode, String jsonData)
                        {
                            // Dismisses the progress dialog on either outcome before choosing
                            // between closing the screen and showing a retry message.
                            ScheduitUtils.getInstance().dismissDialog(act, dialog);
                            if (success)
                                finish();
                            else
                                Snackbar.make(txtSummary, "Couldn't save profile. Please try again.",
                                        Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
