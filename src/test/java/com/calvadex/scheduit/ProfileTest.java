/*
 * Drives the profile screen and the edit, place and settings screens it opens, under Robolectric,
 * for one user whose meta each test seeds through profile() and later reads back through stored().
 * A test acts on a screen, waits for it to finish or show a message, then checks the value the
 * save left in that meta. profile() must run first in every test, since it sets the shared user
 * field. Views are found by tag, by visible text, and by the background colour that marks a chosen
 * industry.
 */
package com.calvadex.scheduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Spinner;

import com.calvadex.scheduit.Activities.AnnouncementPlaceActivity;
import com.calvadex.scheduit.Activities.ChangePasswordActivity;
import com.calvadex.scheduit.Activities.MainActivity;
import com.calvadex.scheduit.Activities.NetworkingSettingsActivity;
import com.calvadex.scheduit.Activities.NotificationSettingsActivity;
import com.calvadex.scheduit.Activities.ProfileActivity;
import com.calvadex.scheduit.Activities.ProfileEditExpertisePositionActivity;
import com.calvadex.scheduit.Activities.ProfileEditHeadlineActivity;
import com.calvadex.scheduit.Activities.ProfileEditIndustry;
import com.calvadex.scheduit.Activities.ProfileEditSectorActivity;
import com.calvadex.scheduit.Activities.ProfileEditSkillsActivity;
import com.calvadex.scheduit.Activities.ProfileEditSummaryActivity;
import com.calvadex.scheduit.Activities.SettingsActivity;
import com.calvadex.scheduit.Utils.ScheduitData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import stubserver.StubServer;

public class ProfileTest extends AppTest {

    /**
     * Set by profile() and read by stored(). It is null until profile() runs, so a call to
     * stored() before that throws a NullPointerException.
     */
    private StubServer.User user;

    private ProfileActivity profile() {
        user = newUser("Pat Profile", "GB", "51.5", "-0.12");
        // The headline is seeded so the first test can find "Engineer" on screen. The empty tags
        // make the skills screen start with nothing chosen, which the Cloud loop in
        // editHeadlineSummaryAndSkills depends on.
        user.meta.addProperty("scheduit_headline", "Engineer");
        user.meta.addProperty("scheduit_summary", "Builds things.");
        user.meta.addProperty("scheduit_tags", "");
        MainActivity main = startSignedIn(user);
        menu(main, R.id.profile);
        return next(main, ProfileActivity.class);
    }

    private String stored(String key) {
        // A key the user's meta lacks reads as "", never null, so the assertEquals and equals
        // checks below always compare strings.
        return user.meta.has(key) ? user.meta.get(key).getAsString() : "";
    }

    /** The profile's edit button with that tag. */
    private static void edit(ProfileActivity profile, String tag) {
        // Searches only under the swipe-refresh layout. If no view there carries the tag,
        // findViewWithTag returns null and the click throws a NullPointerException.
        profile.findViewById(R.id.swipeRefreshLayout).findViewWithTag(tag).performClick();
    }

    /**
     * A row counts as chosen when the direct parent of its text view has a ColorDrawable
     * background equal to holo_blue_light. If the text is absent, this throws a
     * NullPointerException instead of returning false. If the parent has another kind of
     * background, it throws a ClassCastException.
     */
    private static boolean selected(Activity activity, String industry) {
        View cell = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View text = findText((ViewGroup) cell, industry);
        // ContextCompat resolves the resource to the same packed ARGB int that
        // ColorDrawable.getColor returns, so the two compare with ==.
        int blue = ContextCompat.getColor(activity, android.R.color.holo_blue_light);
        return ((ColorDrawable) ((View) text.getParent()).getBackground()).getColor() == blue;
    }

