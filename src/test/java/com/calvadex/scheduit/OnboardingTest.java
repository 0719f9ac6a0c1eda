/*
 * Walks a new account through sign-up and each onboarding step: industries, sector with expertise
 * and position, skills, and the about-you text. It checks the validation message each step shows
 * for bad input. `signUp` and `chooseIndustries` carry a fresh account to the position step, and
 * the two tests then differ in the main industry chosen. The full run ends by reading the profile
 * fields the stub server stored for that user.
 */
package com.calvadex.scheduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.Spinner;

import com.calvadex.scheduit.Activities.MainActivity;
import com.calvadex.scheduit.Fragments.AnnouncementsFragment;
import com.calvadex.scheduit.LoggedOutActivities.MainLoggedOut;
import com.calvadex.scheduit.Objects.Announcement;
import com.calvadex.scheduit.Onboarding.AboutYouActivity;
import com.calvadex.scheduit.Onboarding.SkillsActivity;
import com.calvadex.scheduit.Onboarding.YourIndustryActivity;
import com.calvadex.scheduit.Onboarding.YourPositionActivity;
import com.calvadex.scheduit.Utils.ScheduitData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.stream.IntStream;

import stubserver.StubServer;

public class OnboardingTest extends AppTest {

    /** Signs up from the launcher; the onboarding's industry step opens. */
    private YourIndustryActivity signUp(String name, String email) {
        // MainActivity is built without a signed-in user, and the sign-up form is filled in the
        // MainLoggedOut screen it opens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainLoggedOut loggedOut = AccountTest.signUp(next(main, MainLoggedOut.class), name, email, "longpassword");
        YourIndustryActivity industry = next(loggedOut, YourIndustryActivity.class);
        // Waits until the industry list has loaded before returning it.
        waitFor(() -> shows(industry, "Information Technology"));
        return industry;
    }

    /**
     * Next with nothing chosen must fail, and after the main industry exactly three related ones
     * are wanted.
     */
    private YourPositionActivity chooseIndustries(YourIndustryActivity industry, String main) {
        menu(industry, R.id.next);
        waitForText(industry, "Please select an industry");
        tap(industry, main);
        menu(industry, R.id.next);
        // the empty cell beside the last industry is no choice
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        AbsListView cards = (AbsListView) industry.findViewById(android.R.id.list);
        // Per the comment above, the last row's second cell is empty. The error after Finance and
        // Marketing shows this click added no third choice.
        cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.llIndustry2Holder).performClick();
        tap(industry, "Finance");
        tap(industry, "Marketing");
        menu(industry, R.id.next);
        waitForText(industry, "Please select 3 industries");
        // The third related industry lets Next pass to the position step.
        tap(industry, "Healthcare");
        menu(industry, R.id.next);
        return next(industry, YourPositionActivity.class);
    }

    @Test
    public void signUpWalksTheOnboardingAndTheServerHoldsTheProfile() {
        YourPositionActivity position = chooseIndustries(signUp("Gina Example", "gina@example.com"), "Information Technology");
        Spinner sector = (Spinner) position.findViewById(R.id.spnSector);
        // The chosen industry offers three sectors. Sector 0, expertise 3 and position 1 are
        // stored below as "41", "4" and "2", so expertise and position are kept as index plus one.
        waitFor(() -> sector.getCount() == 3);
        sector.setSelection(0);
        ((Spinner) position.findViewById(R.id.spnExpertise)).setSelection(3);
        ((Spinner) position.findViewById(R.id.spnPosition)).setSelection(1);
        menu(position, R.id.next);

        SkillsActivity skills = next(position, SkillsActivity.class);
        tap(skills, "Java");
        // An empty skill is refused. "Kotlin" is then added after the tapped "Java", and they are
        // stored pipe-joined as "Java|Kotlin".
        click(skills, R.id.btnAddSkill);
        waitForText(skills, "Skill cannot be empty");
        type(skills, R.id.txtAddSkill, "Kotlin");
        click(skills, R.id.btnAddSkill);
        menu(skills, R.id.next);

        AboutYouActivity aboutYou = next(skills, AboutYouActivity.class);
        type(aboutYou, R.id.txtHeadline, "Developer");
        type(aboutYou, R.id.txtSummary, "Writes apps for events.");
        menu(aboutYou, R.id.next);
        waitFor(aboutYou::isFinishing);
        MainActivity home = next(aboutYou, MainActivity.class);
        assertTrue(ScheduitData.getInstance(aboutYou).finishOnboardingActivity);
        // the profile is complete now, so the home stays; its feed lists each announcement once
        assertFalse(home.isFinishing());
        settle();
        android.widget.Adapter feed = ((AbsListView) fragment(home, AnnouncementsFragment.class).getView().findViewById(android.R.id.list)).getAdapter();
        assertTrue(feed.getCount() > 0);
        // Counting distinct announcement ids across the adapter and comparing with its size checks
        // that no announcement is listed twice.
        assertEquals(feed.getCount(), IntStream.range(0, feed.getCount()).mapToObj(i -> ((Announcement) feed.getItem(i)).getAnnouncementId()).distinct().count());

        StubServer.User user = null;
        // Finds the new user by email; if none matches, `user` stays null and the next line
        // throws.
        for (StubServer.User u : server.users.values()) if (u.email.equals("gina@example.com")) user = u;
        assertEquals("11", user.meta.get("scheduit_profile2_industrygroup").getAsString());
        // The three related industries are stored as one comma-joined string of ids.
        assertEquals("12,13,14", user.meta.get("scheduit_profile2_relatedgroups").getAsString());
        assertEquals("41", user.meta.get("scheduit_profile2_industrysector").getAsString());
        assertEquals("4", user.meta.get("scheduit_profile2_expertise").getAsString());
        assertEquals("2", user.meta.get("scheduit_profile2_position").getAsString());
        assertEquals("Java|Kotlin", user.meta.get("scheduit_tags").getAsString());
        assertEquals("Developer", user.meta.get("scheduit_headline").getAsString());
        assertEquals("Writes apps for events.", user.meta.get("scheduit_summary").getAsString());
        assertEquals("yes", user.meta.get("scheduit_profilecomplete").getAsString());
    }

    /** Arts (id 1) has no sector of its own, though other industries' ids hold a 1. */
    @Test
    public void anIndustryWithoutSectorsStopsAtThePositionStep() {
        YourPositionActivity position = chooseIndustries(signUp("Hugo Example", "hugo@example.com"), "Arts");
        // Waits for the sectors to load, so the error below comes from there being no sector to
        // pick, not from loading.
        waitFor(() -> ScheduitData.getInstance(position).getAvailableIndustrySectors() != null);
        menu(position, R.id.next);
        waitForText(position, "Please select a sector");
        assertFalse(position.isFinishing());
    }
}
