/*
 * Sends a password-reset email for an address the user types. The button's listener checks, in
 * order, that the field is not empty, that isValidEmail accepts it and that a connection exists,
 * and shows a short message for the first check that fails. When all checks pass, it shows a
 * progress dialog and authenticates a session, and it requests the reset only after that succeeds.
 * A successful reset swaps the form for a confirmation note, and the dialog is dismissed on every
 * completed path.
 */
package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.Interfaces.IAuthenticated;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitUtils;

public class ResetPasswordActivity extends AppCompatActivity implements IActivity
{
    Activity act;

    EditText txtEmail;
    Button btnResetPassword;
    TextView txtResetPasswordNote;

    /**
     * Error code the reset call returns when no account matches the email; it is the only failure
     * code that gets its own message.
     */
    final int NO_USER_FOUND_ERROR_CODE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        act = this;

        // Must run first, because the listeners set up next use the views it looks up.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Localytics.tagScreen("Reset Password View");
    }

    @Override
    public void getElementsReferences()
    {
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        btnResetPassword = (Button) findViewById(R.id.btnResetPassword);
        txtResetPasswordNote = (TextView) findViewById(R.id.txtResetPasswordNote);
    }

    @Override
    public void setElementsDisplays()
    {

    }

    @Override
    public void setElementsListeners()
    {
        btnResetPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every branch hides the keyboard before showing its message or the progress
                // dialog.
                if (txtEmail.getText().toString().equals(""))
                {
                    ScheduitUtils.getInstance().hideKeyboard(act, txtEmail);
                    Snackbar.make(txtEmail, "Email cannot be empty", Snackbar.LENGTH_SHORT).show();
                }
                else if (!ScheduitUtils.getInstance().isValidEmail(txtEmail.getText().toString()))
                {
                    ScheduitUtils.getInstance().hideKeyboard(act, txtEmail);
                    Snackbar.make(txtEmail, "Email is not valid", Snackbar.LENGTH_SHORT).show();
                }
                else if (!ScheduitUtils.getInstance().hasInternetConnection(act))
                {
                    ScheduitUtils.getInstance().hideKeyboard(act, txtEmail);
                    Snackbar.make(txtEmail, "No internet connection", Snackbar.LENGTH_SHORT).show();
                }
                else
                {
                    ScheduitUtils.getInstance().hideKeyboard(act, txtEmail);
                    final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Sending email...");
                    // The reset request is nested in the session callback, so it is sent only
                    // after authentication succeeds; a failed authentication just closes the
                    // dialog with no message.
                    ScheduitAPI.getInstance(act).authenticateSession(new IAuthenticated()
                    {
                        @Override
                        public void result(boolean success)
                        {
                            if (success)
                            {
                                // Reads the email again from the field instead of reusing the
                                // validated value, so the address sent is whatever text the field
                                // holds when the callback runs.
                                ScheduitAPI.getInstance(act).resetPassword(txtEmail.getText().toString(),
                                        new IAPICallBackToActivity()
                                        {
                                            @Override
                                            public void APICallback(boolean success, int errorCode, String jsonData)
                                            {
                                                if (success)
                                                {
                                                    showEmailSentView();
                                                } else
                                                {
                                                    // Every failure is logged with the server's JSON,
                                                    // but only NO_USER_FOUND_ERROR_CODE also tells the
                                                    // user; other codes show no message.
                                                    if (errorCode == NO_USER_FOUND_ERROR_CODE)
                                                        Snackbar.make(txtEmail, "User not found",
                                                                Snackbar.LENGTH_LONG).show();
                                                    ScheduitAPI.getInstance(act).logEvent("Reset Password",
                                                            4, jsonData);
                                                }
                                                ScheduitUtils.getInstance().dismissDialog(act, dialog);
                                            }
                                        });
                            } else
                                ScheduitUtils.getInstance().dismissDialog(act, dialog);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the email field and the button and replaces the note with the password_reset string;
     * it is posted through runOnUiThread so the view changes run on the main thread whichever
     * thread calls it.
     */
    private void showEmailSentView()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                txtEmail.setVisibility(View.GONE);
                btnResetPassword.setVisibility(View.GONE);
                txtResetPasswordNote.setText(getResources().getString(R.string.password_reset));
            }
        });
    }
}