    /**
     * Searches depth-first, in child order, for the first TextView whose text equals the given
     * string exactly, case included. Returns null when nothing under the group matches.
     */
    private static View findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof android.widget.TextView && ((android.widget.TextView) child).getText().toString().equals(text)) return child;
            // When the match lies inside a child group, the search runs a second time to return
            // the view. Both runs give the same first match.
            if (child instanceof ViewGroup && findText((ViewGroup) child, text) != null) return findText((ViewGroup) child, text);
        }
        return null;
    }

    @Test
    public void viewTheProfileAndRefreshItFromTheServer() {
        ProfileActivity profile = profile();
        assertTrue(shows(profile, "Pat Profile"));
        assertTrue(shows(profile, "Engineer"));
        // These three values are not set by profile() itself. The assertions check that they reach
        // the screen from the user as created.
        assertTrue(shows(profile, "Marketing"));
        assertTrue(shows(profile, "Software"));
        assertTrue(shows(profile, "Mid-Level, Manager"));

        // The meta is changed on the server side directly, so only a refresh can bring it to the
        // screen. Expertise "5" is then shown as "Expert".
        user.meta.addProperty("scheduit_headline", "Chief engineer");
        user.meta.addProperty("scheduit_profile2_expertise", "5");
        profile.onRefresh();
        waitFor(() -> shows(profile, "Chief engineer"));
        assertTrue(shows(profile, "Expert, Manager"));

        // the industries can't be had: the pull still ends
        answer("/registration-data", 500, SERVER_ERROR);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) profile.findViewById(R.id.swipeRefreshLayout);
        // The spinner is turned on first, so the wait below passes only once the failed refresh
        // turns it off again. If it started off, the wait would pass at once and prove nothing.
        pull.setRefreshing(true);
        profile.onRefresh();
        waitFor(() -> !pull.isRefreshing());
    }

    @Test
    public void changeThePicture() {
        ProfileActivity profile = profile();
        // Granted before the click, because the test expects the click to start the chooser at
        // once rather than ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(profile, R.id.imgChangePicture);
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed to PNG gives real image bytes for the content resolver to
        // return for the picked URI.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The server names an upload "a" plus the user id, a dash and a counter, so for user 7 the
        // URL holds, for example, /uploads/a7-1000.jpg. The second wait then needs the app's
        // cached current user to carry the same URL.
        waitFor(() -> stored("avatar200").contains("/uploads/a" + user.id));
        waitFor(() -> stored("avatar200").equals(ScheduitData.getInstance(profile).getCurrentUser().getAvatar200()));
    }

    @Test
    public void editHeadlineSummaryAndSkills() {
        ProfileActivity profile = profile();
        edit(profile, "headline");
        ProfileEditHeadlineActivity headline = next(profile, ProfileEditHeadlineActivity.class);
        // An empty headline must be refused with a message while the screen stays open. The valid
        // text is saved only on the second try.
        type(headline, R.id.txtHeadline, "");
        menu(headline, R.id.save);
        waitForText(headline, "Headline cannot be empty");
        type(headline, R.id.txtHeadline, "Architect");
        menu(headline, R.id.save);
        waitFor(headline::isFinishing);
        assertEquals("Architect", stored("scheduit_headline"));

        edit(profile, "summary");
        ProfileEditSummaryActivity summary = next(profile, ProfileEditSummaryActivity.class);
        type(summary, R.id.txtSummary, "");
        menu(summary, R.id.save);
        waitForText(summary, "Summary cannot be empty");
        type(summary, R.id.txtSummary, "Designs systems.");
        menu(summary, R.id.save);
        waitFor(summary::isFinishing);
        assertEquals("Designs systems.", stored("scheduit_summary"));

        // Cloud chosen, then taken off again: no skill is left
        for (String tags : new String[]{"Cloud", ""}) {
            edit(profile, "skills");
            ProfileEditSkillsActivity skills = next(profile, ProfileEditSkillsActivity.class);
            // Each pass opens the skills screen anew and taps Cloud once. The first pass chooses
            // it and stores "Cloud"; the second takes it off and stores the empty string.
            tap(skills, "Cloud");
            menu(skills, R.id.save);
            waitFor(skills::isFinishing);
            assertEquals(tags, stored("scheduit_tags"));
        }
    }

    @Test
    public void editExpertiseSectorAndIndustries() {
        ProfileActivity profile = profile();
        edit(profile, "expertiseposition");
        ProfileEditExpertisePositionActivity levels = next(profile, ProfileEditExpertisePositionActivity.class);
        ((Spinner) levels.findViewById(R.id.spnExpertise)).setSelection(4);
        ((Spinner) levels.findViewById(R.id.spnPosition)).setSelection(3);
        menu(levels, R.id.save);
        waitFor(levels::isFinishing);
        // Spinner positions start at 0 and stored levels at 1: expertise position 4 is stored as
        // "5", and position 3 of the position spinner as "4".
        assertEquals("5", stored("scheduit_profile2_expertise"));
        assertEquals("4", stored("scheduit_profile2_position"));

        edit(profile, "sector");
        ProfileEditSectorActivity sector = next(profile, ProfileEditSectorActivity.class);
        Spinner sectors = (Spinner) sector.findViewById(R.id.spnSector);
        // The sectors arrive after the screen opens, so the selection waits until all three are
        // listed. Choosing the one at position 2 stores sector "45".
        waitFor(() -> sectors.getCount() == 3);
        sectors.setSelection(2);
        menu(sector, R.id.save);
        waitFor(sector::isFinishing);
        assertEquals("45", stored("scheduit_profile2_industrysector"));

        // the main industry, then a sector of it; the current one shows chosen
        edit(profile, "industry");
        ProfileEditIndustry industry = next(profile, ProfileEditIndustry.class);
        waitFor(() -> shows(industry, "Finance"));
        assertTrue(selected(industry, "Information Technology"));
        // Arts (id 1) has no sector, though "11" holds a 1
        tap(industry, "Arts");
        // The menu item with id 1 opens the sector screen for the industry just tapped.
        menu(industry, 1);
        Spinner artsSectors = (Spinner) next(industry, ProfileEditSectorActivity.class).findViewById(R.id.spnSector);
        // The adapter must be set before the count is checked. Without an adapter the count is
        // also 0, so asserting at once would pass even if the sectors were never loaded.
        waitFor(() -> artsSectors.getAdapter() != null);
        assertEquals(0, artsSectors.getCount());
        tap(industry, "Finance");
        // Tapping Finance leaves Information Technology no longer marked, so the main-industry
        // screen keeps a single choice.
        assertFalse(selected(industry, "Information Technology"));
        menu(industry, 1);
        ProfileEditSectorActivity financeSector = next(industry, ProfileEditSectorActivity.class);
        Spinner financeSectors = (Spinner) financeSector.findViewById(R.id.spnSector);
        waitFor(() -> financeSectors.getCount() == 2);
        financeSectors.setSelection(1);
        menu(financeSector, R.id.save);
        waitFor(financeSector::isFinishing);
        assertEquals("12", stored("scheduit_profile2_industrygroup"));
        assertEquals("44", stored("scheduit_profile2_industrysector"));

        // the three related ones start as they are
        edit(profile, "industries");
        ProfileEditIndustry related = next(profile, ProfileEditIndustry.class);
        waitFor(() -> shows(related, "Healthcare"));
        assertTrue(selected(related, "Marketing"));
        // Taking Marketing off leaves fewer than three chosen, so the save is refused with a
        // message. Adding Healthcare brings the count back to three.
        tap(related, "Marketing");
        menu(related, 2);
        waitForText(related, "Please select 3 industries");
        tap(related, "Healthcare");
        menu(related, 2);
        waitFor(related::isFinishing);
        // The related groups are stored as one comma-joined string of group ids.
        assertEquals("11,12,14", stored("scheduit_profile2_relatedgroups"));

        // so they stay after a refresh from the server
        profile.onRefresh();
        // Lets the refresh finish before the screen is opened again, so the checks read the
        // refreshed user.
        settle();
        edit(profile, "industries");
        ProfileEditIndustry refreshed = next(profile, ProfileEditIndustry.class);
        waitFor(() -> shows(refreshed, "Healthcare"));
        assertTrue(selected(refreshed, "Healthcare"));
        assertFalse(selected(refreshed, "Arts"));
    }

    @Test
    public void setTheHomeLocation() {
        ProfileActivity profile = profile();
        edit(profile, "location");
        Intent placeIntent = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("PROFILE", placeIntent.getStringExtra("CALLER"));
        // Robolectric records started activities without launching them, so the place screen is
        // built by hand from the captured intent.
        AnnouncementPlaceActivity place = Robolectric.buildActivity(AnnouncementPlaceActivity.class, placeIntent).setup().get();
        // The server's place search matches names by case-insensitive substring. So this query
        // finds nothing, and "paris" below finds Paris, France.
        type(place, R.id.txtSearch, "nowhere at all");
        click(place, R.id.btnSearch);
        waitForText(place, "No places found");
        type(place, R.id.txtSearch, "paris");
        click(place, R.id.btnSearch);
        waitFor(() -> shows(place, "Paris, France"));
        clickRow((AbsListView) place.findViewById(android.R.id.list), "Paris, France");
        assertTrue(place.isFinishing());
        // Robolectric does not route the place screen's result back on its own, so the profile is
        // handed it here.
        shadowOf(profile).receiveResult(placeIntent, Activity.RESULT_OK, shadowOf(place).getResultIntent());
        waitFor(() -> stored("scheduit_homelocationname").equals("Paris, France"));
        assertEquals("FR", stored("scheduit_homelocationiso"));
        assertTrue(shows(profile, "Paris, France"));
    }

    @Test
    public void settingsPasswordAlertsAndNetworking() {
        ProfileActivity profile = profile();
        menu(profile, R.id.settings);
        SettingsActivity settings = next(profile, SettingsActivity.class);

        clickRow((AbsListView) settings.findViewById(R.id.lvSettings), "Change Password");
        ChangePasswordActivity password = next(settings, ChangePasswordActivity.class);
        // The server checks the old password before the length. Expecting the length message here,
        // with a wrong old password, means the screen must check the length first.
        type(password, R.id.txtOldPassword, "wrong-password");
        type(password, R.id.txtNewPassword, "short");
        click(password, R.id.btnChangePassword);
        waitForText(password, "Password must be at least 8 characters long");
        type(password, R.id.txtNewPassword, "a-new-password");
        click(password, R.id.btnChangePassword);
        waitForText(password, "Username or password is incorrect");
        type(password, R.id.txtOldPassword, "password");
        click(password, R.id.btnChangePassword);
        waitFor(password::isFinishing);
        // The server keeps SHA-256 hex hashes, so the new password is compared through the same
        // hash.
        assertEquals(StubServer.hash("a-new-password"), user.passwordHash);
        // The profile is resumed by hand, as Robolectric does not bring it back when the screens
        // above it finish. The confirmation is expected on that resume.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(profile);
        waitForText(profile, "Password changed");

        clickRow((AbsListView) settings.findViewById(R.id.lvSettings), "Notifications");
        NotificationSettingsActivity alerts = next(settings, NotificationSettingsActivity.class);
        // The server reports level 1 when a user has no stored alert level, and the screen shows
        // that as "Few". Below, "Many" stores 2 and "None" stores 0.
        waitFor(() -> shows(alerts, "Few"));
        click(alerts, R.id.llEmailSettingHolder);
        choose("Many");
        waitFor(() -> stored("scheduit_emailalerts_announcements").equals("2"));
        click(alerts, R.id.llAppSettingHolder);
        choose("None");
        waitFor(() -> stored("scheduit_pushalerts_announcements").equals("0"));

        clickRow((AbsListView) settings.findViewById(R.id.lvSettings), "Networking");
        NetworkingSettingsActivity networking = next(settings, NetworkingSettingsActivity.class);
        // The switch starts off for this user. One click on its row must store "1" and also update
        // the app's cached current user.
        assertFalse(((android.widget.Switch) networking.findViewById(R.id.swcOpenNetworker)).isChecked());
        click(networking, R.id.llOpenNetworkerHolder);
        waitFor(() -> stored("scheduit_opennetworker").equals("1"));
        assertTrue(ScheduitData.getInstance(networking).getCurrentUser().isOpenNetworker());
    }
}
