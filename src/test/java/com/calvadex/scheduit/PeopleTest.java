/*
 * Robolectric tests of the people side of the app. They cover suggestions in Home and Nearby modes
 * with paging, messages between two users with their unread badges, notifications that open a
 * meeting, new-member paging, news, invites from phone contacts, and routing of opened pushes. The
 * tests seed and then inspect the static stub server's users, messages, notifications, meetings
 * and invites. Some steps hold the server's lock while starting a pull and destroying the screen,
 * so that, as their comments say, the answer comes after the close. The nested Contacts provider
 * stands in for the phone's contacts, fed through static fields that `invite` sets.
 */
package com.calvadex.scheduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvadex.scheduit.Activities.EventViewActivity;
import com.calvadex.scheduit.Activities.InviteFriendsActivity;
import com.calvadex.scheduit.Activities.MainActivity;
import com.calvadex.scheduit.Activities.MasterActivity;
import com.calvadex.scheduit.Activities.MessageChatActivity;
import com.calvadex.scheduit.Activities.MessageSend;
import com.calvadex.scheduit.Activities.MessageSummaryActivity;
import com.calvadex.scheduit.Activities.NewMembersActivity;
import com.calvadex.scheduit.Activities.NotificationsActivity;
import com.calvadex.scheduit.Fragments.NewsFragment;
import com.calvadex.scheduit.Fragments.SuggestionsFragment;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.PushBroadcastReceiver;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

public class PeopleTest extends AppTest {

    private static AbsListView people(MainActivity main) {
        return (AbsListView) fragment(main, SuggestionsFragment.class).getView().findViewById(android.R.id.list);
    }

