/*
 * Drives the app under Robolectric through one event's screens as a signed-in user sees them:
 * subscribing by code from the discovery list or the menu, unsubscribing, the agenda with tracks,
 * sessions, session poll and questions, the event poll, and exhibitors, links, map and programme
 * download. A test reaches the event through discover, for a user with no event, or
 * attendeeOnTheEvent, for a user already in TECH_SUMMIT's attendance. Each following screen is
 * built from the intent the one before started. Checks read shown texts, the stub server's
 * attendance, votes and questions, and the ScheduitData singleton's selected event.
 */
package com.calvadex.scheduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;

import com.calvadex.scheduit.Activities.EventAgendaActivity;
import com.calvadex.scheduit.Activities.EventAgendaListActivity;
import com.calvadex.scheduit.Activities.EventCreateActivity;
import com.calvadex.scheduit.Activities.EventDiscoveryActivity;
import com.calvadex.scheduit.Activities.EventExhibitorActivity;
import com.calvadex.scheduit.Activities.EventExhibitorListActivity;
import com.calvadex.scheduit.Activities.EventPollActivity;
import com.calvadex.scheduit.Activities.EventSessionActivity;
import com.calvadex.scheduit.Activities.EventSessionQuestionActivity;
import com.calvadex.scheduit.Activities.EventSubscribeActivity;
import com.calvadex.scheduit.Activities.EventViewActivity;
import com.calvadex.scheduit.Activities.MainActivity;
import com.calvadex.scheduit.Activities.MapActivity;
import com.calvadex.scheduit.Activities.WebActivity;
import com.calvadex.scheduit.Fragments.AnnouncementsFragment;
import com.calvadex.scheduit.Utils.ScheduitData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class EventTest extends AppTest {

    /**
     * Seeded id of "Tech Summit 2030", the key into the server's attendance sets.
     */
    private static final int TECH_SUMMIT = 501;

    /** From the feed's empty Event mode to the discovery list. */
    private static EventDiscoveryActivity discover(MainActivity main) {
        View feed = fragment(main, AnnouncementsFragment.class).getView();
        feed.findViewById(R.id.btnAnnouncementsFilter).performClick();
        choose("Event");
        assertEquals(View.VISIBLE, feed.findViewById(R.id.rlNoEventHolder).getVisibility());
        feed.findViewById(R.id.btnDiscoverEvents).performClick();
        EventDiscoveryActivity discovery = next(main, EventDiscoveryActivity.class);
        waitFor(() -> shows(discovery, "Tech Summit 2030"));
        return discovery;
    }

    /** A user the server counts among the Tech Summit's attendees, on the event's screen. */
    private static EventViewActivity attendeeOnTheEvent(String name) {
        StubServer.User user = newUser(name, "GB", "51.5", "0.03");
        // Enrolling on the server before sign-in lets the feed's Event filter show the event, and
        // its status button then leads to discovery.
        server.attendance.get(TECH_SUMMIT).add(user.id);
        MainActivity main = startSignedIn(user);
        // signed in, the feed's Event filter has the user's event
        View feed = fragment(main, AnnouncementsFragment.class).getView();
        feed.findViewById(R.id.btnAnnouncementsFilter).performClick();
        choose("Event");
        assertTrue(shows(main, "Tech Summit 2030"));
        feed.findViewById(R.id.btnEventStatus).performClick();
        EventDiscoveryActivity discovery = next(main, EventDiscoveryActivity.class);
        waitFor(() -> shows(discovery, "Tech Summit 2030"));
        tap(discovery, "Tech Summit 2030");
        EventViewActivity event = next(discovery, EventViewActivity.class);
        waitForText(event, "Unsubscribe");
        settle();
        return event;
    }

    /**
     * Counts Button views in the tree, the root included; the poll test uses it to tell open
     * answer buttons from results.
     */
    private static int buttons(View view) {
        int count = view instanceof Button ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += buttons(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    @Test
    public void discoverSubscribeAndSeeTheEventsAnnouncements() {
        StubServer.User user = newUser("Dora Discoverer", "GB", "51.5", "0.03");
        MainActivity main = startSignedIn(user);
        EventDiscoveryActivity discovery = discover(main);
        assertTrue(shows(discovery, "Fintech Forum 2030"));
        tap(discovery, "Tech Summit 2030");
        // Discovery starts the event screen for a result, so the intent is kept to build the
        // screen and later to return that result.
        Intent eventIntent = shadowOf(discovery).getNextStartedActivityForResult().intent;
        EventViewActivity event = Robolectric.buildActivity(EventViewActivity.class, eventIntent).setup().get();

        // For a user not subscribed the action button asks for an event code; a wrong code shows a
        // message, the right one subscribes.
        click(event, R.id.btnAction);
        EditText code = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtEventCode);
        code.setText("fintech");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForText(event, "Event code is not valid");
        click(event, R.id.btnAction);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtEventCode)).setText("TechSummit");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForText(event, "Unsubscribe");
        assertTrue(server.attendance.get(TECH_SUMMIT).contains(user.id));
        // Typed as "TechSummit", the code is held lowercased on the selected event.
        assertEquals("techsummit", ScheduitData.getInstance(event).getSelectedEvent().getEventCode());

        // The announcements button finishes with result code 100; delivering that to discovery
        // makes it finish too.
        click(event, R.id.btnAnnouncements);
        assertEquals(100, shadowOf(event).getResultCode());
        shadowOf(discovery).receiveResult(eventIntent, 100, null);
        assertTrue(discovery.isFinishing());
        // back on the feed, in Event mode
        fragment(main, AnnouncementsFragment.class).onResume();
        waitFor(() -> shows(main, "Happy to talk about funding."));
        assertTrue(shows(main, "Tech Summit 2030"));
        assertFalse(shows(main, "Coffee in Manhattan?"));
    }

    @Test
    public void subscribeByCodeFromTheMenu() {
        StubServer.User user = newUser("Sam Subscriber", "GB", "51.5", "0.03");
        MainActivity main = startSignedIn(user);
        menu(main, R.id.subscribe_event);
        EventSubscribeActivity subscribe = next(main, EventSubscribeActivity.class);
        // An empty code is refused with a message; an unknown code is reported as not found.
        menu(subscribe, R.id.subscribe);
        waitForText(subscribe, "Event code cannot be empty");
        type(subscribe, R.id.txtEventCode, "nosuchevent");
        menu(subscribe, R.id.subscribe);
        waitForText(subscribe, "Event not found");

        click(subscribe, R.id.btnCreateEvent);
        EventCreateActivity create = next(subscribe, EventCreateActivity.class);
        assertTrue(shows(create, "To create an event of your own"));

        // The subscribe screen still runs under the create screen, so its field can be typed in
        // again.
        type(subscribe, R.id.txtEventCode, "TechSummit");
        menu(subscribe, R.id.subscribe);
        // A valid code subscribes on the server, finishes this screen and starts the event screen;
        // the new user ends with exactly one subscribed event.
        waitFor(subscribe::isFinishing);
        assertTrue(server.attendance.get(TECH_SUMMIT).contains(user.id));
        EventViewActivity event = next(subscribe, EventViewActivity.class);
        assertTrue(shows(event, "Tech Summit 2030"));
        assertTrue(shows(event, "Unsubscribe"));
        assertEquals(1, ScheduitData.getInstance(event).getSubscribedEvents().size());
    }

    @Test
    public void unsubscribe() {
        EventViewActivity event = attendeeOnTheEvent("Una Unsubscriber");
        int userId = ScheduitData.getInstance(event).getCurrentUser().getUserId();
        // For a subscriber the action button asks to confirm; accepting unsubscribes on the
        // server, finishes with RESULT_OK and SUBSCRIBED false, and clears the selected event.
        click(event, R.id.btnAction);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !server.attendance.get(TECH_SUMMIT).contains(userId));
        assertTrue(event.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(event).getResultCode());
        assertFalse(shadowOf(event).getResultIntent().getBooleanExtra("SUBSCRIBED", true));
        assertEquals(null, ScheduitData.getInstance(event).getSelectedEvent());
    }

    @Test
    public void agendaSessionPollAndQuestion() {
        EventViewActivity event = attendeeOnTheEvent("Aga Agenda");
        int userId = ScheduitData.getInstance(event).getCurrentUser().getUserId();
        click(event, R.id.btnAgenda);
        EventAgendaListActivity tracks = next(event, EventAgendaListActivity.class);
        assertTrue(shows(tracks, "Workshops"));
        clickRow((AbsListView) tracks.findViewById(R.id.list), "All Tracks");
        EventAgendaActivity agenda = next(tracks, EventAgendaActivity.class);
        assertTrue(shows(agenda, "Day 1 - "));
        assertTrue(shows(agenda, "Day 2 - "));
        assertTrue(shows(agenda, "Hands-on security"));
        assertTrue(shows(agenda, "Main Stage"));

        // one track alone
        clickRow((AbsListView) tracks.findViewById(R.id.list), "Workshops");
        EventAgendaActivity workshops = next(tracks, EventAgendaActivity.class);
        assertTrue(shows(workshops, "Hands-on security"));
        // its two 14:00 sessions in date order
        AbsListView workshopDays = (AbsListView) workshops.findViewById(android.R.id.list);
        // Rows 0 and 2 are the day headers, each followed by one session, so day 1's session comes
        // first.
        assertTrue(find(workshopDays.getChildAt(0), "Day 1 - "));
        assertTrue(find(workshopDays.getChildAt(2), "Day 2 - "));
        assertFalse(shows(workshops, "Opening keynote"));

        tap(agenda, "Opening keynote");
        EventSessionActivity session = next(agenda, EventSessionActivity.class);
        assertTrue(shows(session, "Alice Smith"));
        // the first track's session poll
        waitForText(session, "How secure is your company?");
        // Tapping an answer votes; the server records 912 under the user's id joined by a colon to
        // 811.
        tap(session, "Somewhat");
        // while the answers slide out, none takes a second vote
        assertFalse(findView(session.getWindow().getDecorView(), "Very").isEnabled());
        waitFor(() -> Integer.valueOf(912).equals(server.votes.get(userId + ":811")));

        click(session, R.id.btnSubmitQuestion);
        EventSessionQuestionActivity question = next(session, EventSessionQuestionActivity.class);
        // An empty question is refused locally; a typed one must become the last entry in the
        // server's sessionQuestions.
        menu(question, R.id.submit);
        waitForText(question, "Question cannot be empty");
        type(question, R.id.txtQuestion, "Which tools do you use?");
        menu(question, R.id.submit);
        waitForText(question, "Question submitted successfully");
        assertEquals("Which tools do you use?", server.sessionQuestions.get(server.sessionQuestions.size() - 1).get("question").getAsString());
    }

    @Test
    public void voteInTheEventPollOnce() {
        EventViewActivity event = attendeeOnTheEvent("Vic Voter");
        int userId = ScheduitData.getInstance(event).getCurrentUser().getUserId();
        click(event, R.id.btnPolls);
        EventPollActivity poll = next(event, EventPollActivity.class);
        waitForText(poll, "Which track do you prefer?");
        // Before voting, the poll shows its two answers as buttons.
        assertEquals(2, buttons(poll.findViewById(R.id.holder)));
        tap(poll, "Workshops");
        waitFor(() -> Integer.valueOf(902).equals(server.votes.get(userId + ":801")));

        // voted already: the results, no buttons
        EventPollActivity again = Robolectric.buildActivity(EventPollActivity.class).setup().get();
        waitForText(again, "Which track do you prefer?");
        assertEquals(0, buttons(again.findViewById(R.id.holder)));
        assertEquals(902, ScheduitData.getInstance(again).getSelectedEvent().getPolls().get(0).getQuestions().get(0).getUserAnswerId());

        // the poll can't be fetched: the one kept shows
        answer("/events/techsummit", 500, SERVER_ERROR);
        EventPollActivity offline = Robolectric.buildActivity(EventPollActivity.class).setup().get();
        waitForText(offline, "Which track do you prefer?");
        assertEquals(902, ScheduitData.getInstance(offline).getSelectedEvent().getPolls().get(0).getQuestions().get(0).getUserAnswerId());
    }

    @Test
    public void sponsorsWebsiteHashtagMapAndDocument() {
        EventViewActivity event = attendeeOnTheEvent("Spo Sponsor");
        click(event, R.id.btnExhibitors);
        EventExhibitorListActivity list = next(event, EventExhibitorListActivity.class);
        clickRow((AbsListView) list.findViewById(android.R.id.list), "Beta Bank");
        EventExhibitorActivity exhibitor = next(list, EventExhibitorActivity.class);
        assertTrue(shows(exhibitor, "Stand B2"));
        assertTrue(shows(exhibitor, "Banking for start-ups."));

        // The event screen still runs beneath the others, so its links are clicked in turn, each
        // read off its next started intent: website and hashtag as URL extras, the venue map's
        // button as a geo URI, the programme as ACTION_VIEW of the PDF.
        click(event, R.id.llWebsiteHolder);
        assertEquals("https://techsummit.example.org", next(event, WebActivity.class).getIntent().getStringExtra("URL"));
        click(event, R.id.llHashtagHolder);
        assertEquals("http://www.twitter.com/search?q=techsummit", shadowOf(event).getNextStartedActivity().getStringExtra("URL"));
        click(event, R.id.llMapsHolder);
        MapActivity map = next(event, MapActivity.class);
        assertTrue(shows(map, "ExCeL London"));
        click(map, R.id.btnOpenMap);
        assertTrue(shadowOf(map).getNextStartedActivity().getData().toString().startsWith("geo:51.5085,0.0295"));
        click(event, R.id.btnDownload);
        Intent download = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://techsummit.example.org/programme.pdf", download.getData().toString());
    }
}
