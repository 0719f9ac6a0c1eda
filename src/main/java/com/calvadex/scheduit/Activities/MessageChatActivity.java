/*
 * Shows a two-person message thread and lets the user add to it. onCreate works out the other
 * user's id from either a JSON message-summary extra or an int sender-id extra. It then wires the
 * views and loads the thread through getMessages, which appends the returned messages to
 * messagesData, records user1 and user2, and binds a new AdapterMessageChat on the UI thread.
 * Pull-to-refresh clears the list and reloads without the centre dialog. sendMessage posts the
 * typed text only after a load has set both users, and appends the returned message to the same
 * list the adapter reads.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Adapters.AdapterMessageChat;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.Message;
import com.calvadex.scheduit.Objects.MessageSummary;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageChatActivity extends AppCompatActivity implements IActivity, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Single list shared by the adapter: getMessages appends every returned message, sendMessage
     * appends the created one, and onRefresh empties it.
     */
    private List<Message> messagesData = new ArrayList<>();
    private ArrayAdapter adapter;
    /**
     * Id of the other participant passed to getMessagesBetweenUsers; it stays 0 when neither
     * intent extra is present.
     */
    private int user2id;
    /**
     * Both users stay null until a load parses them, and sendMessage refuses to send while either
     * is null.
     */
    private User user1;
    private User user2;

    private SwipeRefreshLayout swipeRefreshLayout;
    private AbsListView mListView;
    private EditText txtMessage;
    private ImageButton btnSend;
    private Activity act;//current activity
    /**
     * Set only when getMessages is asked to show the centre dialog, so refresh loads pass the
     * first load's dialog to dismissDialog again.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_chat);
        act = this;

        //get data from message summary or message notification
        String jsonMessageSummary = getIntent().getStringExtra("MESSAGE_SUMMARY");
        // A MESSAGE_SUMMARY extra takes precedence over MESSAGE_SENDER_ID. The summary JSON is
        // parsed twice, once for the id and once for the title.
        if(jsonMessageSummary != null) {
            Gson gson = new Gson();
            user2id = gson.fromJson(jsonMessageSummary, MessageSummary.class).getUserId();
            setTitle(gson.fromJson(jsonMessageSummary, MessageSummary.class).getDisplayName());
        }else{
            // Without a summary no title is set here; a successful load sets it to user2's display
            // name.
            user2id = getIntent().getIntExtra("MESSAGE_SENDER_ID", 0);
        }


        //sets up back button on toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();

        // Passing true shows the "Loading..." dialog for the first load only.
        getMessages(true);

        ScheduitUtils.getInstance().hideKeyboard(this, txtMessage);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Messages View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        switch (item.getItemId()) {
            // The toolbar up arrow closes this screen instead of navigating to a parent.
            case android.R.id.home:
                this.finish();
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    public void getElementsReferences() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mListView = (AbsListView) findViewById(android.R.id.list);
        txtMessage = (EditText) findViewById(R.id.txtMessage);
        btnSend = (ImageButton) findViewById(R.id.btnSend);
    }

    @Override
    public void setElementsDisplays() {
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    public void setElementsListeners() {
        swipeRefreshLayout.setOnRefreshListener(this);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               sendMessage();
            }
        });

        txtMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void sendMessage() {
        ScheduitUtils.getInstance().hideKeyboard(act, txtMessage);
        // The check compares the exact text, so a message of only spaces is still sent.
        if(txtMessage.getText().toString().equals("")){
            Snackbar.make(txtMessage, "Message cannot be empty", Snackbar.LENGTH_LONG).show();
        } else if (user1 != null && user2 != null ){
            final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Sending...");
            //get user id of user we are messaging
            int user2id = (user1.getUserId().equals(ScheduitData.getInstance(act).getCurrentUser().getUserId())) ? user2.getUserId() : user1.getUserId();
            ScheduitAPI.getInstance(act).createMessage(user2id, txtMessage.getText().toString(), new IAPICallBackToActivity() {
                @Override
                public void APICallback(boolean success, int errorCode, String jsonData) {
                    if (success) {
                        try {
                            JSONObject json = new JSONObject(jsonData);
                            // The server's "message" object is appended first; the UI-thread block
                            // then clears the box, refreshes the list and scrolls to the new last
                            // row.
                            messagesData.add(new Message(json.getJSONObject("message").toString()));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txtMessage.setText("");
                                    adapter.notifyDataSetChanged();
                                    mListView.setSelection(messagesData.size() - 1);//scrolls to the bottom
                                }
                            });
                        }catch(Exception e){
                            ScheduitAPI.getInstance(act).logEvent("Create Message", Log.INFO, e);
                        }
                    } else {
                        ScheduitAPI.getInstance(act).logEvent("Create Message", Log.INFO, errorCode + " - " + jsonData);
                        Snackbar.make(txtMessage,"Couldn't send message. Please try again.", Snackbar.LENGTH_LONG).show();
                    }
                    // Reached on both success and failure, so the "Sending..." dialog never stays
                    // open after a reply.
                    ScheduitUtils.getInstance().dismissDialog(act, dialog);
                }
            });
        } else {
            // Reached when no load has yet filled user1 and user2.
            Snackbar.make(txtMessage, "Failed to send message", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRefresh() {
        // Clearing first matters because getMessages only appends; without it a refresh would show
        // every message twice.
        messagesData.clear();
        // No adapter is bound until a load has answered.
        if (adapter != null) adapter.notifyDataSetChanged();
        getMessages(false);
    }

    /**
     * The boxed Boolean is unboxed by the if test, so a null argument would throw.
     */
    private void getMessages(Boolean showCenterProgress) {
        if (showCenterProgress) {
            dialog = ScheduitUtils.getInstance().showProgress(this, "Loading...");
        }
        ScheduitAPI.getInstance(this).getMessagesBetweenUsers(user2id, new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                if (success) {
                    try {
                        // Expects {"messages":[...], "user1":{"data":{...}},
                        // "user2":{"data":{...}}}. A missing key throws JSONException, which skips
                        // the adapter binding.
                        JSONArray json = new JSONObject(jsonData).getJSONArray("messages");
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject rawMessage = json.getJSONObject(i);
                            Message msg = new Message(rawMessage.toString());
                            messagesData.add(msg);
                        }
                        // The response string is parsed again for each user rather than reusing
                        // one JSONObject.
                        user1 = new User(new JSONObject(jsonData).getJSONObject("user1").getJSONObject("data").toString());
                        user2 = new User(new JSONObject(jsonData).getJSONObject("user2").getJSONObject("data").toString());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setTitle(user2.getDisplayName());
                                // A fresh adapter is bound on each successful load, over the same
                                // messagesData list and the newly parsed users.
                                adapter = new AdapterMessageChat(act, android.R.layout.simple_list_item_1, messagesData, user1, user2);
                                mListView.setAdapter(adapter);
                                // Selecting index size-1 scrolls to the newest message; for 12
                                // messages that is row 11.
                                mListView.setSelection(messagesData.size() - 1);//scrolls to the bottom
                            }
                        });

                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    } catch (JSONException e) {
                        ScheduitAPI.getInstance(act).logEvent("Get Messages Between Users", Log.INFO, e);
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    }
                } else {
                    // On an API failure an adapter is still bound over whatever messagesData
                    // holds, with the users from any earlier load, so a later notifyDataSetChanged
                    // has a target.
                    ScheduitAPI.getInstance(act).logEvent("Get Messages Between Users", Log.INFO, errorCode + " - " + jsonData);
                    ScheduitUtils.getInstance().dismissDialog(act, dialog);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter = new AdapterMessageChat(act, android.R.layout.simple_list_item_1, messagesData, user1, user2);
                            mListView.setAdapter(adapter);
                        }
                    });
                }

                // Runs after every outcome, stopping the spinner that a pull-to-refresh started.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

            }
        });
    }

}
