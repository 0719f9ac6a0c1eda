/*
 * Starts a background token request as soon as the screen is created and finishes the screen when
 * the request ends, whether or not a token came back. TokenAsync posts an empty JSON object to the
 * accessToken path and reads access_token from a successful reply. Back on the main thread it
 * stores the token and sets RESULT_OK. A network or parsing error, or a non-2xx reply, yields
 * null, and the result is left at its default.
 */
package com.calvadex.scheduit.LoggedOutActivities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.localytics.android.Localytics;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

/**
 * Gets a LinkedIn access token from the LinkedIn endpoint of the linkedin_url setting and keeps it
 * in "user_info"/"accessToken" for sharing. With NEED_TOKEN_ONLY that is all it does: RESULT_OK
 * once the token is stored.
 */
public class LinkedInActivity extends AppCompatActivity {

    private Activity act;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_linkedin );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        act = this;

        new TokenAsync().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen( "LinkedIn View" );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if ( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    private class TokenAsync extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground( Void... params ) {
            try {
                Request request = new Request.Builder()
                        .url( getString( R.string.linkedin_url ) + "oauth/v2/accessToken" )
                        .post( RequestBody.create( MediaType.parse( "application/json; charset=utf-8" ), "{}" ) )
                        .build();
                Response response = new OkHttpClient().newCall( request ).execute();
                // isSuccessful covers 2xx codes only. A body without access_token throws a
                // JSONException, which the catch below handles like any I/O error.
                return response.isSuccessful() ? new JSONObject( response.body().string() ).getString( "access_token" ) : null;
            } catch ( Exception e ) {
                // Every error is logged and turned into null, so onPostExecute has a single
                // failure path.
                ScheduitAPI.getInstance( null ).logEvent( "LinkedIn Token", 4, e );
                return null;
            }
        }

        @Override
        protected void onPostExecute( String token ) {
            if ( token != null ) {
                // commit writes synchronously, so the token is stored before RESULT_OK is set and
                // the screen finishes.
                act.getSharedPreferences( "user_info", Context.MODE_PRIVATE ).edit().putString( "accessToken", token ).commit();
                setResult( RESULT_OK );
            }
            // Finishes in both cases; without a token the result stays RESULT_CANCELED.
            finish();
        }
    }
}
