/*
 * Drives the app under Robolectric through an event's attendee features: the flipping attendee
 * cards with their search, Schedumeter dialog and word clouds, the paged attendee list, and
 * sharing the event to Twitter and LinkedIn. Each test makes its own stub-server user and reaches
 * the event's screen through onTheEvent, which signs in, switches the feed to Event mode and picks
 * the event from the discovery list. Later screens are built from the intents the previous screen
 * started. Checks read both the shown texts and the stub server's recorded state.
 */
package com.calvadex.scheduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvadex.scheduit.Activities.EventAttendeesActivity;
import com.calvadex.scheduit.Activities.EventDiscoveryActivity;
import com.calvadex.scheduit.Activities.EventViewActivity;
import com.calvadex.scheduit.Activities.MasterActivity;
import com.calvadex.scheduit.Activities.UserFlippingActivity;
import com.calvadex.scheduit.Fragments.AnnouncementsFragment;
import com.calvadex.scheduit.LoggedOutActivities.LinkedInActivity;
import com.calvadex.scheduit.Utils.ScheduitData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.flipview.FlipView;
import stubserver.StubServer;

public class AttendeesTest extends AppTest {

    /** The user, an attendee of the event, on the event's screen from the discovery list. */
    private static EventViewActivity onTheEvent(StubServer.User user, int eventId, String eventName) {
        // Putting the user's id into the server's attendance set before signing in makes the event
        // screen treat them as subscribed, hence the wait for "Unsubscribe";
        // attendance.get(eventId) has to return a set for that id.
        server.attendance.get(eventId).add(user.id);
        android.view.View feed = fragment(startSignedIn(user), AnnouncementsFragment.class).getView();
        // Choosing Event in the feed's filter dialog is what brings the discover-events button
        // into view.
        feed.findViewById(R.id.btnAnnouncementsFilter).performClick();
        choose("Event");
        feed.findViewById(R.id.btnDiscoverEvents).performClick();
        EventDiscoveryActivity discovery = next((Activity) feed.getContext(), EventDiscoveryActivity.class);
        waitFor(() -> shows(discovery, eventName));
        tap(discovery, eventName);
        EventViewActivity event = next(discovery, EventViewActivity.class);
        waitForText(event, "Unsubscribe");
        // Waiting until no call runs and no progress dialog shows lets each test start from a
        // screen with nothing still loading.
        settle();
        return event;
    }

