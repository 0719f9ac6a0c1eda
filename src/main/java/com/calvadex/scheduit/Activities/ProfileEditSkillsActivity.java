/*
 * Shows the skills of the user's selected industry as a wrap-around grid of toggle buttons and
 * saves the chosen ones to the career info. onCreate loads the saved skills into selectedSkills
 * and the offered skills from the industry's comma-separated string, then populateSkills builds
 * one button per offered skill. Each click adds or removes its skill from selectedSkills and
 * recolours the button. The Save menu item writes selectedSkills into the career info held by
 * ScheduitData, then sends the user update to the server and closes the screen only on success.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.CareerInfo;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class ProfileEditSkillsActivity extends AppCompatActivity
{
    Activity act;
    private FlowLayout flSkills;
    /**
     * Offered skills parsed from the industry string, copied into a LinkedList, which, unlike the
     * fixed-size list from Arrays.asList, allows adds and removes.
     */
    private List<String> skills;
    /**
     * Skills the user has turned on, matched against the offered skills by exact string equality;
     * onCreate replaces this initial empty list.
     */
    private List<String> selectedSkills = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_skills);

        act = this;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        flSkills = (FlowLayout) findViewById(R.id.flSkills);

        selectedSkills = ScheduitData.getInstance(act).getCareerInfo().getSkills();
        // A null from the saved career info becomes an empty list, so contains and add in
        // populateSkills never meet null.
        if (selectedSkills == null)
            selectedSkills = new ArrayList<>();

        // Splits on bare commas without trimming: "Java,SQL, Git" gives "Java", "SQL" and " Git",
        // and the leading space keeps " Git" from matching a saved "Git".
        skills = new LinkedList<>(Arrays.asList(ScheduitData.getInstance(act).getSelectedIndustry().getSkills()
                .split(",")));

        populateSkills();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Localytics.tagScreen("Skills Edit View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.save:
                // Set edited skills in careerInfo object; an empty selection is saved too, so
                // every skill can be removed.
                CareerInfo currInfo = ScheduitData.getInstance(act).getCareerInfo();
                currInfo.setSkills(selectedSkills);
                ScheduitData.getInstance(act).setCareerInfo(currInfo);
                // The dialog is dismissed in the callback before the outcome is checked, so it
                // closes on both success and failure; on failure the screen stays open with a
                // retry message.
                final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Saving...");
                ScheduitAPI.getInstance(act).updateUser(new IAPICallBackToActivity()
                {
                    @Override
                    public void APICallback(boolean success, int errorCode, String jsonData)
                    {
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                        if (success)
                            finish();
                        else
                            Snackbar.make(flSkills, "Couldn't save profile. Please try again.",
                                    Snackbar.LENGTH_LONG).show();
                    }
                });
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void populateSkills()
    {
        for (final String skill : skills)
        {
            final Button btnSkill = new Button(act);
            btnSkill.setText(skill);
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                    FlowLayout.LayoutParams.WRAP_CONTENT);
            // Right and bottom margins of 20 pixels space the buttons apart within the flow.
            params.setMargins(0,0,20,20);
            btnSkill.setLayoutParams(params);
            btnSkill.setAllCaps(false);

            // Starting colours are blue with white text for a saved skill and white with
            // primary-colour text otherwise; the click listener swaps between the same pair.
            if (selectedSkills.contains(skill))
            {
                btnSkill.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_blue));
                btnSkill.setTextColor(ContextCompat.getColor(act, android.R.color.white));
            }
            else
            {
                btnSkill.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_white));
                btnSkill.setTextColor(ContextCompat.getColor(act, R.color.colorPrimary));
            }

            btnSkill.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Toggle state lives only in selectedSkills, not in the button; remove deletes
                    // the first equal entry, so if the industry string names a skill twice, both
                    // buttons edit the same entry.
                    if (selectedSkills.contains(skill))
                    {
                        selectedSkills.remove(skill);
                        btnSkill.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_white));
                        btnSkill.setTextColor(ContextCompat.getColor(act, R.color.colorPrimary));
                    }
                    else
                    {
                        selectedSkills.add(skill);
                        btnSkill.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_blue));
                        btnSkill.setTextColor(ContextCompat.getColor(act, android.R.color.white));
                    }
                }
            });

            flSkills.addView(btnSkill);
        }
    }
}
