/*
 * Shows and edits two alert-frequency settings, one for email and one for the app, each stored on
 * the user as an index into settingValues. If the stored user lacks these values, getSettings
 * fetches the user from the server by email, copies the values in, marks them filled and saves the
 * user, then fills the two labels. If that fetch fails, the screen closes. Both rows share
 * settingListener, which does nothing until the settings are filled. Otherwise it opens a popup,
 * and the chosen value is saved locally and sent with updateUserSettings.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;

public class NotificationSettingsActivity extends AppCompatActivity implements IActivity
{
    Activity act;
    LinearLayout llEmailSettingHolder;
    LinearLayout llAppSettingHolder;
    TextView txtEmailSetting;
    TextView txtAppSetting;
    User user;
    /**
     * Labels in index order: a stored value of 0 shows "None", 1 shows "Few" and 2 shows "Many".
     * The popup uses the same order, so a popup position is directly the stored value.
     */
    String[] settingValues = {"None", "Few", "Many"};
    /**
     * Compared against each row's view tag to tell which setting a popup edits.
     */
    String APP_ANNOUNCEMENT_SETTING = "APP_ANNOUNCEMENT_SETTING";
    String EMAIL_ANNOUNCEMENT_SETTING = "EMAIL_ANNOUNCEMENT_SETTING";

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        act = this;
        user = ScheduitData.getInstance(act).getCurrentUser();
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
        getSettings();
    }

    @Override protected void onResume()
    {
        super.onResume();
        Localytics.tagScreen("Notification Settings View");
    }

    @Override public void getElementsReferences()
    {
        llEmailSettingHolder = (LinearLayout) findViewById(R.id.llEmailSettingHolder);
        llAppSettingHolder = (LinearLayout) findViewById(R.id.llAppSettingHolder);
        txtEmailSetting = (TextView) findViewById(R.id.txtEmailSetting);
        txtAppSetting = (TextView) findViewById(R.id.txtAppSetting);
    }

    /**
     * Nothing is preset here; showSettings fills the labels once the values are known.
     */
    @Override public void setElementsDisplays()
    {

    }

    @Override public void setElementsListeners()
    {
        llEmailSettingHolder.setOnClickListener(settingListener);
        llAppSettingHolder.setOnClickListener(settingListener);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case(android.R.id.home):
            {
                finish();
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    View.OnClickListener settingListener = new View.OnClickListener()
    {
        @Override public void onClick(View v)
        {
            // Until the values have been loaded, taps on either row are ignored.
            if (user.hasFilledAlertSettings())
            {
                // The row's tag selects the setting, and it must equal one of the two tag
                // constants for the choice to change a value.
                showValuesPopup((String) v.getTag());
            }
        }
    };

    //Need this to find and present the current settings of the user.
    private void getSettings()
    {
        //only want to hit the API if we don't already have the data
        if (!user.hasFilledAlertSettings())
        {
            ScheduitAPI.getInstance(act)
                    .getUserByEmail(ScheduitData.getInstance(act).getCurrentUser().getUserEmail(), new IAPICallBackToActivity()
                    {
                        @Override
                        public void APICallback(boolean wasSuccessful, int statusCode, String responseString)
                        {
                            if (wasSuccessful)
                            {
                                // Only the two alert values are copied from the fetched user; the
                                // rest of the stored user is kept as it was.
                                User tempUser = new User(responseString, true, "user");

                                user.setAppAlertAnnouncement(tempUser.getAppAlertAnnouncement());
                                user.setEmailAlertAnnouncement(tempUser.getEmailAlertAnnouncement());
                                user.setHasFilledAlertSettings(true);
                                ScheduitData.getInstance(NotificationSettingsActivity.this.act).setCurrentUser(user);

                                if (act != null)
                                {
                                    act.runOnUiThread(new Runnable()
                                    {
                                        @Override public void run()
                                        {
                                            // The label updates touch views, so they are posted to
                                            // the main thread.
                                            showSettings();
                                        }
                                    });
                                }
                            }
                            else
                            {
                                // Without the current values nothing can be shown, so a failed
                                // fetch closes the screen.
                                finish();
                            }
                        }
                    });
        }
        else
        {
            showSettings();
        }
    }

    private void showSettings()
    {
        // Values must lie between 0 and 2; for example, an email value of 1 shows "Few", while a
        // value outside that range throws ArrayIndexOutOfBoundsException.
        txtEmailSetting.setText(settingValues[user.getEmailAlertAnnouncement()]);
        txtAppSetting.setText(settingValues[user.getAppAlertAnnouncement()]);
    }

    /**
     * Display popup list of setting values and select one on click to update a setting
     */
    private void showValuesPopup(final String tag)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.SimpleDialogStyle);

        builder.setItems(settingValues, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // which is the tapped position; for example, tapping "Many" gives 2, which is
                // stored as the new value and shown as the label at once.
                if (tag.equals(EMAIL_ANNOUNCEMENT_SETTING))
                {
                    user.setEmailAlertAnnouncement(which);
                    txtEmailSetting.setText(settingValues[which]);
                }
                else if (tag.equals(APP_ANNOUNCEMENT_SETTING))
                {
                    user.setAppAlertAnnouncement(which);
                    txtAppSetting.setText(settingValues[which]);
                }

                // The user is saved and the update is sent even when the tag matched neither
                // setting. A failed update is only logged, and the local change stays.
                ScheduitData.getInstance(act).setCurrentUser(user);
                ScheduitAPI.getInstance(act).updateUserSettings(new IAPICallBackToActivity()
                {
                    @Override public void APICallback(boolean wasSuccessful, int statusCode, String responseString)
                    {
                        if (!wasSuccessful)
                        {
                            ScheduitAPI.getInstance(act)
                                    .logEvent("Change Settings", 4, statusCode + " - " + responseString);
                        }
                    }
                });
            }
        });
        builder.create().show();
    }
}
