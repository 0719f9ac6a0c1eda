/*
 * Lets the user pick skills during onboarding and saves the picks in the shared career info before
 * moving on to the about-you step. onCreate finds the views and marks the first three steps done.
 * It loads the candidate skills from the selected industry's comma-separated list and draws one
 * toggle button per skill. Two lists hold the state: skills sets which buttons exist and in what
 * order, and selectedSkills records which are on and survives every redraw. The next menu item
 * writes selectedSkills into the career info kept by ScheduitData.
 */
package com.calvadex.scheduit.Onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvadex.scheduit.Objects.CareerInfo;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class SkillsActivity extends AppCompatActivity implements IActivity {

    /**
     * Set to this activity in onCreate and used as the Context for data lookups, intents and new
     * buttons.
     */
    Activity act;

    private ProgressBar prgFirstProgress;
    private ProgressBar prgSecondProgress;
    private ProgressBar prgThirdProgress;
    private ImageView imgFirstOnboardingStep;
    private ImageView imgSecondOnboardingStep;
    private ImageView imgThirdOnboardingStep;
    private ImageView imgFourthOnboardingStep;


    private FlowLayout flSkills;
    private EditText txtAddSkill;
    private Button btnAddSkill;
    private TextView txtOnboardingTitle;

    /**
     * Candidate skill names in display order; it is built in setElementsDisplays, so
     * populateSkills must not run before that.
     */
    private List<String> skills;
    /**
     * Names the user has switched on, in the order chosen; populateSkills reads it to pick each
     * button's style.
     */
    private List<String> selectedSkills = new ArrayList<>();

    /**
     * onCreate
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skills);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        act = this;

        // The order matters: the display and listener steps use the view fields found here, and
        // populateSkills needs the skills list set by setElementsDisplays.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
        populateSkills();
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The flag lives in the shared ScheduitData instance, so once it is set this screen closes
        // itself as soon as it comes back to the front.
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
     * @param item MenuItem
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
                // With nothing picked, the stored career info keeps whatever skills it already
                // had, and the next screen opens either way.
                if(selectedSkills.size() != 0) {
                    // The career info is read, changed and written back, so the sector and levels
                    // saved by the position screen are kept.
                    CareerInfo currInfo = ScheduitData.getInstance(act).getCareerInfo();
                    currInfo.setSkills(selectedSkills);
                    ScheduitData.getInstance(act).setCareerInfo(currInfo);
                }
                Intent i = new Intent(act, AboutYouActivity.class);
                // This case has no return, so after the next screen starts, control leaves the
                // switch and the result comes from the superclass call.
                startActivity(i);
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
        prgThirdProgress = (ProgressBar)findViewById(R.id.prgThirdProgress);

        imgFirstOnboardingStep = (ImageView)findViewById(R.id.imgFirstOnboardingStep);
        imgSecondOnboardingStep = (ImageView)findViewById(R.id.imgSecondOnboardingStep);
        imgThirdOnboardingStep = (ImageView)findViewById(R.id.imgThirdOnboardingStep);
        imgFourthOnboardingStep = (ImageView)findViewById(R.id.imgFourthOnboardingStep);

        flSkills = (FlowLayout)findViewById(R.id.flSkills);
        txtAddSkill = (EditText)findViewById(R.id.txtAddSkill);
        btnAddSkill = (Button)findViewById(R.id.btnAddSkill);

        txtOnboardingTitle = (TextView) findViewById(R.id.txtOnboardingTitle);
    }

    /**
     * Sets initial values to items
     */
    @Override
    public void setElementsDisplays() {
        // Three full bars and three done icons mark this as the fourth onboarding step; the fourth
        // icon is left as the layout sets it.
        prgFirstProgress.setProgress(100);
        prgSecondProgress.setProgress(100);
        prgThirdProgress.setProgress(100);

        txtOnboardingTitle.setText("Your skills");

        imgFirstOnboardingStep.setImageResource(R.drawable.ic_onboarding_done);
        imgSecondOnboardingStep.setImageResource(R.drawable.ic_onboarding_done);
        imgThirdOnboardingStep.setImageResource(R.drawable.ic_onboarding_done);

        // Arrays.asList gives a fixed-size list, so it is copied into a LinkedList to let the add
        // button insert at the front. Splitting keeps spaces: "Java, Design" becomes "Java" and "
        // Design".
        skills = new LinkedList<>(Arrays.asList(ScheduitData.getInstance(act).getSelectedIndustry().getSkills().split(",")));
    }

    /**
     * Sets all necessary listeners to control and display events
     */
    @Override
    public void setElementsListeners() {
        btnAddSkill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty entry is rejected; whitespace-only text is accepted. A
                // custom skill goes to the front and starts out selected; a name already there is
                // only selected.
                if(txtAddSkill.getText().toString().equals("")) {
                    Snackbar.make(txtAddSkill, "Skill cannot be empty", Snackbar.LENGTH_LONG).show();
                } else {
                    if(!skills.contains(txtAddSkill.getText().toString())) skills.add(0, txtAddSkill.getText().toString());
                    if(!selectedSkills.contains(txtAddSkill.getText().toString())) selectedSkills.add(txtAddSkill.getText().toString());
                    txtAddSkill.setText("");
                    populateSkills();
                }
            }
        });
    }

    /**
     * Rebuilds the whole flow layout from skills, so a newly added name appears at once. Each
     * button starts white with primary-colored text and turns blue with white text when its name
     * is in selectedSkills. A tap toggles the name in selectedSkills and restyles only that
     * button, without a redraw.
     */
    private void populateSkills() {
        flSkills.removeAllViews();
        for(final String skill : skills) {
            final Button btnSkill = new Button(act);
            btnSkill.setText(skill);
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams
                    (FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);

            // Margins are in pixels: 20 to the right of and below each button, none on the left or
            // top.
            params.setMargins(0, 0, 20, 20);
            btnSkill.setLayoutParams(params);
            btnSkill.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_white));
            btnSkill.setTextColor(ContextCompat.getColor(act, R.color.colorPrimary));
            btnSkill.setAllCaps(false);

            if(selectedSkills.contains(skill)) {
                btnSkill.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_blue));
                btnSkill.setTextColor(ContextCompat.getColor(act, android.R.color.white));
            }

            btnSkill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedSkills.contains(skill)) {
                        // remove(Object) drops the first equal string; every add path first checks
                        // contains, so each name is held at most once.
                        selectedSkills.remove(skill);
                        btnSkill.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_white));
                        btnSkill.setTextColor(ContextCompat.getColor(act, R.color.colorPrimary));
                    } else {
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
