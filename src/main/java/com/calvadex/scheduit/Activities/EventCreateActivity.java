/*
 * Shows a fixed note about creating events, with an up button that closes the screen. onCreate
 * inflates the layout, finds the note TextView and fills it from the create_event_note string
 * resource. No listeners are attached, and each resume tags the screen view with Localytics.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;

public class EventCreateActivity extends AppCompatActivity implements IActivity {
    Activity act;
    TextView txtCreateEventNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_create);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        act = this;

        // References must be found first, because setElementsDisplays writes into
        // txtCreateEventNote.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Event Creation View");
    }

    @Override
    public void getElementsReferences() {
        txtCreateEventNote = (TextView) findViewById(R.id.txtCreateEventNote);
    }

    @Override
    public void setElementsDisplays() {
        txtCreateEventNote.setText(R.string.create_event_note);
    }

    @Override
    public void setElementsListeners() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation just finishes this screen and returns to whatever launched it.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
