/*
 * Lets the user choose a sector from a spinner and saves its id into the shared career info. It
 * has two entry paths. Without the SELECTED_INDUSTRY extra it lists every sector held in
 * ScheduitData and preselects the stored one. With the extra (sent by ProfileEditIndustry) it
 * deserializes the Industry and fetches registration data, listing only the sectors whose groups
 * contain that industry's id. Save maps the spinner position back into ScheduitData's available
 * sectors, so that list must have the spinner's order; on the industry path it is first replaced
 * by the filtered list. On success it sets RESULT_OK, which the industry screen uses to close as
 * well.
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
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.CareerInfo;
import com.calvadex.scheduit.Objects.Industry;
import com.calvadex.scheduit.Objects.IndustrySector;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileEditSectorActivity extends AppCompatActivity {
    Activity act;

    /**
     * Set only by getIndustrySector; it stays null on the path without the extra.
     */
    List<IndustrySector> availableIndustrySectors = null;

    Spinner spnSector;
    /**
     * Set only when launched with the extra. If it is non-null, save also stores the industry, the
     * user's industry group and the filtered sector list.
     */
    Industry currentlySelectedIndustry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_sector);
        act = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        spnSector = (Spinner)findViewById(R.id.spnSector);

        // Stays 0 when no sector name matches, so the first row is selected.
        int selectedIndex = 0;
        ArrayList<String> sectorNames = new ArrayList<>();

        String rawSelectedIndustry = getIntent().getStringExtra(ScheduitData.getInstance(act).SELECTED_INDUSTRY);
        if (rawSelectedIndustry == null) {
            String sector = ScheduitData.getInstance(act).getCareerInfo().getSector();
            String sectorName;
            // The stored sector may be an id or a name. A value that parses as an integer is
            // looked up as an id; any other value, or a failed parse, is used as the name itself.
            try {
                Integer.parseInt(ScheduitData.getInstance(act).getCareerInfo().getSector());
                sectorName = ScheduitData.getInstance(act).getIndustrySectorNameById(sector);
            }
            catch (Exception e)
            {
                sectorName = sector;
            }

            List<IndustrySector> industrySectors = ScheduitData.getInstance(act).getAvailableIndustrySectors();
            for (int i = 0; i < industrySectors.size(); i++) {
                sectorNames.add(industrySectors.get(i).getName());

                // If several sectors share the matching name, the last one found is selected.
                if (industrySectors.get(i).getName().equals(sectorName)) {
                    selectedIndex = i;
                }
            }

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, sectorNames);
            spnSector.setAdapter(spinnerAdapter);

            spnSector.setSelection(selectedIndex);
        }
        else {
            Gson gson = new Gson();
            currentlySelectedIndustry = gson.fromJson(rawSelectedIndustry, Industry.class);

            // The spinner has no adapter until the asynchronous fetch finishes and
            // populateAvailableSectors runs.
            getIndustrySector(currentlySelectedIndustry);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Sector Edit View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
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
            case R.id.save:
                // The dialog is shown before the checks, so each early exit below dismisses it
                // itself.
                final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Saving...");

                // On the industry path this copies the filtered sector list into shared data, so
                // the lookup by spinner position below indexes the same list that fed the spinner.
                if (currentlySelectedIndustry != null) {
                    ScheduitData.getInstance(act).setSelectedIndustry(currentlySelectedIndustry);

                    User currUser = ScheduitData.getInstance(act).getCurrentUser();
                    currUser.setShortIndustryGroup(currentlySelectedIndustry.getId());
                    ScheduitData.getInstance(act).setCurrentUser(currUser);

                    ScheduitData.getInstance(act).setAvailableIndustrySectors(availableIndustrySectors);
                }

                // An empty sector list returns false without a request. This happens when no
                // sector lists the industry's id, or when save is pressed before the fetch fills
                // the list that getIndustrySector reset to empty.
                if (ScheduitData.getInstance(act).getAvailableIndustrySectors().size() < 1) {
                    ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    result = false;
                    break;
                }

                // Spinner reports -1 when no row is selected, for example when it was given no
                // items.
                if (spnSector.getSelectedItemPosition() == -1) {
                    ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    result = false;
                    break;
                }

                CareerInfo info = ScheduitData.getInstance(act).getCareerInfo();
                // The sector's id is stored, not its name, which is why onCreate also accepts a
                // numeric stored value.
                info.setSector(ScheduitData.getInstance(act).getAvailableIndustrySectors().get(spnSector.getSelectedItemPosition()).getId());

                ScheduitData.getInstance(act).setCareerInfo(info);

                ScheduitAPI.getInstance(act).updateUser(new IAPICallBackToActivity() {
                    @Override
                    public void APICallback(boolean success, int errorCode, String jsonData) {
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);

                        if (success) {
                            // RESULT_OK lets ProfileEditIndustry's onActivityResult finish that
                            // screen as well.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                        else {
                            Snackbar.make(spnSector, "Couldn't save profile. Please try again.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
                // falls through
            default:
                // A started save falls through to here, so the result comes from the superclass.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Fetches the registration data and keeps the sectors that contain the given industry id in
     * their "groups" list. It then hands those sectors to populateAvailableSectors; errors are
     * only logged.
     */
    private void getIndustrySector(final Industry industryForSector) {
        // Reset before the asynchronous call, so a save pressed before the response arrives sees
        // an empty list.
        availableIndustrySectors = new ArrayList<>();
        ScheduitAPI.getInstance(act).getRegistrationData(new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                if (success) {
                    try {
                        JSONObject jobj = new JSONObject(jsonData);
                        JSONArray sectorArray = jobj.getJSONArray("sectors");

                        for (int i = 0; i < sectorArray.length(); i++) {
                            JSONObject sector = new JSONObject(sectorArray.get(i).toString());
                            String groups = sector.getString("groups");
                            // The groups text is a comma-separated list of industry ids.
                            if (Arrays.asList(groups.split(",")).contains(industryForSector.getId())) {
                                IndustrySector availableIndustrySector = new IndustrySector(sectorArray.get(i).toString());
                                availableIndustrySectors.add(availableIndustrySector);
                            }
                        }

                        // Runs on the callback's thread; populateAvailableSectors moves the
                        // adapter change onto the UI thread.
                        populateAvailableSectors(availableIndustrySectors);
                    }
                    catch (Exception e) {
                        ScheduitAPI.getInstance(act).logEvent("Get Registration Data", 4, e);
                    }
                }
                else {
                    ScheduitAPI.getInstance(act).logEvent("Get Registration Data", 4, errorCode + " - " + jsonData);
                }
            }
        });
    }

    /**
     * Builds the names in list order on the calling thread and sets the spinner adapter on the UI
     * thread. Row i therefore names availableIndustrySectors.get(i), which the save lookup depends
     * on.
     */
    private void populateAvailableSectors(List<IndustrySector> availableIndustrySectors) {
        final List<String> sectorNames = new ArrayList<>();
        for (IndustrySector sector : availableIndustrySectors) {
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
