/*
 * Decodes the event from the intent, fills the title and two text views from its venue and place,
 * and on a button tap hands the coordinates to an outside map app as a geo URI. The coordinates
 * and name are final locals, so the click listener can still use them after onCreate returns.
 */
package com.calvadex.scheduit.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.R;

/**
 * Where the "EVENT" extra takes place: the venue, the place and its position, with the map itself
 * left to the device's map app.
 */
public class MapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The whole event arrives as one JSON string, so the caller must serialise it with Gson
        // under the EVENT key.
        Event event = new Gson().fromJson(getIntent().getStringExtra("EVENT"), Event.class);
        final LatLng latLng = event.getPlace().getLatLng();
        final String name = event.getPlace().getName();
        setTitle(event.getVenue());
        ((TextView) findViewById(R.id.txtLocation)).setText(Html.fromHtml(name));
        ((TextView) findViewById(R.id.txtPosition)).setText(latLng.latitude + ", " + latLng.longitude);
        ((Button) findViewById(R.id.btnOpenMap)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coordinates go both in the path and in the q query, with the name in
                // parentheses; for example 1.5,2.5 named A&B gives geo:1.5,2.5?q=1.5,2.5(A%26B).
                // Encoding the name keeps characters such as & or spaces from breaking the query.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng.latitude + "," + latLng.longitude
                        + "?q=" + latLng.latitude + "," + latLng.longitude + "(" + Uri.encode(name) + ")")));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tagged on every resume, not only on creation, so coming back to this screen counts as a
        // new view.
        Localytics.tagScreen("Map View");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
