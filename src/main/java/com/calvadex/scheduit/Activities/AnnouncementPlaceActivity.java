package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.Place;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches a place. Called from the profile (CALLER=PROFILE) it returns the place as "PLACE";
 * otherwise it goes on to AnnouncementDetailActivity and passes its RESULT_OK back.
 */
public class AnnouncementPlaceActivity extends AppCompatActivity implements IActivity {

    private Activity act;
    private EditText txtSearch;
    private Button btnSearch;
    private AbsListView mListView;
    private List<Place> places = new ArrayList<>();
    private List<String> placeNames = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private final int ANNOUNCEMENT_DETAIL_ACTIVITY_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_place);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        act = this;

        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Announcement Place View");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ANNOUNCEMENT_DETAIL_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void getElementsReferences() {
        txtSearch = (EditText) findViewById(R.id.txtSearch);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        mListView = (AbsListView) findViewById(android.R.id.list);
    }

    @Override
    public void setElementsDisplays() {
        adapter = new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, placeNames);
        mListView.setAdapter(adapter);
    }

    @Override
    public void setElementsListeners() {
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScheduitUtils.getInstance().hideKeyboard(act, txtSearch);
                searchPlaces(txtSearch.getText().toString());
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String jsonPlace = new Gson().toJson(places.get(position));
                if ("PROFILE".equals(getIntent().getStringExtra("CALLER"))) {
                    Intent data = new Intent();
                    data.putExtra("PLACE", jsonPlace);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Intent i = new Intent(act, AnnouncementDetailActivity.class);
                    i.putExtra("PLACE", jsonPlace);
                    i.putExtra("IS_EVENT", false);
                    startActivityForResult(i, ANNOUNCEMENT_DETAIL_ACTIVITY_REQUEST_CODE);
                }
            }
        });
    }

    private void searchPlaces(String query) {
        ScheduitAPI.getInstance(act).searchPlaces(query, new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                places.clear();
                placeNames.clear();
                try {
                    JSONArray found = success ? new JSONObject(jsonData).getJSONArray("places") : new JSONArray();
                    for (int i = 0; i < found.length(); i++) {
                        JSONObject item = found.getJSONObject(i);
                        Place place = new Place();
                        place.setPlaceId(item.getString("id"));
                        place.setName(item.getString("name"));
                        place.setCountryIso(item.getString("iso"));
                        place.setLatLng(new LatLng(item.getDouble("lat"), item.getDouble("lng")));
                        places.add(place);
                        placeNames.add(place.getName());
                    }
                } catch (Exception e) {
                    ScheduitAPI.getInstance(act).logEvent("Search Places", 4, e);
                }
                adapter.notifyDataSetChanged();
                if (places.isEmpty()) {
                    Snackbar.make(mListView, "No places found", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }
}
