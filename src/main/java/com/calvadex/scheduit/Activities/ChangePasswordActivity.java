package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.ScheduitApplication;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitUtils;

/**
 * Changes the password: the current one, then the new one of at least 8 characters. On success
 * the profile shows "Password changed".
 */
public class ChangePasswordActivity extends AppCompatActivity implements IActivity
{
    private Activity act;
    private EditText txtOldPassword;
    private EditText txtNewPassword;
    private Button btnChangePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        act = this;

        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Localytics.tagScreen("Change Password View");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void getElementsReferences()
    {
        txtOldPassword = (EditText) findViewById(R.id.txtOldPassword);
        txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
        btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
    }

    @Override
    public void setElementsDisplays()
    {

    }

    @Override
    public void setElementsListeners()
    {
        btnChangePassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ScheduitUtils.getInstance().hideKeyboard(act, txtNewPassword);
                if (txtOldPassword.getText().toString().equals("") || txtNewPassword.getText().toString().equals(""))
                {
                    Snackbar.make(txtNewPassword, R.string.empty_fields, Snackbar.LENGTH_SHORT).show();
                }
                else if (txtNewPassword.getText().toString().length() < 8)
                {
                    Snackbar.make(txtNewPassword, R.string.short_password, Snackbar.LENGTH_SHORT).show();
                }
                else
                {
                    final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Saving...");
                    ScheduitAPI.getInstance(act).changePassword(txtOldPassword.getText().toString(), txtNewPassword.getText().toString(),
                            new IAPICallBackToActivity()
                            {
                                @Override
                                public void APICallback(boolean success, int errorCode, String jsonData)
                                {
                                    ScheduitUtils.getInstance().dismissDialog(act, dialog);
                                    if (success)
                                    {
                                        ScheduitApplication.justCameFromPasswordChange = true;
                                        finish();
                                    } else
                                    {
                                        ScheduitAPI.getInstance(act).logEvent("Change Password", 4, errorCode + " - " + jsonData);
                                        Snackbar.make(txtNewPassword, ScheduitUtils.getInstance().getMessageFromErrorCode(errorCode),
                                                Snackbar.LENGTH_LONG).show();
                                    }
                                }
                            });
                }
            }
        });
    }
}
