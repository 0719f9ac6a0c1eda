/*
 * Shows a list of settings entries and opens the matching settings screen when one is tapped.
 * getElementsReferences builds the entries, and setElementsDisplays binds them to the list through
 * AdapterSettings and attaches the click handler. That handler maps the tapped position to an
 * activity class and starts it. setElementsListeners is empty, and Up in the action bar closes the
 * screen.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Adapters.AdapterSettings;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.Setting;
import com.calvadex.scheduit.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity implements IActivity
{
    Activity act;
    ListView lvSettings;
    List<Setting> settings;
    AdapterSettings adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        act = this;

        // Must run before setElementsDisplays, since the adapter is built from the settings list
        // filled here.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Localytics.tagScreen("Settings View");
    }

    @Override
    public void getElementsReferences()
    {
        lvSettings = (ListView) findViewById(R.id.lvSettings);
        settings = new ArrayList<>();
        // The order of these entries must match the position cases in the click listener: 0 is
        // Change Password, 1 is Notifications, 2 is Networking.
        settings.add(new Setting(R.drawable.ic_setting_key, "Change Password"));
        settings.add(new Setting(R.drawable.ic_setting_notification, "Notifications"));
        settings.add(new Setting(R.drawable.ic_setting_networking, "Networking"));
    }

    @Override
    public void setElementsDisplays()
    {
        // AdapterSettings receives the settings list, with simple_list_item_1 as its row layout
        // id.
        adapter = new AdapterSettings(this, android.R.layout.simple_list_item_1, settings);
        lvSettings.setAdapter(adapter);
        lvSettings.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The Intent has no target until a case below sets its class.
                Intent i = new Intent();
                // Dispatch goes by list position, not by the Setting object, so adding or
                // reordering entries means editing these cases as well.
                switch (position)
                {
                    case 0:
                        i.setClass(act, ChangePasswordActivity.class);
                        break;
                    case 1:
                        i.setClass(act, NotificationSettingsActivity.class);
                        break;
                    case 2:
                        i.setClass(act, NetworkingSettingsActivity.class);
                        break;
                }
                startActivity(i);
            }
        });
    }

    @Override
    public void setElementsListeners()
    {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