    /**
     * Reads the badge text inside the menu item's action view and returns "" when it is hidden, so
     * a hidden badge never equals "1".
     */
    private static String badge(android.view.MenuItem item) {
        TextView badge = (TextView) item.getActionView().findViewById(com.mikepenz.actionitembadge.library.R.id.menu_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void suggestedPeopleAndAMessageToOne() {
        // Two users share country and point; a third is in another country 0.01 degrees away. Home
        // lists one person and Nearby two, nearest first.
        StubServer.User me = newUser("Quin Quest", "QQ", "5.0", "5.0");
        StubServer.User other = newUser("Quo Contact", "QQ", "5.0", "5.0");
        newUser("Qia Neighbour", "QR", "5.01", "5.01");
        MainActivity main = startSignedIn(me);
        waitFor(() -> people(main).getAdapter().getCount() == 1);
        clickRow(people(main), "Quo Contact");
        MasterActivity profile = next(main, MasterActivity.class);
        assertTrue(shows(profile, "Quo Contact's home"));
        click(profile, R.id.btnAction);
        MessageSend send = next(profile, MessageSend.class);
        // An empty message is refused before the typed one is sent.
        menu(send, R.id.send);
        waitForText(send, "Message cannot be empty");
        type(send, R.id.txtMessage, "Hello from the suggestions");
        menu(send, R.id.send);
        waitFor(send::isFinishing);
        JsonObject message = server.messages.get(server.messages.size() - 1);
        assertEquals("Hello from the suggestions", message.get("post_content").getAsString());
        // The recipient is stored in the message meta as the user id in string form.
        assertEquals(String.valueOf(other.id), message.getAsJsonObject("meta").get("scheduit_message_recipient").getAsString());

        Spinner type = (Spinner) fragment(main, SuggestionsFragment.class).getView().findViewById(R.id.spnSuggestionType);
        // (the two-argument form: Robolectric's one-argument form reports the choice twice)
        type.setSelection(1, false);
        // Nearby without the permission shows a prompt.
        waitForText(main, "Enable location permission");
        // the user allows it, but the device has no location
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager(main)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The permission answer is delivered to the fragment by hand with request code 0; the
        // provider is off, so the disabled message follows.
        fragment(main, SuggestionsFragment.class).onRequestPermissionsResult(0,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        waitForText(main, "Location is disabled");

        // with a fix: the people near it
        locateAt(main, 5.0, 5.0);
        settle();
        type.setSelection(0, false);
        settle();
        type.setSelection(1, false);
        // from the nearest, after Home has asked for its next page
        waitFor(() -> people(main).getAdapter().getCount() == 2);
        settle();
        assertEquals("Quo Contact", ((User) people(main).getAdapter().getItem(0)).getDisplayName());
        assertEquals("Qia Neighbour", ((User) people(main).getAdapter().getItem(1)).getDisplayName());

        // a pull whose answer fails after the home has closed
        answer("/users/suggested", 500, SERVER_ERROR);
        // Holding the server's lock keeps the failing answer from being handled until after the
        // home has been destroyed.
        synchronized (server) {
            fragment(main, SuggestionsFragment.class).onRefresh();
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        }
        settle();
    }

    /** Paging starts again from the first page when the type changes and after a pull. */
    @Test
    public void peoplePageAgainAfterAChangeOfTypeAndAPull() {
        // Twenty-five people share the user's country and point, and five sit in another country
        // 0.001 degrees away. Home gives 25 and Nearby 25 + 5 = 30.
        for (int i = 0; i < 25; i++) newUser("Paged Person " + i, "PP", "2.0", "2.0");
        for (int i = 0; i < 5; i++) newUser("Border Person " + i, "PQ", "2.001", "2.001");
        MainActivity main = startSignedIn(newUser("Pam Pager", "PP", "2.0", "2.0"));
        // Home, scrolled to its end: its next page is empty
        waitFor(() -> people(main).getAdapter().getCount() == 25);
        ((ListView) people(main)).setSelection(24);
        settle();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locateAt(main, 2.0, 2.0);
        Spinner type = (Spinner) fragment(main, SuggestionsFragment.class).getView().findViewById(R.id.spnSuggestionType);
        type.setSelection(1, false);
        waitFor(() -> people(main).getAdapter().getCount() >= 25);
        ((ListView) people(main)).setSelection(24);
        waitFor(() -> people(main).getAdapter().getCount() == 30);

        // Back on Home the count returns to 25, showing paging restarted rather than appending to
        // the Nearby list.
        type.setSelection(0, false);
        waitFor(() -> people(main).getAdapter().getCount() == 25);
        ((ListView) people(main)).setSelection(24);
        settle();
        // Five more people are added after Home's next page came back empty. The pull must start
        // from page one again, so scrolling reaches 30.
        for (int i = 25; i < 30; i++) newUser("Paged Person " + i, "PP", "2.0", "2.0");
        fragment(main, SuggestionsFragment.class).onRefresh();
        waitFor(() -> people(main).getAdapter().getCount() >= 25);
        ((ListView) people(main)).setSelection(24);
        waitFor(() -> people(main).getAdapter().getCount() == 30);
    }

    @Test
    public void twoUsersExchangeMessagesAndSeeTheBadges() {
        StubServer.User a = newUser("Abe Writer", "GB", "51.5", "-0.12");
        StubServer.User b = newUser("Bea Reader", "GB", "51.5", "-0.12");
        MainActivity aMain = startSignedIn(a);
        // The options handler is called directly with a fake menu item instead of a menu tap.
        aMain.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.new_members));
        NewMembersActivity members = next(aMain, NewMembersActivity.class);
        waitFor(() -> shows(members, "Bea Reader"));
        clickRow((AbsListView) members.findViewById(android.R.id.list), "Bea Reader");
        MasterActivity beaProfile = next(members, MasterActivity.class);
        click(beaProfile, R.id.btnAction);
        MessageSend send = next(beaProfile, MessageSend.class);
        type(send, R.id.txtMessage, "Are you at the summit?");
        menu(send, R.id.send);
        waitFor(send::isFinishing);

        MainActivity bMain = startSignedIn(b);
        // B's messages badge must show one unread message.
        waitFor(() -> badge(ScheduitApplication.messagesMenuItem).equals("1"));
        menu(bMain, R.id.messages);
        MessageSummaryActivity conversations = next(bMain, MessageSummaryActivity.class);
        waitFor(() -> shows(conversations, "Abe Writer"));
        clickRow((AbsListView) conversations.findViewById(android.R.id.list), "Abe Writer");
        MessageChatActivity chat = next(conversations, MessageChatActivity.class);
        waitFor(() -> shows(chat, "Are you at the summit?"));
        click(chat, R.id.btnSend);
        // An empty chat message is refused before the reply is sent.
        waitForText(chat, "Message cannot be empty");
        type(chat, R.id.txtMessage, "Yes, see you there");
        click(chat, R.id.btnSend);
        waitFor(() -> server.messages.get(server.messages.size() - 1).get("post_content").getAsString().equals("Yes, see you there"));
        assertEquals(String.valueOf(a.id), server.messages.get(server.messages.size() - 1).getAsJsonObject("meta").get("scheduit_message_recipient").getAsString());
        assertTrue(shows(chat, "Yes, see you there"));
        // Opening the chat must mark B's message notification read on the server.
        waitFor(() -> notificationOf(b, "message").get("notification_read").getAsString().equals("1"));

        MainActivity again = startSignedIn(a);
        waitFor(() -> badge(ScheduitApplication.messagesMenuItem).equals("1"));
        // Opens the chat with B directly by sender id, and pulls to refresh inside the lock before
        // the first load can be answered.
        Intent fromBadge = new Intent(again, MessageChatActivity.class).putExtra("MESSAGE_SENDER_ID", b.id);
        MessageChatActivity reply;
        synchronized (server) {
            reply = Robolectric.buildActivity(MessageChatActivity.class, fromBadge).setup().get();
            // pulled before the conversation has loaded
            reply.onRefresh();
        }
        waitFor(() -> shows(reply, "Yes, see you there"));
    }

    /**
     * Returns the first notification for that recipient and type, and throws AssertionError so a
     * missing one fails the test.
     */
    private static JsonObject notificationOf(StubServer.User recipient, String type) {
        for (JsonObject n : server.notifications) {
            if (n.get("recipient_id").getAsInt() == recipient.id && n.get("notification_type").getAsString().equals(type)) return n;
        }
        throw new AssertionError("no " + type + " notification");
    }

    @Test
    public void notificationsOpenTheirMeetingAndAreMarkedRead() {
        StubServer.User owner = newUser("Olga Owner", "GB", "51.5", "-0.12");
        StubServer.User asker = newUser("Ari Asker", "GB", "51.5", "-0.12");
        JsonObject meeting = new JsonObject();
        // The meeting id is 9000 plus the current count; the notification's `record_id` points at
        // it.
        meeting.addProperty("ID", 9000 + server.meetings.size());
        meeting.addProperty("announcement_id", 301);
        meeting.addProperty("requester", asker.id);
        meeting.addProperty("recipient", owner.id);
        meeting.addProperty("start", 1908000000000L);
        meeting.addProperty("location", "ExCeL London");
        meeting.addProperty("status", "requested");
        meeting.addProperty("request", 0);
        server.meetings.add(meeting);
        JsonObject notification = new JsonObject();
        notification.addProperty("notification_content_plain", "Ari Asker requested a meeting with you");
        notification.addProperty("notification_imageurl", "");
        notification.addProperty("notification_type", "meeting");
        notification.addProperty("record_id", meeting.get("ID").getAsInt());
        notification.addProperty("notification_read", "0");
        notification.addProperty("sender_id", asker.id);
        notification.addProperty("recipient_id", owner.id);
        notification.addProperty("notification_date", "1900000000");
        // Inserted at index 0 so it comes first in the server's list.
        server.notifications.add(0, notification);
        // the request came without words; a message followed it
        JsonObject message = new JsonObject();
        message.addProperty("ID", 1);
        message.addProperty("post_content", "Are you free at noon?");
        message.addProperty("post_date", "2030-01-01 12:00:00");
        JsonObject between = new JsonObject();
        between.addProperty("scheduit_message_sender", String.valueOf(asker.id));
        between.addProperty("scheduit_message_recipient", String.valueOf(owner.id));
        message.add("meta", between);
        server.messages.add(message);

        MainActivity main = startSignedIn(owner);
        // The one unread notification shows as a badge of "1", and opening the list marks it read
        // on the server.
        waitFor(() -> badge(ScheduitApplication.notificationMenuItem).equals("1"));
        menu(main, R.id.notifications);
        NotificationsActivity notifications = next(main, NotificationsActivity.class);
        waitFor(() -> shows(notifications, "Ari Asker requested a meeting with you"));
        waitFor(() -> notificationOf(owner, "meeting").get("notification_read").getAsString().equals("1"));
        clickRow((AbsListView) notifications.findViewById(android.R.id.list), "Ari Asker requested a meeting with you");
        MasterActivity master = next(notifications, MasterActivity.class);
        waitFor(() -> shows(master, "Accept"));
        assertTrue(shows(master, "Ari Asker"));
        // The latest message between the two users appears under the heading in a single text,
        // joined by a newline.
        assertTrue(shows(master, "Recent Conversation\nAre you free at noon?"));
    }

    @Test
    public void newMembersPage() {
        // The 26 members plus the signer make 27 users. The first page of 25 holds member 25, made
        // last of the 26, and scrolling to row 24 loads more.
        for (int i = 0; i < 26; i++) newUser("New Member " + i, "NM", "1.0", "1.0");
        MainActivity main = startSignedIn(newUser("Nia Newest", "NM", "1.0", "1.0"));
        menu(main, R.id.new_members);
        NewMembersActivity members = next(main, NewMembersActivity.class);
        AbsListView list = (AbsListView) members.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 25);
        assertTrue(shows(members, "New Member 25"));
        ((android.widget.ListView) list).setSelection(24);
        waitFor(() -> list.getAdapter().getCount() > 25);
    }

