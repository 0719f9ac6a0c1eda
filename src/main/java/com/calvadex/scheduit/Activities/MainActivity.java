package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.LoggedOutActivities.MainLoggedOut;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitData;

/**
 * The app's start and, once signed in, its home: the tabs of the four fragments and the menu that
 * leads to the rest. Nobody signed in goes to MainLoggedOut.
 */
public class MainActivity extends AppCompatActivity implements IActivity {

    private Activity act;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;

        if (!ScheduitData.getInstance(act).isLoggedIn()) {
            startActivity(new Intent(act, MainLoggedOut.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Main View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.logout:
                ScheduitData.getInstance(act).logout();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void getElementsReferences() {
    }

    @Override
    public void setElementsDisplays() {
    }

    @Override
    public void setElementsListeners() {
    }
}
