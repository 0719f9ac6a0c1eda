/*
 * Lets the user pick an expertise level and a position level from two spinners and save them into
 * the shared career info. onCreate fills each spinner from the matching level array in
 * ScheduitData and preselects the stored value. Save writes the label at each selected position
 * back into CareerInfo, stores it, then calls updateUser. The callback dismisses the progress
 * dialog and either closes the screen or shows a Snackbar. Spinner positions map one-to-one onto
 * the arrays, so the same array has to back both the adapter and the lookup on save.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.CareerInfo;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.Arrays;

public class ProfileEditExpertisePositionActivity extends AppCompatActivity {
    /**
     * Kept so the anonymous callbacks below can pass this activity as a Context.
     */
    Activity act;

    Spinner spnPosition;
    Spinner spnExpertise;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_expertise_position);
        act = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        spnExpertise = (Spinner)findViewById(R.id.spnExpertise);
        spnPosition = (Spinner)findViewById(R.id.spnPosition);

        ArrayAdapter<String> positionAdapter = new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, ScheduitData.getInstance(act).POSITION_LEVELS);
        spnPosition.setAdapter(positionAdapter);

        ArrayAdapter<String> expertiseAdapter = new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, ScheduitData.getInstance(act).EXPERTISE_LEVELS);
        spnExpertise.setAdapter(expertiseAdapter);

        // indexOf finds the stored label in the same array that feeds the adapter. For example, a
        // stored expertise equal to EXPERTISE_LEVELS[2] opens the spinner on its third row. A
        // value that is not in the array gives -1.
        spnExpertise.setSelection(Arrays.asList(ScheduitData.getInstance(act).EXPERTISE_LEVELS).indexOf(ScheduitData.getInstance(act).getCareerInfo().getExpertiseLevel()));
        spnPosition.setSelection(Arrays.asList(ScheduitData.getInstance(act).POSITION_LEVELS).indexOf(ScheduitData.getInstance(act).getCareerInfo().getPositionLevel()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Position & Expertise Edit View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.save:
                // The dialog stays up until the update callback dismisses it.
                final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Saving...");
                CareerInfo info = ScheduitData.getInstance(act).getCareerInfo();


                info.setExpertiseLevel(String.valueOf(spnExpertise.getSelectedItemPosition() + 1));
                info.setPositionLevel(String.valueOf(spnPosition.getSelectedItemPosition() + 1));

                // The stored value is the label text at the selected position, for example
                // position 1 stores EXPERTISE_LEVELS[1]. onCreate relies on this when it looks the
                // value back up with indexOf.
                info.setExpertiseLevel(Arrays.asList(ScheduitData.getInstance(act).EXPERTISE_LEVELS).get(spnExpertise.getSelectedItemPosition()));
                info.setPositionLevel(Arrays.asList(ScheduitData.getInstance(act).POSITION_LEVELS).get(spnPosition.getSelectedItemPosition()));

                // The new levels are stored locally before the request and are not restored in the
                // failure branch.
                ScheduitData.getInstance(act).setCareerInfo(info);

                // updateUser is given only a callback, so the new values reach it only through the
                // shared data set above.
                ScheduitAPI.getInstance(act).updateUser(new IAPICallBackToActivity() {
                    @Override
                    public void APICallback(boolean success, int errorCode, String jsonData) {
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);

                        if (success) {
                            finish();
                        }
                        else {
                            // On failure the screen stays open with the chosen values, so the user
                            // can press save again.
                            Snackbar.make(spnExpertise, "Couldn't save profile. Please try again.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
                // falls through
            default:
                // After the request starts, save falls through to here, so its return value is
                // whatever the superclass returns for this item.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
