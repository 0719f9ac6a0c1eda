/*
 * Handles sign-in. Once both fields are filled, it calls the login API behind a progress dialog
 * and stores the returned user as current. restoreProfile then fetches registration data to
 * rebuild the industry, sector and career selections in ScheduitData before moving on. Sign-up
 * runs as an activity for result under SIGNUP_RESULT_CODE. The dialog opened on tap is dismissed
 * either in the login failure branch or at the end of restoreProfile's callback.
 */
package com.calvadex.scheduit.LoggedOutActivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.Activities.MainActivity;
import com.calvadex.scheduit.Activities.ResetPasswordActivity;
import com.calvadex.scheduit.Objects.CareerInfo;
import com.calvadex.scheduit.Objects.Industry;
import com.calvadex.scheduit.Objects.IndustrySector;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.Onboarding.YourIndustryActivity;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.ScheduitApplication;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Logged-out landing screen: sign in with email and password, or go on to sign up or to reset the
 * password. A signed-in user goes on to MainActivity, a newly signed-up one to the onboarding.
 */
public class MainLoggedOut extends AppCompatActivity implements IActivity {

    private EditText txtEmail;
    private EditText txtPassword;
    private Button btnSignIn;
    private Button btnSignUp;
    private Button btnForgotPassword;
    // keep a reference to the activity
    private Activity act;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main_logged_out );

        // set reference to activity
        act = this;

        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen( "Main Logged Out View" );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // a new account goes on to the onboarding
        if ( requestCode == ScheduitData.getInstance( act ).SIGNUP_RESULT_CODE && resultCode == RESULT_OK ) {
            // finish removes this landing screen, so going back from the onboarding does not
            // return to sign-in.
            startActivity( new Intent( act, YourIndustryActivity.class ) );
            finish();
        }
    }

    @Override
    public void getElementsReferences() {
        txtEmail = ( EditText ) findViewById( R.id.txtEmail );
        txtPassword = ( EditText ) findViewById( R.id.txtPassword );
        btnSignIn = ( Button ) findViewById( R.id.btnSignIn );
        btnSignUp = ( Button ) findViewById( R.id.btnSignUp );
        btnForgotPassword = ( Button ) findViewById( R.id.btnForgotPassword );
    }

    @Override
    public void setElementsDisplays() {

    }

    @Override
    public void setElementsListeners() {

        btnSignIn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {

                // hide keyboard
                ScheduitUtils.getInstance().hideKeyboard( act, txtEmail );

                // check for empty fields
                if ( txtEmail.getText().toString().equals( "" ) || txtPassword.getText().toString().equals( "" ) ) {
                    // Only fields that are exactly empty are rejected; input of only whitespace is
                    // passed on to the API.
                    Snackbar.make( v, R.string.empty_fields, Snackbar.LENGTH_LONG ).show();
                    return;
                }

                // The dialog is handed on, so whichever branch ends the flow can dismiss it.
                final ProgressDialog progressDialog = ScheduitUtils.getInstance().showProgress( act, "Signing in..." );
                ScheduitAPI.getInstance( act ).login( txtEmail.getText().toString(), txtPassword.getText().toString(), new IAPICallBackToActivity()
                {
                    @Override
                    public void APICallback( boolean success, int errorCode, String jsonData ) {
                        if ( success ) {
                            // the signed-in user becomes the current user
                            User user = new User( jsonData, true, "user" );
                            ScheduitData.getInstance( act ).setCurrentUser( user );
                            restoreProfile( user, progressDialog );
                        } else {
                            ScheduitUtils.getInstance().dismissDialog( act, progressDialog );
                            ScheduitAPI.getInstance( act ).logEvent( "Login", 4, errorCode + " - " + jsonData );
                            // The response body is mapped to an error code and then to a message
                            // for the snackbar; the raw code and body are only logged.
                            int code = ScheduitUtils.getInstance().getErrorCodeFromResponse( jsonData );
                            Snackbar.make( txtEmail, ScheduitUtils.getInstance().getMessageFromErrorCode( code ), Snackbar.LENGTH_LONG ).show();
                        }
                    }
                } );
            }
        } );

        btnSignUp.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The sign-up result comes back to onActivityResult under this same code.
                startActivityForResult( new Intent( act, SignUpActivity.class ), ScheduitData.getInstance( act ).SIGNUP_RESULT_CODE );
            }
        } );

        btnForgotPassword.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                startActivity( new Intent( act, ResetPasswordActivity.class ) );
            }
        } );
    }

    /**
     * The profile's industries, sectors and career info are kept on the device, so after signing
     * in they are rebuilt from the user and the registration data, as the profile's refresh does.
     * Then MainActivity opens, or the onboarding for a profile that is not complete.
     */
    private void restoreProfile( final User user, final ProgressDialog progressDialog ) {
        // success is not checked. Whatever jsonData holds is parsed, and any exception while
        // parsing or rebuilding is logged in the catch, after which the routing below still runs.
        ScheduitAPI.getInstance( act ).getRegistrationData( new IAPICallBackToActivity() {
            @Override
            public void APICallback( boolean success, int errorCode, String jsonData ) {
                ScheduitData data = ScheduitData.getInstance( act );
                try {
                    JSONObject json = new JSONObject( jsonData );
                    JSONArray groups = json.getJSONArray( "groups" );
                    List<Industry> relatedIndustries = new ArrayList<>();
                    // Each group becomes an Industry. The one whose id equals the user's short
                    // industry group becomes the selected industry. Groups listed in the
                    // comma-separated related groups are collected, so "2,7" picks the groups with
                    // ids "2" and "7".
                    for ( int i = 0; i < groups.length(); i++ ) {
                        Industry industry = new Industry( groups.get( i ).toString(), true );
                        if ( industry.getId().equals( user.getShortIndustryGroup() ) ) data.setSelectedIndustry( industry );
                        if ( Arrays.asList( user.getShortRelatedGroups().split( "," ) ).contains( industry.getId() ) ) relatedIndustries.add( industry );
                    }
                    data.setSelectedIndustries( relatedIndustries );

                    JSONArray sectors = json.getJSONArray( "sectors" );
                    List<IndustrySector> availableSectors = new ArrayList<>();
                    // A sector is kept only if its own comma-separated groups field lists the
                    // user's industry group, which limits the sectors to the selected industry.
                    for ( int i = 0; i < sectors.length(); i++ ) {
                        if ( Arrays.asList( sectors.getJSONObject( i ).getString( "groups" ).split( "," ) ).contains( user.getShortIndustryGroup() ) )
                            availableSectors.add( new IndustrySector( sectors.get( i ).toString() ) );
                    }
                    data.setAvailableIndustrySectors( availableSectors );

                    CareerInfo info = new CareerInfo();
                    // Expertise and position are stored as 1-based numbers, so "1" picks index 0
                    // of the level arrays. A non-numeric or out-of-range value throws into the
                    // catch, and the career info is then never set.
                    info.setExpertiseLevel( data.EXPERTISE_LEVELS[ Integer.parseInt( user.getShortExpertise() ) - 1 ] );
                    info.setPositionLevel( data.POSITION_LEVELS[ Integer.parseInt( user.getShortPosition() ) - 1 ] );
                    info.setSector( user.getShortIndustrySector() );
                    info.setSkills( Arrays.asList( user.getSkills() ) );
                    data.setCareerInfo( info );
                } catch ( Exception e ) {
                    // a profile that onboarding never finished has nothing to restore
                    ScheduitAPI.getInstance( act ).logEvent( "Get Registration Data", 4, e );
                }
                ScheduitUtils.getInstance().dismissDialog( act, progressDialog );
                // the home fetches the user's events and tags analytics, as after sign-up
                ScheduitApplication.justCameFromSignup = true;
                // Routing depends only on isProfileComplete, so it happens even when the restore
                // above threw.
                startActivity( new Intent( act, user.isProfileComplete() ? MainActivity.class : YourIndustryActivity.class ) );
                finish();
            }
        } );
    }
}
