/*
 * Runs two selection steps on one screen over a list of industries shown two per row. It loads the
 * registration groups from ScheduitAPI and pairs them into IndustryCouple rows in a list shared
 * with AdapterIndustry. On Next it first stores the main industry and rebuilds the adapter for
 * three picks; on the second Next it stores the three picks and opens YourPositionActivity.
 * ScheduitData.finishOnboardingActivity is cleared on create and checked on resume, so this screen
 * closes once the last onboarding step sets the flag.
 */
package com.calvadex.scheduit.Onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Adapters.AdapterIndustry;
import com.calvadex.scheduit.Objects.Industry;
import com.calvadex.scheduit.Objects.IndustryCouple;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The first onboarding steps after sign-up: choose the main industry, then three related ones.
 * Both are stored in ScheduitData before YourPositionActivity opens.
 */
public class YourIndustryActivity extends AppCompatActivity implements IActivity {

    private Activity act;
    private ProgressBar prgFirstProgress;
    private ProgressBar prgSecondProgress;
    private ImageView imgFirstOnboardingStep;
    private TextView txtOnboardingTitle;
    private AbsListView mListView;
    /**
     * Recreated by setElementsDisplays for each step; the selections are read from whichever
     * instance is current.
     */
    private AdapterIndustry adapter;
    /**
     * Every adapter instance gets this same list, so rows loaded once stay when the adapter is
     * rebuilt for the second step.
     */
    private List<IndustryCouple> industries = new ArrayList<>();
    // 1 while the main industry is chosen, 3 while the related ones are
    private int numberOfIndustries = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_industry);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        act = this;
        // a new onboarding starts
        ScheduitData.getInstance(act).finishOnboardingActivity = false;

        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
        // Loading starts after setElementsDisplays because its callback calls notifyDataSetChanged
        // on the adapter, which must already exist.
        getIndustries();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Onboarding Industry View");

        // AboutYouActivity sets this flag after a successful save, and the screen then finishes
        // the next time it comes to the front.
        if(ScheduitData.getInstance(act).finishOnboardingActivity) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.onboarding_industry, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Home leaves the whole screen even during the second step, without going back to
                // the first.
                finish();
                return true;
            }
            case R.id.next:
            {
                if (numberOfIndustries == 1) {
                    if (adapter.selectedIndustry == null) {
                        Snackbar.make(mListView, "Please select an industry", Snackbar.LENGTH_LONG).show();
                        // Returning false keeps the user on the first step with nothing stored.
                        return false;
                    }
                    ScheduitData.getInstance(act).setSelectedIndustry(adapter.selectedIndustry);
                    // the same list, now for the three related industries
                    numberOfIndustries = 3;
                    // Builds a new adapter in three-pick mode over the same rows and switches the
                    // title and step icon.
                    setElementsDisplays();
                } else {
                    // Fewer than three picks are rejected, e.g. with two selected the snackbar
                    // shows and nothing is stored.
                    if (adapter.selectedIndustries.size() < 3) {
                        Snackbar.make(mListView, "Please select 3 industries", Snackbar.LENGTH_LONG).show();
                        return false;
                    }
                    ScheduitData.getInstance(act).setSelectedIndustries(adapter.selectedIndustries);
                    // This screen is not finished, so Back from YourPositionActivity returns to it
                    // still in the second step.
                    startActivity(new Intent(act, YourPositionActivity.class));
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void getElementsReferences() {
        prgFirstProgress = (ProgressBar) findViewById(R.id.prgFirstProgress);
        prgSecondProgress = (ProgressBar) findViewById(R.id.prgSecondProgress);
        imgFirstOnboardingStep = (ImageView) findViewById(R.id.imgFirstOnboardingStep);
        txtOnboardingTitle = (TextView) findViewById(R.id.txtOnboardingTitle);
        mListView = (AbsListView) findViewById(android.R.id.list);
    }

    @Override
    public void setElementsDisplays() {
        // The two progress bars go to the adapter with two null arguments, and numberOfIndustries
        // builds it for the current step.
        adapter = new AdapterIndustry(act, android.R.layout.simple_list_item_1, industries, numberOfIndustries,
                prgFirstProgress, prgSecondProgress, null, null);
        mListView.setAdapter(adapter);

        if (numberOfIndustries == 1) {
            txtOnboardingTitle.setText("Your industry");
        } else {
            // The first step's icon is marked done only here, and nothing resets it because
            // numberOfIndustries never returns to 1.
            imgFirstOnboardingStep.setImageResource(R.drawable.ic_onboarding_done);
            txtOnboardingTitle.setText("Three related industries");
        }
    }

    @Override
    public void setElementsListeners() {

    }

    private void getIndustries() {
        ScheduitAPI.getInstance(act).getRegistrationData(new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                if (success) {
                    try {
                        JSONArray industryArray = new JSONObject(jsonData).getJSONArray("groups");
                        // two industries a row; the skills are read too, for the skills step
                        for (int i = 0; i < industryArray.length(); i++) {
                            Industry industry = new Industry(industryArray.get(i).toString(), true);
                            // Even indexes start a new row and odd indexes fill its right half,
                            // e.g. five groups give three rows and the last has a null industry2.
                            if (i % 2 == 0) {
                                IndustryCouple couple = new IndustryCouple();
                                couple.setIndustry1(industry);
                                industries.add(couple);
                            } else {
                                industries.get(industries.size() - 1).setIndustry2(industry);
                            }
                        }
                        // The adapter already holds this list, so a notification is enough to show
                        // the new rows.
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        // A parse error is only logged, and the list keeps the rows added before
                        // it.
                        ScheduitAPI.getInstance(act).logEvent("Get Registration Data", 4, e);
                    }
                } else {
                    ScheduitAPI.getInstance(act).logEvent("Get Registration Data", 4, errorCode + " - " + jsonData);
                }
            }
        });
    }
}