    @Test
    public void newsOpensTheArticle() {
        MainActivity main = startSignedIn(newUser("Ned Reader", "GB", "51.5", "-0.12"));
        AbsListView news = (AbsListView) fragment(main, NewsFragment.class).getView().findViewById(android.R.id.list);
        // The adapter can be null until the news loads, so both are checked.
        waitFor(() -> news.getAdapter() != null && news.getAdapter().getCount() == 3);
        assertTrue(shows(main, "Ten tips for networking at conferences"));
        tap(main, "Ten tips for networking at conferences");
        // Tapping an article starts an ACTION_VIEW intent whose data is the article's address.
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals("https://news.example.org/tips", article.getData().toString());

        // news the app can't read leaves no dialog open, nor reaches a home closed meanwhile
        answer("/news", 200, "{}");
        MainActivity again = startSignedIn(newUser("Nat Reader", "GB", "51.5", "-0.12"));
        synchronized (server) {
            fragment(again, NewsFragment.class).onRefresh();
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(again);
        }
        settle();
    }

    /** The phone's contacts, as the contacts provider gives them. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row is a name and an email that may be null, and a row's index doubles as the
         * contact id.
         */
        static String[][] people = {};
        /**
         * Every email cursor handed out is kept, so a test can check that the app closed it.
         */
        static List<Cursor> emails = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Email queries are told apart by URI prefix. `args[0]` must hold the contact id as a
            // decimal string, since it is parsed and used as an index into `people`.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
                MatrixCursor emails = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
                String email = people[Integer.parseInt(args[0])][1];
                // A contact with no email gets an empty cursor.
                if (email != null) emails.addRow(new Object[]{email});
                Contacts.emails.add(emails);
                return emails;
            }
            // Any other URI gets the contact list, with each `_ID` being the row index as a
            // string.
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (int i = 0; i < people.length; i++) contacts.addRow(new Object[]{String.valueOf(i), people[i][0]});
            return contacts;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Sets the provider's static data before registering it under the contacts authority. Clearing
     * `emails` first makes index 0 this test's first cursor.
     */
    private static InviteFriendsActivity invite(String[][] people) {
        Contacts.people = people;
        Contacts.emails.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = startSignedIn(newUser("Ivy Inviter", "GB", "51.5", "-0.12"));
        menu(main, R.id.invite_friends);
        return next(main, InviteFriendsActivity.class);
    }

    @Test
    public void inviteThePhonesContacts() {
        // The contact without an email must not be listed, and the invite sent last must go to the
        // first contact's address.
        InviteFriendsActivity invite = invite(new String[][]{{"Carl Contact", "carl@example.org"}, {"No Mail", null}, {"x@example.org", "x@example.org"}});
        waitFor(() -> shows(invite, "Carl Contact"));
        assertTrue(!shows(invite, "No Mail"));
        menu(invite, R.id.invite);
        waitForText(invite, "Invites sent successfully");
        JsonObject sent = server.invites.get(server.invites.size() - 1);
        assertEquals("carl@example.org", sent.get("email").getAsString());
    }

    @Test
    public void noContactWithAnEmail() {
        InviteFriendsActivity invite = invite(new String[][]{{"No Mail", null}});
        waitForText(invite, "No contacts found");
        // With no email to offer, the one email cursor opened must be closed.
        assertTrue(Contacts.emails.get(0).isClosed());
    }

    private static Intent pushOpened(MainActivity main, String params) {
        // The push data wraps `params` under a "params" key, and the receiver is called directly.
        Intent push = new Intent("com.parse.push.intent.OPEN");
        push.putExtra(PushBroadcastReceiver.KEY_PUSH_DATA, "{\"params\":" + params + "}");
        new PushBroadcastReceiver().onReceive(main, push);
        Intent opened = null;
        // Drains every started activity and keeps the last one that is not MainActivity. For an
        // `eventId` push, MainActivity intents count too. With nothing kept, the result is null.
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null; i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (!i.getComponent().getClassName().equals(MainActivity.class.getName()) || params.contains("eventId")) opened = i;
        }
        return opened;
    }

    @Test
    public void aPushOpensItsScreen() {
        StubServer.User user = newUser("Pia Pushed", "GB", "51.5", "-0.12");
        MainActivity main = startSignedIn(user);
        // Drains the activities started during sign-in, so `pushOpened` sees only those a push
        // starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }

        Intent announcement = pushOpened(main, "{\"announcementId\":301}");
        assertEquals(MasterActivity.class.getName(), announcement.getComponent().getClassName());
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class, announcement).setup().get();
        waitFor(() -> shows(master, "Happy to talk about funding."));

        // A meeting push opens MasterActivity with JSON in `MASTER_CONTROL_EXTRA` naming the
        // meeting type.
        Intent meeting = pushOpened(main, "{\"meetingId\":9999}");
        assertEquals(MasterActivity.class.getName(), meeting.getComponent().getClassName());
        assertTrue(meeting.getStringExtra("MASTER_CONTROL_EXTRA").contains("\"notificationType\":\"meeting\""));

        Intent message = pushOpened(main, "{\"source\":\"message\",\"senderUserId\":2}");
        assertEquals(MessageChatActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(2, message.getIntExtra("MESSAGE_SENDER_ID", 0));

        // An event is made subscribed and selected before its push arrives, and the event screen
        // built from the push shows its title.
        Event selected = new Event("{\"ID\":501,\"post_title\":\"Tech Summit 2030\",\"post_name\":\"techsummit\",\"meta\":{\"scheduit_event_start\":\"2030-06-10 09:00:00\",\"scheduit_event_end\":\"2030-06-11 18:00:00\"}}");
        selected.setSubscribed(true);
        ScheduitData.getInstance(main).setSelectedEvent(selected);
        Intent event = pushOpened(main, "{\"eventId\":501}");
        assertEquals(EventViewActivity.class.getName(), event.getComponent().getClassName());
        EventViewActivity eventView = Robolectric.buildActivity(EventViewActivity.class, event).setup().get();
        assertTrue(shows(eventView, "Tech Summit 2030"));

        // A push with none of the known keys opens no screen other than the home, so the result is
        // null.
        assertNull(pushOpened(main, "{\"somethingElse\":1}"));
    }
}
