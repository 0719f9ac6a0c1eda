/*
 * Composes either a direct message or a meeting request, depending on which intent id is non-zero.
 * A non-zero RECIPIENT_ID makes the send action call createMessage. Otherwise ANNOUNCEMENT_ID and
 * the MEETING_TIMES JSON list drive a spinner of time slots, a 140-character cap with a live
 * remaining counter, and a createMeeting call carrying the chosen slot's timestamp. onCreate reads
 * the extras before the three setup methods because each one branches on those ids. Success
 * returns RESULT_OK and closes the screen, while failure keeps it open behind a Snackbar.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.MeetingTime;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.List;

public class MessageSend extends AppCompatActivity implements IActivity {
    private Activity act;

    /**
     * Intent extra keys read in onCreate; the caller must use the same strings.
     */
    private final String RECIPIENT_ID = "RECIPIENT_ID";
    private final String ANNOUNCEMENT_ID = "ANNOUNCEMENT_ID";
    private final String MEETING_TIMES = "MEETING_TIMES";
    private final String USER_FIRST_NAME = "USER_FIRST_NAME";
    /**
     * The limit of a meeting request's text, for the input filter and the remaining-characters
     * counter.
     */
    private final int MAX_LENGTH = 140;

    /**
     * An id of 0 means that mode is not in use; send tries recipientid first, then announcementid.
     */
    private int recipientid, announcementid;
    private EditText txtMessage;
    private TextView txtCharacterCount, txtMeetingTimeTitle;
    private RelativeLayout rlSpinnerHolder;
    private Spinner spnMeetingTimes;
    private Button btnQuickMessages;
    private String userFirstName;
    /**
     * Filled only in the meeting-request branch of setElementsDisplays. Spinner positions index
     * straight into it, because the labels are built in list order.
     */
    List<MeetingTime> meetingTimes;
    /**
     * Raw JSON array from the MEETING_TIMES extra, parsed later in setElementsDisplays.
     */
    private String rawMeetingTimes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_send);
        act = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Possibility to be 0 on purpose
        recipientid = getIntent().getIntExtra(RECIPIENT_ID, 0);
        announcementid = getIntent().getIntExtra(ANNOUNCEMENT_ID, 0);
        // May be null when the extra is absent; String.format then inserts the text "null" into
        // the quick messages.
        userFirstName = getIntent().getStringExtra(USER_FIRST_NAME);
        rawMeetingTimes = getIntent().getStringExtra(MEETING_TIMES);

        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Meeting Request View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                b = true;
                break;
            case R.id.send:
                ScheduitUtils.getInstance().hideKeyboard(act, txtMessage);
                // Exact comparison with "", so whitespace-only text is still sent.
                if(txtMessage.getText().toString().equals("")){
                    ScheduitUtils.getInstance().hideKeyboard(act, txtMessage);
                    Snackbar.make(txtMessage, "Message cannot be empty", Snackbar.LENGTH_LONG).show();
                }else{
                    final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Sending...");


                    // A direct message wins when both ids are non-zero.
                    if (recipientid != 0) {
                        ScheduitAPI.getInstance(act).createMessage(recipientid, txtMessage.getText().toString(), new IAPICallBackToActivity() {
                            @Override
                            public void APICallback(boolean success, int errorCode, String jsonData) {
                                if (success) {
                                    // RESULT_OK tells the launching screen the message or request
                                    // went through before this screen closes.
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    Snackbar.make(txtMessage,"Couldn't send message. Please try again.", Snackbar.LENGTH_LONG).show();
                                }
                                ScheduitUtils.getInstance().dismissDialog(act, dialog);
                            }
                        });
                    } else if (announcementid != 0) {
                        // The timestamp comes from the MeetingTime at the spinner's selected
                        // position, matching the label shown there.
                        ScheduitAPI.getInstance(act).createMeeting(announcementid, txtMessage.getText().toString(), meetingTimes.get(spnMeetingTimes.getSelectedItemPosition()).getTimestamp(), new IAPICallBackToActivity() {
                            @Override
                            public void APICallback(boolean success, int errorCode, String jsonData) {
                                if (success) {
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    Snackbar.make(txtMessage, "Couldn't send message. Please try again.", Snackbar.LENGTH_LONG).show();
                                }
                                ScheduitUtils.getInstance().dismissDialog(act, dialog);
                            }
                        });
                    }
                    // The menu event result comes from the superclass even though the send was
                    // dispatched here.
                    b = super.onOptionsItemSelected(item);
                }
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    public void getElementsReferences() {
        txtMessage = (EditText) findViewById(R.id.txtMessage);
        // The hard MAX_LENGTH cap applies only to meeting requests.
        if(announcementid != 0) {
            // LengthFilter refuses input beyond 140 characters, including pasted text, so the
            // counter never goes below 0.
            txtMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        }
        txtCharacterCount = (TextView) findViewById(R.id.txtCharacterCount);
        rlSpinnerHolder = (RelativeLayout) findViewById(R.id.rlSpinnerHolder);
        spnMeetingTimes = (Spinner) findViewById(R.id.spnMeetingTimes);
        txtMeetingTimeTitle = (TextView) findViewById(R.id.txtMeetingTimeTitle);
        btnQuickMessages = (Button) findViewById(R.id.btnQuickMessages);
    }

    @Override
    public void setElementsDisplays() {
        //For Direct Messages
        if(recipientid != 0) {
            txtCharacterCount.setVisibility(View.INVISIBLE);
            rlSpinnerHolder.setVisibility(View.GONE);
            txtMeetingTimeTitle.setVisibility(View.GONE);
        }//For Textbroadcast Announcements
        else {
            setTitle("Request Meeting");
            rlSpinnerHolder.setGravity(Gravity.NO_GRAVITY);

            //Create the spinner to hold meeting times
            Gson gson = new Gson();
            // The TypeToken gives Gson the generic List<MeetingTime> type so each array element
            // becomes a MeetingTime.
            meetingTimes = gson.fromJson(rawMeetingTimes, new TypeToken<List<MeetingTime>>() {}.getType());
            //Array for meeting
            String[] spinnerArray = new String[meetingTimes.size()];
            for (int i = 0; i < meetingTimes.size(); i++) {
                spinnerArray[i] = meetingTimes.get(i).getTimeSlot();
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, android.R.layout.simple_spinner_item, spinnerArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnMeetingTimes.setAdapter(adapter);
        }
    }

    @Override
    public void setElementsListeners() {
        //Show the remaining characters
        if(announcementid != 0) {
            txtMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Remaining count is 140 minus the current length. For example, 120 characters
                    // leave 20 in the normal colour, while 132 leave 8, shown in red because red
                    // starts at 10 or fewer.
                    int cnt = MAX_LENGTH - s.length();
                    if (cnt > 10) {
                        txtCharacterCount.setTextColor(ContextCompat.getColor(act, R.color.colorNormalText));
                    } else {
                        txtCharacterCount.setTextColor(ContextCompat.getColor(act, android.R.color.holo_red_light));
                    }
                    // Concatenating with "" turns the count into text; setText with a bare int
                    // would be read as a string resource id.
                    txtCharacterCount.setText("" + cnt);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        btnQuickMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.SimpleDialogStyle);
                builder.setTitle("Quick Messages");
                // Each quick-message string is formatted with the recipient's first name before it
                // is shown.
                final String[] itemsToShow = getResources().getStringArray(R.array.quick_messages);
                for(int i = 0; i < itemsToShow.length; i++){
                    itemsToShow[i] = String.format(itemsToShow[i], userFirstName);
                }
                builder.setItems(itemsToShow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the text from index 2 onward is inserted, dropping the first two
                        // characters of the chosen entry, and it replaces anything already typed.
                        txtMessage.setText(itemsToShow[which].substring(2, itemsToShow[which].length()));
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }





}
