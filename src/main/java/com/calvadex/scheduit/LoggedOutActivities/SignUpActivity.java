package com.calvadex.scheduit.LoggedOutActivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.Interfaces.IAuthenticated;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.ScheduitApplication;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

/**
 * Sign-up screen: checks the inputs locally, then authenticates the session and creates the user
 * on the backend. It returns RESULT_OK to its parent only when the account was created.
 */
public class SignUpActivity extends AppCompatActivity implements IActivity {

    private Button btnSignUp;
    private EditText txtDisplayName;
    private EditText txtEmail;
    private EditText txtPassword;
    // keep a reference to the activity
    private Activity act;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_signup );

        // show the up button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        // set reference to activity
        act = this;

        // Must run after setContentView, since findViewById returns views from the inflated
        // layout. Listeners are attached last because they use btnSignUp.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes to the foreground, not only on creation.
        Localytics.tagScreen( "SignUp View" );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        super.onCreateOptionsMenu( menu );

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean retVal;
        switch( item.getItemId() ) {
            case android.R.id.home:
                // Closing through the up button sets no result, so the parent receives
                // RESULT_CANCELED.
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void getElementsReferences() {
        btnSignUp = ( Button ) findViewById( R.id.btnSignUp );
        txtDisplayName = ( EditText ) findViewById( R.id.txtDisplayName );
        txtEmail = ( EditText ) findViewById( R.id.txtEmail );
        txtPassword = ( EditText ) findViewById( R.id.txtPassword );
    }

    @Override
    public void setElementsDisplays() {

    }

    @Override
    public void setElementsListeners() {

        btnSignUp.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {

                // hide keyboard
                ScheduitUtils.getInstance().hideKeyboard( act, txtEmail );

                // first of all check the inputs client side
                // check for empty fields
                if ( !txtDisplayName.getText().toString().equals( "" ) &&
                        !txtEmail.getText().toString().equals( "" ) &&
                        !txtPassword.getText().toString().equals( "" ) ) {

                    // check if the email entered is a valid email
                    if ( ScheduitUtils.getInstance().isValidEmail( txtEmail.getText().toString() ) ) {

                        // check if the password has the minimum amount of characters
                        if ( txtPassword.getText().toString().length() >= 8 ) {

                            // inputs are good, continue
                            final ProgressDialog progressDialog = ScheduitUtils.getInstance().showProgress( act, "Signing up..." );

                            // authenticate the client on the backend
                            ScheduitAPI.getInstance( act ).authenticateSession( new IAuthenticated()
                            {
                                @Override
                                public void result( boolean success) {
                                    if ( success ) {

                                        // if the API authenticated the session successfully
                                        // create the user on the backend
                                        ScheduitAPI.getInstance( act ).createUser( txtDisplayName.getText().toString(), txtEmail.getText().toString(), txtPassword.getText().toString(), "", new IAPICallBackToActivity()
                                        {
                                            @Override
                                            public void APICallback( boolean success, int errorCode, String jsonData ) {
                                                // call was made successfully?
                                                if ( success ) // it was successful
                                                {
                                                    // create a user object with the received json string
                                                    User currUser = new User(jsonData, true, "user");

                                                    // set the user as the current user so the local data reflects remote data
                                                    ScheduitData.getInstance( act ).setCurrentUser( currUser );

                                                    // update the user's parse id
                                                    ScheduitAPI.getInstance( act ).updateUserParseID();

                                                    // after the user is created, return RESULT_OK to its parent
                                                    setResult( RESULT_OK );
                                                    // setResult is called first so the parent receives
                                                    // RESULT_OK. finish() only schedules the close, so
                                                    // the lines below still run.
                                                    act.finish();

                                                    // flag that this user just signed up
                                                    ScheduitApplication.justCameFromSignup = true;
                                                }
                                                else // the call wasn't successful
                                                {
                                                    // call wasn't successful
                                                    ScheduitAPI.getInstance( act ).logEvent( "Create User", 5, errorCode + " - " + jsonData );
                                                    Snackbar.make( txtEmail, "Couldn't create user. Please try again.", Snackbar.LENGTH_LONG ).show();
                                                }

                                                // dismiss the progress dialog
                                                ScheduitUtils.getInstance().dismissDialog( act, progressDialog );
                                            }
                                        } );

                                    } else {
                                        // couldn't authenticate session
                                        ScheduitUtils.getInstance().dismissDialog( act, progressDialog );
                                        Snackbar.make( txtEmail, "Authentication has failed. Please try again.", Snackbar.LENGTH_LONG ).show();
                                    }
                                }
                            } );

                        } else { // input error (password minimum characters)
                            Snackbar.make( v, R.string.short_password, Snackbar.LENGTH_LONG ).show();
                        }

                    } else { // input error (email invalid format)
                        Snackbar.make( v, R.string.invalid_email_format, Snackbar.LENGTH_LONG ).show();
                    }

                } else { // input error (empty fields)
                    Snackbar.make( v, R.string.empty_fields, Snackbar.LENGTH_LONG ).show();
                }
            }
        } );
    }
}
