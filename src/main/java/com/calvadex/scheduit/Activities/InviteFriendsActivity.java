/*
 * Lists the device's contacts that have an email address so the user can send them invitations.
 * onCreate checks READ_CONTACTS: if it is already granted, contacts load at once; otherwise a
 * request is started and loading waits for onRequestPermissionsResult, where a denial closes the
 * screen. getContacts reads the contacts provider on a worker thread and fills friendsData, with
 * entries preselected and duplicates skipped, then attaches the adapter on the UI thread. The
 * invite menu action sends the selected entries of that same list to the API, showing a progress
 * dialog and then a Snackbar with the result.
 */
package com.calvadex.scheduit.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Adapters.AdapterFriends;
import com.calvadex.scheduit.Objects.Friend;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsActivity extends AppCompatActivity implements IActivity {

    /**
     * Filled by the loader thread, backs the adapter, and is scanned by the invite action to
     * collect the selected entries.
     */
    private List<Friend> friendsData = new ArrayList<>();

    /**
     * The list view showing the contacts.
     */
    private AbsListView mListView;

    /**
     * Created on the worker thread in getContacts and attached to the list view on the UI thread.
     */
    private AdapterFriends adapter;

    private Activity act;
    /**
     * Tag for the contacts permission request; onRequestPermissionsResult matches this value and
     * finishes the activity for any other code.
     */
    private final int CONTACTS_PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        act = this;
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();

        // When this returns false a permission request has already been started, and getContacts
        // is called from onRequestPermissionsResult instead.
        if(hasContactPermission()){
            getContacts();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Localytics - Tag Screen
        Localytics.tagScreen("Invite Friends View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.invite, menu);
        return true;
    }

    // Handle action bar item clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                ret = true;
                break;

            case R.id.invite:

                // Only entries whose selected flag is set are sent; because the loader preselects
                // every contact, an untouched list invites everyone shown.
                List<Friend> selectedFriends = new ArrayList<>();
                for(Friend f : friendsData){
                    if(f.getSelected())
                        selectedFriends.add(f);
                }

                final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Sending invites...");
                ScheduitAPI.getInstance(act).inviteUserContacts(selectedFriends, new IAPICallBackToActivity() {
                    @Override
                    public void APICallback(boolean success, int errorCode, String jsonData) {

                        if(success){
                            Snackbar.make(mListView, "Invites sent successfully", Snackbar.LENGTH_LONG).show();
                        }
                        else {
                            Snackbar.make(mListView, "Couldn't send invites. Please try again.", Snackbar.LENGTH_LONG).show();
                        }

                        // Dismissed after either outcome of the invite call.
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    }
                });
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void getElementsReferences() {
        mListView = (AbsListView) findViewById(android.R.id.list);
    }

    @Override
    public void setElementsDisplays() {

    }

    @Override
    public void setElementsListeners() {

    }


    /**
     * Check if app has the permission to read contacts. If not, asks the user for permission
     * @return True if has permission, false if not
     */
    private boolean hasContactPermission() {

        // Stays false whenever a request was issued, since the user's answer only arrives later in
        // onRequestPermissionsResult.
        boolean ret = false;
        // Both branches below issue the same request, so the rationale check does not change what
        // happens.
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(act,
                    Manifest.permission.READ_CONTACTS)) {

                // Request the permission again
                ActivityCompat.requestPermissions(act,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        CONTACTS_PERMISSION_REQUEST_CODE);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(act,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        CONTACTS_PERMISSION_REQUEST_CODE);
            }

        } else {
            // Permission has already been granted
            ret = true;
        }

        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case CONTACTS_PERMISSION_REQUEST_CODE: {

                // An empty grantResults array is treated like a denial and closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, get contacts
                    getContacts();
                } else {
                    // Permission denied
                    finish();
                }

                break;
            }
            default: {
                finish();
                break;
            }
        }
    }

    /**
     * Get all contacts and emails for the given device and add them to the list
     */
    private void getContacts(){

        // Shown on the calling thread before the worker starts, and dismissed by the worker once
        // the list is built.
        final ProgressDialog d = ScheduitUtils.getInstance().showProgress(act, "Getting contacts...");

        // The contact and email queries run off the UI thread; results reach the list view through
        // runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                Cursor emailCursor = null;

                try {
                    // Local aliases for the ContactsContract URIs and column names used by the two
                    // queries.
                    String _ID = ContactsContract.Contacts._ID;
                    Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
                    String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
                    Uri EmailCONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
                    String EmailCONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
                    String DATA = ContactsContract.CommonDataKinds.Email.DATA;

                    ContentResolver contentResolver = getContentResolver();

                    // Sorted by display name, so friendsData is filled in alphabetical name order.
                    cursor = contentResolver.query(CONTENT_URI, null, null,
                            null, DISPLAY_NAME);

                    // Iterate every contact in the phone
                    if (cursor.getCount() > 0) {

                        while (cursor.moveToNext()) {

                            Friend f = new Friend();
                            // New entries start selected, which makes inviting everyone the
                            // default.
                            f.setSelected(true);

                            String contact_id = cursor.getString(cursor
                                    .getColumnIndex(_ID));
                            String name = cursor.getString(cursor
                                    .getColumnIndex(DISPLAY_NAME));

                            // Skips contacts with no display name and contacts whose display name
                            // is itself a valid email address.
                            if (name != null && !ScheduitUtils.getInstance().isValidEmail(name)) {

                                f.setName(name);

                                // Query and loop for every email of the contact
                                emailCursor = contentResolver.query(EmailCONTENT_URI, null,
                                        EmailCONTACT_ID + " = ?", new String[] { contact_id },
                                        null);

                                if (emailCursor == null) {
                                    // Returning here ends the whole run, so no later contacts are
                                    // read and the steps after the loop do not run.
                                    return;
                                }
                                // All email rows are walked but only the first is kept, e.g. a
                                // contact with three addresses gets whichever one the cursor
                                // returns first.
                                while (emailCursor.moveToNext()) {
                                    if(emailCursor.isFirst()){
                                        String email = emailCursor.getString(emailCursor.getColumnIndex(DATA));
                                        f.setEmail(email);

                                    }
                                }

                                // Contacts with no email row never get an address and are left out
                                // of the list.
                                if(f.getEmail() != null){

                                    // A contact is added only if no existing entry has the same
                                    // name and the same email.
                                    if(!contactExists(f))
                                        friendsData.add(f);
                                }

                                emailCursor.close();

                            }
                        }

                    }

                    cursor.close();

                    // With no usable contacts a Snackbar is shown and the adapter is never set.
                    if(friendsData.size() < 1){
                        Snackbar.make(mListView, "No contacts found", Snackbar.LENGTH_LONG)
                                .show();
                    }
                    else {

                        // Set the adapter
                        adapter = new AdapterFriends(act,
                                android.R.layout.simple_list_item_1, friendsData);

                        // Setting the adapter touches the view hierarchy, so it is posted to the
                        // UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListView.setAdapter(adapter);
                            }
                        });

                    }

                    ScheduitUtils.getInstance().dismissDialog(act, d);

                }
                catch (Exception e){
                    if (cursor != null) {
                        cursor.close();
                    }
                    finish();
                }

            }
        });

        thread.start();
    }

    /**
     * Checks if the contact already exists in the local list
     * @param f Friend object to compare
     * @return True is exists, false if not
     */
    private boolean contactExists(Friend f){
        boolean ret = false;
        for( Friend fr : friendsData){
            if(fr.getEmail().equals(f.getEmail()) && fr.getName().equals(f.getName()))
                ret = true;
        }

        return ret;
    }

}
