package com.calvadex.scheduit;

import android.app.Application;
import android.view.MenuItem;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

/**
 * Holds the state the screens share in memory and sets up the libraries once per process.
 */
public class ScheduitApplication extends Application {

    public static final String SCHEDUIT_PREFERENCES = "SCHEDUIT_PREFERENCES";

    // The badge items of MainActivity's menu; null until that menu exists.
    public static MenuItem messagesMenuItem;
    public static MenuItem notificationMenuItem;

    public static boolean justCameFromSignup = false;
    public static boolean justCameFromPasswordChange = false;
    public static boolean justSubscribedToEvent = false;

    @Override
    public void onCreate() {
        super.onCreate();

        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }

        // Push goes through the Parse server that the parse_server_url setting names.
        try {
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(getString(R.string.parse_app_id))
                    .server(getString(R.string.parse_server_url))
                    .build());
        } catch (IllegalStateException alreadyInitialized) {
            // Parse is set up once per process; a later Application in the same process (as
            // under the tests) keeps that set-up.
        }
    }
}
