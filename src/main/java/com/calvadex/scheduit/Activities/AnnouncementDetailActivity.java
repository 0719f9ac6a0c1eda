package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.Place;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Composes an announcement at the "PLACE" extra: start and end (from the next quarter hour, two
 * hours long unless changed) and a comment. IS_EVENT ties it to the selected event. RESULT_OK
 * once it is created.
 */
public class AnnouncementDetailActivity extends AppCompatActivity implements IActivity {

    private Activity act;
    private Place place;
    private boolean isEvent;
    private Calendar start;
    private Calendar end;
    private TextView txtPlace;
    private Button btnStart;
    private Button btnEnd;
    private EditText txtComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        act = this;

        place = new Gson().fromJson(getIntent().getStringExtra("PLACE"), Place.class);
        isEvent = getIntent().getBooleanExtra("IS_EVENT", false);
        start = ScheduitUtils.getInstance().getNearestQuarter(Calendar.getInstance(), true);
        start.set(Calendar.SECOND, 0);
        end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 2);

        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Announcement Detail View");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.send:
                final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Announcing...");
                ScheduitAPI.getInstance(act).createAnnouncement(place, start.getTime(), end.getTime(), txtComment.getText().toString(), isEvent, new IAPICallBackToActivity() {
                    @Override
                    public void APICallback(boolean success, int errorCode, String jsonData) {
                        ScheduitUtils.getInstance().dismissDialog(act, dialog);
                        if (success) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ScheduitAPI.getInstance(act).logEvent("Create Announcement", 4, errorCode + " - " + jsonData);
                            Snackbar.make(txtComment, "Couldn't announce your presence. Please try again.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void getElementsReferences() {
        txtPlace = (TextView) findViewById(R.id.txtPlace);
        btnStart = (Button) findViewById(R.id.btnStart);
        btnEnd = (Button) findViewById(R.id.btnEnd);
        txtComment = (EditText) findViewById(R.id.txtComment);
    }

    @Override
    public void setElementsDisplays() {
        setTitle("Announce your presence");
        txtPlace.setText(Html.fromHtml(place.getName()));
        SimpleDateFormat format = new SimpleDateFormat("EEE d MMM yyyy, HH:mm");
        btnStart.setText("From " + format.format(start.getTime()));
        btnEnd.setText("To " + format.format(end.getTime()));
    }

    @Override
    public void setElementsListeners() {
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDateAndTime(start);
            }
        });
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDateAndTime(end);
            }
        });
    }

    // The date first, then the time; the buttons show the result.
    private void pickDateAndTime(final Calendar cal) {
        new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                cal.set(year, month, day);
                new TimePickerDialog(act, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        setElementsDisplays();
                    }
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }
}
