/*
 * Robolectric end-to-end tests of the home screen's announcement feed and schedule, run against a
 * StubServer held in the static `server`. The tests seed its `announcements` and `meetings` lists
 * and later read the same records back to check what the app sent. Each test creates users and
 * starts MainActivity signed in as one of them. It then drives views by clicks, spinner selections
 * and menu items, and waits on list adapters before asserting. `feed` and `schedule` fetch the
 * list views of the two fragments, `filter` picks a feed filter, and `announcementOf` builds
 * records in the server's JSON shape.
 */
package com.calvadex.scheduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.widget.PopupMenu;
import android.widget.AbsListView;
import android.widget.Spinner;

import com.calvadex.scheduit.Activities.AnnouncementDetailActivity;
import com.calvadex.scheduit.Activities.AnnouncementPlaceActivity;
import com.calvadex.scheduit.Activities.MainActivity;
import com.calvadex.scheduit.Activities.MasterActivity;
import com.calvadex.scheduit.Activities.MessageSend;
import com.calvadex.scheduit.Activities.NotificationsActivity;
import com.calvadex.scheduit.Fragments.AnnouncementsFragment;
import com.calvadex.scheduit.Fragments.ScheduleFragment;
import com.calvadex.scheduit.Objects.Announcement;
import com.calvadex.scheduit.Objects.Adapters.AdapterOwnAnnouncement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

import stubserver.StubServer;

public class HomeTest extends AppTest {

    /**
     * Finds the AnnouncementsFragment's list by the platform id android.R.id.list and casts it, so
     * the fragment must already have a view.
     */
    private static AbsListView feed(MainActivity main) {
        return (AbsListView) fragment(main, AnnouncementsFragment.class).getView().findViewById(android.R.id.list);
    }

    private static AbsListView schedule(MainActivity main) {
        return (AbsListView) fragment(main, ScheduleFragment.class).getView().findViewById(android.R.id.list);
    }

    /**
     * Clicks the feed's filter button, then passes the entry label, such as "Home" or "Nearby", to
     * `choose`.
     */
    private static void filter(MainActivity main, String type) {
        fragment(main, AnnouncementsFragment.class).getView().findViewById(R.id.btnAnnouncementsFilter).performClick();
        choose(type);
    }

    /**
     * Every meta value is a string, coordinates included, and `iso` is the location's country code
     * that the Home and Nearby tests vary. The name and id are derived from `comment`, so "Cancel
     * me" gives "Cancel me place" and "loc-Cancel me".
     */
    private static JsonObject announcementOf(StubServer.User user, String iso, String lat, String lng, String comment) {
        JsonObject meta = new JsonObject();
        meta.addProperty("scheduit_announcement_locationlat", lat);
        meta.addProperty("scheduit_announcement_locationlong", lng);
        meta.addProperty("scheduit_announcement_locationname", comment + " place");
        meta.addProperty("scheduit_announcement_locationid", "loc-" + comment);
        meta.addProperty("scheduit_announcement_locationiso", iso);
        // Start and end are fixed at 13:00 to 15:00 on one day, which the paging test expects to
        // see as "01:00 PM - 03:00 PM".
        meta.addProperty("scheduit_announcement_start", "2030-05-01 13:00:00");
        meta.addProperty("scheduit_announcement_end", "2030-05-01 15:00:00");
        meta.addProperty("scheduit_announcement_comment", comment);
        JsonObject a = new JsonObject();
        // The id is 5000 plus the current record count, so ids stay distinct only if each record
        // is added before the next is built. With 0 records the first gets "5000", and once it is
        // added the next gets "5001".
        a.addProperty("ID", String.valueOf(5000 + server.announcements.size()));
        a.addProperty("user_id", user.id);
        // Gson stores a null JsonElement as JSON null, so `event_id` is present with a null value
        // rather than absent.
        a.add("event_id", null);
        a.add("meta", meta);
        a.addProperty("status", "active");
        return a;
    }