    /**
     * Hands an ACTION_SEARCH intent with the keywords as SearchManager.QUERY to the running
     * activity through the controller, so the same instance receives it as a new intent.
     */
    private static void search(ActivityController<UserFlippingActivity> controller, String keywords) {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, keywords);
        controller.newIntent(intent);
    }

    @Test
    public void flipThroughSearchAndOpenAnAttendee() {
        EventViewActivity event = onTheEvent(newUser("Flo Flipper", "GB", "51.5", "0.03"), 501, "Tech Summit 2030");
        click(event, R.id.btnSuggestedUsers);
        // The intent is taken by hand rather than through next, so that a controller is kept for
        // delivering search intents later.
        Intent intent = shadowOf(event).getNextStartedActivity();
        ActivityController<UserFlippingActivity> controller;
        // on a device the menu is there before the network answers
        synchronized (server) {
            // Built, and its menu awaited, under the server's monitor, the lock newUser also
            // holds; menuCreated confirms the search view exists before any search is sent.
            controller = Robolectric.buildActivity(UserFlippingActivity.class, intent).setup();
            waitFor(() -> menuCreated(controller.get()));
        }
        UserFlippingActivity flipping = controller.get();
        FlipView cards = (FlipView) flipping.findViewById(R.id.fvUsers);
        waitFor(() -> shows(flipping, "Alice Smith"));
        // the word cloud of the card: main and related industries
        waitForText(flipping, "Information Technology");
        cards.flipTo(1);
        assertTrue(shows(flipping, "Bob Jones"));

        // The Schedumeter dialog is dismissed so that settle, which waits until no shown dialog is
        // still showing, is not held by it.
        click(flipping, R.id.imgScheduMeter);
        assertTrue(shows((android.app.Dialog) ShadowDialog.getLatestDialog(), "Schedumeter"));
        ShadowDialog.getLatestDialog().dismiss();

        search(controller, "banker");
        // Bob's card shows already since the flip: the search's answer comes first
        settle();
        // Bob's card already shows, so the wait also needs a single card and no Alice; it passes
        // only once the search results replaced the full list.
        waitFor(() -> cards.getChildCount() == 1 && shows(flipping, "Bob Jones") && !shows(flipping, "Alice Smith"));
        click(flipping, R.id.btnViewProfile);
        // The profile screen must show Bob's name, his "Banker" text and a message action.
        MasterActivity profile = next(flipping, MasterActivity.class);
        assertTrue(shows(profile, "Bob Jones"));
        assertTrue(shows(profile, "Banker"));
        assertTrue(shows(profile, "Send message"));


        // the search is undone: everybody again
        flipping.invalidateOptionsMenu();
        // menu() calls onOptionsItemSelected with a RoboMenuItem for reset, with no real menu tap;
        // the full list, Alice included, must come back.
        menu(flipping, R.id.reset);
        waitForText(flipping, "Alice Smith");
    }

    @Test
    public void aSearchThatMatchesNobodySaysSo() {
        EventViewActivity event = onTheEvent(newUser("Sid Searcher", "GB", "51.5", "0.03"), 501, "Tech Summit 2030");
        click(event, R.id.btnSuggestedUsers);
        ActivityController<UserFlippingActivity> controller;
        synchronized (server) {
            controller = Robolectric.buildActivity(UserFlippingActivity.class, shadowOf(event).getNextStartedActivity()).setup();
            waitFor(() -> menuCreated(controller.get()));
        }
        waitFor(() -> shows(controller.get(), "Alice Smith"));
        search(controller, "nobody-has-this-word");
        waitForText(controller.get(), "No attendees found");

        // an answer without the attendees, and no event chosen: nothing is left loading
        answer("/users", 200, "{}");
        search(controller, "anyone");
        settle();
        // Clearing the selected event on the shared ScheduitData singleton makes the activity
        // built next start with no event.
        ScheduitData.getInstance(event).setSelectedEvent(null);
        Robolectric.buildActivity(UserFlippingActivity.class).setup();
        settle();
    }

    /**
     * A missing field fails the test through AssertionError instead of letting waitFor time out.
     */
    private static boolean menuCreated(UserFlippingActivity activity) {
        try {
            java.lang.reflect.Field searchView = UserFlippingActivity.class.getDeclaredField("searchView");
            searchView.setAccessible(true);
            return searchView.get(activity) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Looks in the dialog's own window, whose views are not under the activity's decor view;
     * unlike the inherited shows, it does not idle the main looper first.
     */
    private static boolean shows(android.app.Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    /** The card is drawn again, and flipped to Bob and back, before the word clouds answer. */
    @Test
    public void aCardShowsItsOwnWordsOnce() throws Exception {
        EventViewActivity event = onTheEvent(newUser("Wes Worder", "GB", "51.5", "0.03"), 501, "Tech Summit 2030");
        click(event, R.id.btnSuggestedUsers);
        // The latch holds every /wordcloud request until countDown, or 10 seconds at most, so
        // cards are bound and flipped while their clouds are pending.
        CountDownLatch clouds = new CountDownLatch(1);
        client().interceptors().add(chain -> {
            try {
                // Interceptors run on OkHttp's threads, so the await blocks only the network call,
                // not the main looper that waitFor keeps idling.
                if (chain.request().httpUrl().encodedPath().endsWith("/wordcloud")) clouds.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            return chain.proceed(chain.request());
        });
        UserFlippingActivity flipping;
        synchronized (server) {
            flipping = next(event, UserFlippingActivity.class);
        }
        waitFor(() -> shows(flipping, "Alice Smith"));
        FlipView cards = (FlipView) flipping.findViewById(R.id.fvUsers);
        // Flipping to Bob and back binds Alice's card again before any cloud answers, so more than
        // one pending answer may target it.
        cards.flipTo(1);
        cards.flipTo(0);
        clouds.countDown();
        settle();
        List<String> words = words(flipping);
        assertTrue(words.size() > 0);
        // A word added once per pending answer would make the distinct count smaller than the
        // size.
        assertEquals(words.size(), words.stream().distinct().count());
        // drawn again from the words kept for Alice
        cards.flipTo(1);
        cards.flipTo(0);
        assertEquals(words, words(flipping));
    }

    private static List<String> words(UserFlippingActivity flipping) {
        ViewGroup cloud = (ViewGroup) flipping.findViewById(R.id.flTopSkills);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < cloud.getChildCount(); i++) words.add(((TextView) cloud.getChildAt(i)).getText().toString());
        return words;
    }

    @Test
    public void anEventWithNobodyElseSaysSo() {
        // Clearing event 502's attendance before onTheEvent adds this user leaves them its only
        // attendee.
        StubServer.User lonely = newUser("Lone Attendee", "US", "40.7", "-74.0");
        server.attendance.get(502).clear();
        EventViewActivity event = onTheEvent(lonely, 502, "Fintech Forum 2030");
        click(event, R.id.btnSuggestedUsers);
        UserFlippingActivity flipping;
        synchronized (server) {
            flipping = next(event, UserFlippingActivity.class);
        }
        waitForText(flipping, "There are currently no attendees going to this event");
    }

    @Test
    public void theAttendeeListPagesAndRefreshes() {
        // Twenty-six more users give the server more than the first page of 25 rows the list
        // loads.
        for (int i = 0; i < 26; i++) newUser("Near Attendee " + i, "GB", "51.5085", "0.0295");
        EventViewActivity event = onTheEvent(newUser("Lia Lister", "GB", "51.5", "0.03"), 501, "Tech Summit 2030");
        click(event, R.id.btnAttendees);
        EventAttendeesActivity list = next(event, EventAttendeesActivity.class);
        ListView users = (ListView) list.findViewById(android.R.id.list);
        waitFor(() -> users.getAdapter().getCount() == 25);
        // Selecting row 24, the last of the first page, scrolls to the end, which makes the list
        // ask for the next page.
        users.setSelection(24);
        waitFor(() -> users.getAdapter().getCount() > 25);
        int all = users.getAdapter().getCount();

        // a refresh starts again from the first page, and paging goes on from there
        list.onRefresh();
        users.setSelection(24);
        waitFor(() -> users.getAdapter().getCount() == all);
    }

    @Test
    public void shareToTwitter() {
        EventViewActivity event = onTheEvent(newUser("Tia Tweeter", "GB", "51.5", "0.03"), 501, "Tech Summit 2030");
        menu(event, R.id.share);
        choose("Twitter");
        Intent tweet = shadowOf(event).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("I'm signed in at Tech Summit 2030"));
        // Returning RESULT_OK for the send intent, as the share app would, is what makes the
        // screen report the share.
        shadowOf(event).receiveResult(tweet, Activity.RESULT_OK, null);
        waitForText(event, "Event shared to Twitter");
    }

    /** Shares to LinkedIn with the token it has, after getting one when it has none or a stale one. */
    private static void shareToLinkedIn(EventViewActivity event, String text) {
        menu(event, R.id.share);
        choose("LinkedIn");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtShare)).setText(text);
        // Noting the count first proves that without a token nothing is posted: the positive
        // button only sends the user to LinkedInActivity for one.
        int shared = server.linkedInShares.size();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent[] started = new Intent[1];
        // Each poll takes the next started intent off the queue, skipping others until a
        // LinkedInActivity one appears; the one-element array carries it out of the lambda.
        waitFor(() -> (started[0] = shadowOf(event).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(LinkedInActivity.class.getName()));
        assertTrue(started[0].getBooleanExtra("NEED_TOKEN_ONLY", false));
        assertEquals(shared, server.linkedInShares.size());

        LinkedInActivity linkedIn = Robolectric.buildActivity(LinkedInActivity.class, started[0]).setup().get();
        waitFor(linkedIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(linkedIn).getResultCode());
        // Handing LinkedInActivity's result back to the event screen posts the share exactly once,
        // with the typed text.
        shadowOf(event).receiveResult(started[0], Activity.RESULT_OK, null);
        waitFor(() -> server.linkedInShares.size() == shared + 1);
        waitForText(event, "Event shared to LinkedIn");
        assertEquals(text, server.linkedInShares.get(server.linkedInShares.size() - 1));
    }

    @Test
    public void shareToLinkedInGetsATokenFirst() {
        EventViewActivity event = onTheEvent(newUser("Lin Linker", "GB", "51.5", "0.03"), 501, "Tech Summit 2030");
        menu(event, R.id.share);
        choose("LinkedIn");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtShare)).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForText(event, "Sharing cannot be empty");

        shareToLinkedIn(event, "See you at the summit");
        // a stale token: the share is refused, and a new token is fetched on the main thread
        event.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("accessToken", "stale").commit();
        shareToLinkedIn(event, "Still at the summit");
    }
}
