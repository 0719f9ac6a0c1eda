/*
 * Collects the user's sector, position level and expertise level during onboarding and saves them
 * as a new career info before opening the skills step. The two level spinners are filled at once
 * from fixed lists in ScheduitData. The sector spinner is filled only after the registration data
 * request returns. That callback keeps the sectors whose group ids include the selected industry's
 * id, stores them in ScheduitData, and hands their names to the spinner on the main thread. The
 * next menu item will not continue until a sector with a non-empty name is chosen.
 */
package com.calvadex.scheduit.Onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvadex.scheduit.Objects.CareerInfo;
import com.calvadex.scheduit.Objects.IndustrySector;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YourPositionActivity extends AppCompatActivity implements IActivity {

    Activity act;

    private ProgressBar prgFirstProgress;
    private ProgressBar prgSecondProgress;
    private ImageView imgFirstOnboardingStep;
    private ImageView imgSecondOnboardingStep;
    private TextView txtOnboardingTitle;

    private Spinner spnSector;
    private Spinner spnPosition;
    private Spinner spnExpertise;

    /**
     * Rebuilt on each getIndustrySector call and then handed to ScheduitData, which
     * populateAvailableSectors reads back.
     */
    List<IndustrySector> availableIndustrySectors = null;

    /**
     * onCreate
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_position);

        getSupportActionBar().setElevation(0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        act = this;

        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
        // The sector spinner has no adapter until this request succeeds, so until then the next
        // item only shows the sector prompt.
        getIndustrySector();
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(ScheduitData.getInstance(act).finishOnboardingActivity) {
            finish();
        }
    }

    /**
     * onCreateOptionsMenu
     * @param menu Menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.onboarding_industry, menu);
        return true;
    }

    /**
     * onOptionsItemSelected
     * @param item item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
                return true;
            }
            case R.id.next:
            {
                // A null item covers both a failed request, where no adapter was set, and a list
                // with no matching sectors.
                if(spnSector.getSelectedItem() == null) {
                    Snackbar.make(spnSector, "Please select a sector", Snackbar.LENGTH_LONG).show();
                    // Returning false keeps the user on this screen with the prompt showing.
                    return false;
                } else if (spnSector.getSelectedItem().toString().equals("")){
                    Snackbar.make(spnSector, "Please select a sector", Snackbar.LENGTH_LONG).show();
                    return false;
                } else {
                    // A new CareerInfo replaces any saved one, so skills stored on an earlier
                    // visit to the skills screen are dropped; that screen adds its own on top of
                    // this object.
                    CareerInfo info = new CareerInfo();
                    info.setExpertiseLevel(spnExpertise.getSelectedItem().toString());
                    info.setPositionLevel(spnPosition.getSelectedItem().toString());
                    info.setSector(spnSector.getSelectedItem().toString());
                    ScheduitData.getInstance(act).setCareerInfo(info);
                    Intent i = new Intent(act, SkillsActivity.class);
                    // No return follows, so the superclass call below gives the result after the
                    // skills screen starts.
                    startActivity(i);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Accesses xml elements and creates references
     */
    @Override
    public void getElementsReferences() {
        prgFirstProgress = (ProgressBar)findViewById(R.id.prgFirstProgress);
        prgSecondProgress = (ProgressBar)findViewById(R.id.prgSecondProgress);

        imgFirstOnboardingStep = (ImageView)findViewById(R.id.imgFirstOnboardingStep);
        imgSecondOnboardingStep = (ImageView)findViewById(R.id.imgSecondOnboardingStep);

        spnSector = (Spinner)findViewById(R.id.spnSector);
        spnPosition = (Spinner)findViewById(R.id.spnPosition);
        spnExpertise = (Spinner)findViewById(R.id.spnExpertise); 

        txtOnboardingTitle = (TextView) findViewById(R.id.txtOnboardingTitle);
    }

    /**
     * Sets initial values to items
     */
    @Override
    public void setElementsDisplays() {
        // Position and expertise choices come from fixed lists, so these spinners are ready before
        // any network data arrives.
        ArrayAdapter<String> positionAdapter = new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, ScheduitData.getInstance(act).POSITION_LEVELS);
        spnPosition.setAdapter(positionAdapter);
        ArrayAdapter<String> expertiseAdapter = new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, ScheduitData.getInstance(act).EXPERTISE_LEVELS);
        spnExpertise.setAdapter(expertiseAdapter);

        prgFirstProgress.setProgress(100);
        prgSecondProgress.setProgress(100);

        imgFirstOnboardingStep.setImageResource(R.drawable.ic_onboarding_done);
        imgSecondOnboardingStep.setImageResource(R.drawable.ic_onboarding_done);

        txtOnboardingTitle.setText("About your position");
    }

    /**
     * Sets all necessary listeners to control and display events
     */
    @Override
    public void setElementsListeners() {

    }

    private void getIndustrySector() {
        availableIndustrySectors = new ArrayList<>();
        ScheduitAPI.getInstance(act).getRegistrationData(new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                if(success) {
                    try {
                        // The response must be an object with a sectors array; any parse error
                        // goes to the catch below and is only logged.
                        JSONArray sectorArray = new JSONObject(jsonData).getJSONArray("sectors");
                        for(int i = 0; i < sectorArray.length(); i++) {
                            // Each element is re-parsed from its string form, and "groups" is read
                            // as a comma-separated list of industry ids.
                            String groups = new JSONObject(sectorArray.get(i).toString()).getString("groups");
                            // Example: groups "3,7" splits into "3" and "7", so the sector is kept
                            // only when the selected industry id equals one of them.
                            if(Arrays.asList(groups.split(",")).contains(ScheduitData.getInstance(act).getSelectedIndustry().getId())) {
                                IndustrySector sector = new IndustrySector(sectorArray.get(i).toString());
                                availableIndustrySectors.add(sector);
                            }
                        }
                        // Stored even when empty, which gives the sector spinner an empty adapter
                        // and keeps the next item blocked.
                        ScheduitData.getInstance(act).setAvailableIndustrySectors(availableIndustrySectors);
                        populateAvailableSectors();
                    } catch (Exception e) {
                        // On failure nothing is shown to the user and the sector spinner stays
                        // empty; the same label and 4 are passed to logEvent as in the error
                        // branch below.
                        ScheduitAPI.getInstance(act).logEvent("Get Registration Data", 4, e);
                    }
                } else {
                    ScheduitAPI.getInstance(act).logEvent("Get Registration Data", 4, errorCode + " - " + jsonData);
                }
            }
        });
    }

    /**
     * Names are copied in the stored order, so spinner position n matches the nth stored sector.
     * runOnUiThread runs the adapter change at once on the main thread, or posts it there from any
     * other thread, so the view is changed on the main thread whichever thread delivers the
     * callback.
     */
    private void populateAvailableSectors() {
        final List<String> sectorNames = new ArrayList<>();
        for(IndustrySector sector :ScheduitData.getInstance(act).getAvailableIndustrySectors()) {
            sectorNames.add(sector.getName());
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, sectorNames);
                spnSector.setAdapter(spinnerAdapter);
            }
        });
    }
}