    /** A posts an announcement; B finds it and asks for a meeting; A accepts; B sees it accepted. */
    @Test
    public void postFindRequestAndAcceptAMeeting() {
        // Both users share country and coordinates, which is why B is later told of A's
        // announcement as being "at home in its country".
        StubServer.User a = newUser("Ann Poster", "GB", "51.5", "-0.12");
        StubServer.User b = newUser("Ben Asker", "GB", "51.5", "-0.12");

        // `aFirst` stays effectively final for the lambda below, because `main` is reassigned
        // later in the test.
        MainActivity aFirst = startSignedIn(a);
        MainActivity main = aFirst;
        fragment(main, AnnouncementsFragment.class).getView().findViewById(R.id.btnAddAnnouncement).performClick();
        // Robolectric records started activities without launching them, so the test builds the
        // place picker itself from the recorded intent.
        Intent placeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        AnnouncementPlaceActivity place = Robolectric.buildActivity(AnnouncementPlaceActivity.class, placeIntent).setup().get();
        type(place, R.id.txtSearch, "excel");
        click(place, R.id.btnSearch);
        waitFor(() -> shows(place, "ExCeL London"));
        clickRow((AbsListView) place.findViewById(android.R.id.list), "ExCeL London");
        Intent detailIntent = shadowOf(place).getNextStartedActivityForResult().intent;
        AnnouncementDetailActivity detail = Robolectric.buildActivity(AnnouncementDetailActivity.class, detailIntent).setup().get();
        type(detail, R.id.txtComment, "Meet me by the entrance");
        menu(detail, R.id.send);
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Results are fed back by hand, innermost first: detail to place, which finishes on
        // RESULT_OK, and then place to the home, which then shows the new announcement.
        shadowOf(place).receiveResult(detailIntent, Activity.RESULT_OK, null);
        assertTrue(place.isFinishing());
        shadowOf(main).receiveResult(placeIntent, Activity.RESULT_OK, null);
        waitFor(() -> shows(aFirst, "Meet me by the entrance"));

        // The second user signs in; `bMain` is the final copy the wait's lambda needs.
        main = startSignedIn(b);
        MainActivity bMain = main;
        waitFor(() -> shows(bMain, "Meet me by the entrance"));
        // B, at home in its country, was told of it
        menu(main, R.id.notifications);
        NotificationsActivity notifications = next(main, NotificationsActivity.class);
        waitFor(() -> shows(notifications, "Ann Poster will be at ExCeL London"));
        clickRow((AbsListView) notifications.findViewById(android.R.id.list), "Ann Poster will be at ExCeL London");
        // The notification row and, next, the feed row both open a MasterActivity for the same
        // announcement.
        MasterActivity fromNotification = next(notifications, MasterActivity.class);
        waitForText(fromNotification, "Meet me by the entrance");
        clickRow(feed(main), "Meet me by the entrance");
        MasterActivity announcement = next(main, MasterActivity.class);
        assertTrue(shows(announcement, "Ann Poster"));
        assertTrue(shows(announcement, "ExCeL London"));
        click(announcement, R.id.btnAction);
        MessageSend request = next(announcement, MessageSend.class);
        Spinner times = (Spinner) request.findViewById(R.id.spnMeetingTimes);
        // More than one time must be offered, and position 1 is the one picked.
        assertTrue(times.getCount() > 1);
        times.setSelection(1);
        type(request, R.id.txtMessage, "Coffee?");
        menu(request, R.id.send);
        waitFor(request::isFinishing);
        // The request is taken as the last entry of `server.meetings`, so nothing else may add a
        // meeting between the send and this read.
        JsonObject meeting = server.meetings.get(server.meetings.size() - 1);
        assertEquals(b.id, meeting.get("requester").getAsInt());
        assertEquals("requested", meeting.get("status").getAsString());

        // A's own announcements can't be had this time; the meetings can still be chosen
        answer("/users/me/announcements", 500, SERVER_ERROR);
        main = startSignedIn(a);
        settle();
        Spinner scheduleType = (Spinner) fragment(main, ScheduleFragment.class).getView().findViewById(R.id.spnScheduleType);
        // Selection 1 is the meetings view; exactly one row, the request from B, must appear.
        scheduleType.setSelection(1);
        MainActivity aMain = main;
        waitFor(() -> schedule(aMain).getAdapter().getCount() == 1);
        clickRow(schedule(main), "Ben Asker");
        MasterActivity meetingView = next(main, MasterActivity.class);
        assertTrue(shows(meetingView, "Coffee?"));
        click(meetingView, R.id.btnAction);
        waitFor(meetingView::isFinishing);
        // `meeting` is the record read before, so this passes only if the accept changes that same
        // server record in place.
        assertEquals("accepted", meeting.get("status").getAsString());

        // Back as B, the meetings view shows the status and the requester's own wording for the
        // request.
        main = startSignedIn(b);
        settle();
        ((Spinner) fragment(main, ScheduleFragment.class).getView().findViewById(R.id.spnScheduleType)).setSelection(1);
        MainActivity bAgain = main;
        waitFor(() -> schedule(bAgain).getAdapter().getCount() == 1);
        assertTrue(shows(main, "accepted"));
        assertTrue(shows(main, "You have requested this meeting."));
    }

