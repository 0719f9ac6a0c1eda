/*
 * Shows and edits the current user's open-networker flag. The user is read once from ScheduitData
 * in onCreate, and the switch is set from it before any listener is attached, so that initial
 * setChecked sends nothing. After that, a tap on the switch or on its holder row runs
 * openNetworkerClick. That method copies the switch state into the user, stores the user locally,
 * and then asks the server to update it.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;

public class NetworkingSettingsActivity extends AppCompatActivity implements IActivity
{
    Activity act;
    LinearLayout llOpenNetworkerHolder;
    Switch swcOpenNetworker;
    /**
     * Local working copy of the stored current user; every change is written back through
     * ScheduitData.
     */
    User user;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_networking_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        act = this;
        user = ScheduitData.getInstance(act).getCurrentUser();
        getElementsReferences();
        // Displays must be set before listeners are attached; otherwise the initial setChecked
        // would fire onCheckedChanged and send an update.
        setElementsDisplays();
        setElementsListeners();
    }

    @Override protected void onResume()
    {
        super.onResume();
        Localytics.tagScreen("Networking Settings View");
    }

    @Override public void getElementsReferences()
    {
        llOpenNetworkerHolder = (LinearLayout) findViewById(R.id.llOpenNetworkerHolder);
        swcOpenNetworker = (Switch) findViewById(R.id.swcOpenNetworker);
    }

    @Override public void setElementsDisplays()
    {
        swcOpenNetworker.setChecked(user.isOpenNetworker());
    }

    @Override public void setElementsListeners()
    {
        llOpenNetworkerHolder.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // The row flips the switch itself, so a tap anywhere on the row acts like a tap on
                // the switch.
                swcOpenNetworker.setChecked(!swcOpenNetworker.isChecked());
                openNetworkerClick();
            }
        });

        swcOpenNetworker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                openNetworkerClick();
            }
        });
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case (android.R.id.home):
            {
                finish();
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private void openNetworkerClick()
    {
        // The switch is the source of truth: its current checked state is stored, not a toggled
        // copy of the user's old flag.
        user.setOpenNetworker(swcOpenNetworker.isChecked());
        ScheduitData.getInstance(act).setCurrentUser(user);
        // The local save above is not undone when this call fails; the failure is only logged with
        // the status code and response body.
        ScheduitAPI.getInstance(act).updateUser(new IAPICallBackToActivity()
        {
            @Override public void APICallback(boolean wasSuccessful, int statusCode, String responseString)
            {
                if (!wasSuccessful)
                {
                    ScheduitAPI.getInstance(act)
                            .logEvent("Update User - Open Networker", 5, statusCode + " - " + responseString);
                }
            }
        });
    }
}
