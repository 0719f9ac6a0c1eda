/*
 * Shows the industries from the registration data as a list of two-industry rows and works in one
 * of two modes. The mode comes from the NUMBER_OF_INDUSTRIES_TO_CHOOSE intent extra, which
 * defaults to 1. In single mode the menu offers Select Sector, which sends the adapter's selected
 * industry as Gson JSON to ProfileEditSectorActivity and finishes when that returns RESULT_OK. In
 * any other mode the menu offers Save, which needs at least three selected industries, stores
 * them, writes their ids into the user and calls updateUser. getIndustries fetches the data
 * asynchronously, fills the industries list on the UI thread and notifies the adapter.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Adapters.AdapterIndustry;
import com.calvadex.scheduit.Objects.Industry;
import com.calvadex.scheduit.Objects.IndustryCouple;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditIndustry extends AppCompatActivity {
    Activity act;

    /**
     * Intent extra key whose int value picks the mode.
     */
    private final String NUMBER_OF_INDUSTRIES_TO_CHOOSE = "NUMBER_OF_INDUSTRIES_TO_CHOOSE";

    private AbsListView mListView;
    private AdapterIndustry adapter;
    /**
     * A value of 1 means single-pick mode with Select Sector; any other value means multi-pick
     * mode with Save.
     */
    private int numberOfIndustries = 1;
    /**
     * Each entry is one row holding up to two industries. The list is given to the adapter in
     * onCreate and filled later by getIndustries, which then calls notifyDataSetChanged.
     */
    private List<IndustryCouple> industries = new ArrayList<>();

    /**
     * These menu ids are added in code rather than inflated from a menu resource.
     */
    private final int SELECT_SECTOR_MENU_ID = 1;
    private final int SAVE_MENU_ID = 2;
    /**
     * Must match the check in onActivityResult, which closes this screen after a successful sector
     * save.
     */
    private final int EDIT_INDUSTRY_REQUEST_CODE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_industry);
        act = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        numberOfIndustries = getIntent().getIntExtra(NUMBER_OF_INDUSTRIES_TO_CHOOSE, 1);

        // Set the adapter
        mListView = (AbsListView) findViewById(android.R.id.list);
        // The adapter receives the mode and both the stored single selection and the stored multi
        // selection from ScheduitData.
        adapter = new AdapterIndustry(this, android.R.layout.simple_list_item_1, industries, numberOfIndustries, null, null, ScheduitData.getInstance(act).getSelectedIndustry(), ScheduitData.getInstance(act).getSelectedIndustries());

        mListView.setAdapter(adapter);

        // Called after the adapter is attached, so the asynchronous result can notify the adapter
        // that is already on screen.
        getIndustries();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Industries Edit View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only one of the two action items is ever added, chosen by mode.
        if (numberOfIndustries == 1) {
            menu.add(0, SELECT_SECTOR_MENU_ID, 100, "Select Sector")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else {
            menu.add(0, SAVE_MENU_ID, 100, "Save")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case SELECT_SECTOR_MENU_ID:
                Intent intent = new Intent();
                intent.setClass(act, ProfileEditSectorActivity.class);

                Gson gson = new Gson();
                // The adapter's current selection is serialized with Gson.
                // ProfileEditSectorActivity reads it under the same SELECTED_INDUSTRY key and
                // deserializes it back into an Industry.
                String selectedIndustryJson = gson.toJson(adapter.selectedIndustry);
                intent.putExtra(ScheduitData.getInstance(act).SELECTED_INDUSTRY, selectedIndustryJson);

                startActivityForResult(intent, EDIT_INDUSTRY_REQUEST_CODE);
                break;
            case SAVE_MENU_ID:
                // Save is only added in multi-pick mode; if this id arrives in single mode it
                // returns false without saving.
                if (numberOfIndustries == 1) {
                    result = false;
                    break;
                }

                // Fewer than three selections block the save. Three or more pass this check.
                if (adapter.selectedIndustries.size() < 3) {
                    Snackbar.make(mListView, "Please select 3 industries", Snackbar.LENGTH_LONG).show();
                    result = false;
                    break;
                }
                else {
                    // The selection is stored in shared data before the user record is built and
                    // sent.
                    ScheduitData.getInstance(act).setSelectedIndustries(adapter.selectedIndustries);

                    User currUser = ScheduitData.getInstance(act).getCurrentUser();
                    StringBuilder sb = new StringBuilder();
                    // Ids are joined with commas and no trailing comma, for example ids 4, 9 and
                    // 12 give "4,9,12".
                    for (int i = 0; i < adapter.selectedIndustries.size(); i++) {
                        sb.append(adapter.selectedIndustries.get(i).getId());

                        if (i < adapter.selectedIndustries.size() - 1) {
                            sb.append(",");
                        }
                    }

                    currUser.setShortRelatedGroups(sb.toString());
                    ScheduitData.getInstance(act).setCurrentUser(currUser);

                    final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Saving...");
                    ScheduitAPI.getInstance(act).updateUser(new IAPICallBackToActivity() {
                        @Override
                        public void APICallback(boolean success, int errorCode, String jsonData) {
                            ScheduitUtils.getInstance().dismissDialog(act, dialog);

                            if (success) {
                                finish();
                            }
                            else {
                                Snackbar.make(mListView, "Couldn't save profile. Please try again.", Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                // falls through
            default:
                // Both the started save and any unknown id reach this line, so the result comes
                // from the superclass.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The sector screen sets RESULT_OK only after a successful save. This screen then closes
        // too, while back or cancel leaves it open.
        if (requestCode == EDIT_INDUSTRY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * Fetches the registration data and turns its "groups" array into two-per-row IndustryCouple
     * entries. Failures are only logged, which leaves the list empty.
     */
    private void getIndustries() {
        ScheduitAPI.getInstance(act).getRegistrationData(new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                if (success) {
                    try {
                        JSONObject jobj = new JSONObject(jsonData);
                        // A missing or malformed "groups" array throws here, and the outer catch
                        // logs it.
                        final JSONArray industryArray = jobj.getJSONArray("groups");

                        // The industries list and the adapter are changed only inside this
                        // UI-thread runnable.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // In single mode each Industry is asked to parse its full info.
                                boolean shouldGetAllInfo = numberOfIndustries == 1;
                                for (int i = 0; i < industryArray.length(); i++) {
                                    // If one entry fails to parse, it is logged and a null
                                    // industry still takes its slot, so later entries keep their
                                    // pairing.
                                    Industry industry = null;
                                    try {
                                        industry = new Industry(industryArray.get(i).toString(), shouldGetAllInfo);
                                    } catch (JSONException e) {
                                        ScheduitAPI.getInstance(act).logEvent("Get Profile Edit Industry", 5, e);
                                    }

                                    // An even index starts a new row and an odd index fills the
                                    // second slot of the last row. For example, five industries
                                    // give three rows, and the last row has only industry1 set.
                                    if (i % 2 == 0) {
                                        IndustryCouple couple = new IndustryCouple();
                                        couple.setIndustry1(industry);

                                        industries.add(couple);
                                    } else {
                                        industries.get(industries.size() - 1).setIndustry2(industry);
                                    }
                                }

                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    catch (Exception e) {
                        ScheduitAPI.getInstance(act).logEvent("Get Registration Data", 4, e);
                    }
                }
                else {
                    // A failed request logs the error code and response body and leaves the list
                    // unchanged.
                    ScheduitAPI.getInstance(act).logEvent("Get Registration Data", 4, errorCode + " - " + jsonData);
                }
            }
        });
    }
}