    @Test
    public void homeShowsTheUsersCountryAndPages() {
        StubServer.User user = newUser("Zed Pager", "ZZ", "10.0", "10.0");
        StubServer.User other = newUser("Other Poster", "ZZ", "10.0", "10.0");
        // Thirty records fill one page of 25 and a second of 5, as the waits for 25 and then 30
        // show.
        for (int i = 0; i < 30; i++) {
            server.announcements.add(announcementOf(other, "ZZ", "10.0", "10.0", "Paged " + i));
        }
        MainActivity main = startSignedIn(user);
        // Global, scrolled to its second page first
        ((android.widget.ListView) feed(main)).setSelection(24);
        waitFor(() -> feed(main).getAdapter().getCount() > 25);
        settle();
        ((android.widget.ListView) feed(main)).setSelection(0);

        // Switching to Home starts paging again from page one. The count falls back to exactly 25,
        // and a second scroll brings it to 30.
        filter(main, "Home");
        waitFor(() -> feed(main).getAdapter().getCount() == 25);
        assertTrue(shows(main, "01:00 PM - 03:00 PM"));
        ((android.widget.ListView) feed(main)).setSelection(24);
        waitFor(() -> feed(main).getAdapter().getCount() == 30);
        // Item 29 is the last one appended, so the two pages keep the server's order.
        assertEquals("Paged 29", ((Announcement) feed(main).getAdapter().getItem(29)).getMessage());
    }

    @Test
    public void nearbyPagesToo() {
        // The user's country differs from every record's, so anything Nearby lists here comes by
        // distance, not country.
        StubServer.User user = newUser("Yan Nearby", "YY", "20.0", "20.0");
        StubServer.User other = newUser("Near Poster", "XX", "20.0", "20.0");
        for (int i = 0; i < 25; i++) {
            server.announcements.add(announcementOf(other, "XX", "20.0", "20.0", "Near " + i));
        }
        // This record is 0.01 degrees off, and the check below expects it as the 26th result,
        // after the 25 at the exact point.
        server.announcements.add(announcementOf(other, "WW", "20.01", "20.01", "Just across the border"));
        MainActivity main = startSignedIn(user);

        // The coarse-location permission is granted and a fix set before Nearby is chosen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locateAt(main, 20.0, 20.0);
        filter(main, "Nearby");
        waitFor(() -> feed(main).getAdapter().getCount() == 25);
        // the next page comes when the list is scrolled to its end, as after a Home load
        ((android.widget.ListView) feed(main)).setSelection(24);
        waitFor(() -> feed(main).getAdapter().getCount() == 26);
        assertEquals("Just across the border", ((Announcement) feed(main).getAdapter().getItem(25)).getMessage());
    }

    @Test
    public void nearbyNeedsThePermissionAndAFix() {
        MainActivity main = startSignedIn(newUser("Nora Nowhere", "GB", "51.5", "-0.12"));
        // Without the permission the Nearby filter shows a prompt instead of results.
        filter(main, "Nearby");
        waitForText(main, "Enable location permission");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the permission but the network provider off, there is no fix, so a different prompt
        // shows and the feed stays empty.
        shadowOf(locationManager(main)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        filter(main, "Nearby");
        waitForText(main, "Enable location");
        assertEquals(0, feed(main).getAdapter().getCount());
    }

    @Test
    public void myAnnouncementsListAndCancel() throws Exception {
        StubServer.User user = newUser("Cara Canceller", "GB", "51.5", "-0.12");
        JsonObject mine = announcementOf(user, "GB", "51.5", "-0.12", "Cancel me");
        server.announcements.add(mine);
        MainActivity main = startSignedIn(user);
        AbsListView list = schedule(main);
        // The schedule's default view lists the user's own announcement as its only row.
        waitFor(() -> list.getChildCount() == 1);
        // Meetings, which can't be had, then My Announcements again: a tap on my announcement opens nothing
        answer("/users/me/meetings", 500, SERVER_ERROR);
        // Meetings are chosen while their request fails, then position 0 again, with `settle`
        // between steps so each reload finishes first.
        Spinner scheduleType = (Spinner) fragment(main, ScheduleFragment.class).getView().findViewById(R.id.spnScheduleType);
        scheduleType.setSelection(1);
        settle();
        scheduleType.setSelection(0);
        settle();
        clickRow(list, "Cancel me");
        list.getChildAt(0).findViewById(R.id.btnOverflow).performClick();
        // The adapter's private field `popupMenuListener` is read by reflection and called with a
        // fake cancel item instead of a tap on the popup's entry.
        Field listener = AdapterOwnAnnouncement.class.getDeclaredField("popupMenuListener");
        listener.setAccessible(true);
        ((PopupMenu.OnMenuItemClickListener) listener.get(list.getAdapter())).onMenuItemClick(new RoboMenuItem(R.id.cancel_announcement));
        // Confirms the dialog with its positive button. Afterwards the server record must read
        // "cancelled" and the list must be empty.
        press(DialogInterface.BUTTON_POSITIVE);
        waitForText(main, "Announcement cancelled successfully");
        assertEquals("cancelled", mine.get("status").getAsString());
        assertEquals(0, list.getAdapter().getCount());
    }
}
