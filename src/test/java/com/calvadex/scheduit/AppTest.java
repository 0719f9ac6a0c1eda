package com.calvadex.scheduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.AbsListView;
import android.widget.ListView;

import com.calvadex.scheduit.Activities.MainActivity;
import com.calvadex.scheduit.LoggedOutActivities.MainLoggedOut;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stub server, started in this process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start("stubs/server/seed.json");
    }

    /** What a new process starts with: the app's in-memory flags are down, the server answers. */
    @Before
    public void newProcess() throws Exception {
        client().interceptors().clear();
        ScheduitData.getInstance(null).justInteractedWithEvent = false;
        ScheduitData.getInstance(null).finishOnboardingActivity = false;
        ScheduitApplication.justCameFromSignup = false;
        ScheduitApplication.justCameFromPasswordChange = false;
        ScheduitApplication.justSubscribedToEvent = false;
    }

    /** Lets the main looper run the callbacks that OkHttp's threads post, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // a little time passes too, so that frames (layout, menus) are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** The next screen the activity started, set up as the app would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return activity;
    }

    /** Whether some view of the activity's window shows the text. */
    protected static boolean shows(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return find(activity.getWindow().getDecorView(), text);
    }

    protected static boolean find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static void waitForText(Activity activity, String text) {
        try {
            waitFor(() -> shows(activity, text));
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not shown (calls done: " + idleNetwork() + "); shown:" + texts(activity.getWindow().getDecorView()));
        }
    }

    private static String texts(View view) {
        String shown = view instanceof TextView && view.isShown() ? " [" + ((TextView) view).getText() + "]" : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown += texts(((ViewGroup) view).getChildAt(i));
        }
        return shown;
    }

    /** Taps the text as a user would: the nearest view around it that takes clicks. */
    protected static void tap(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = findView(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, view != null);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    protected static View findView(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** Types into the field with that id (a list's rows may reuse the id for their texts). */
    protected static void type(Activity activity, int id, String text) {
        field(activity.getWindow().getDecorView(), id).setText(text);
    }

    private static android.widget.EditText field(View view, int id) {
        if (view.getId() == id && view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = field(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static LocationManager locationManager(Activity activity) {
        return (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
    }

    /** The device's network provider is on and has a fix there. */
    protected static void locateAt(Activity activity, double latitude, double longitude) {
        shadowOf(locationManager(activity)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf(locationManager(activity)).simulateLocation(here);
    }

    protected static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    private static int userCount = 0;

    /** A user of the stub server's own, so that tests do not share one; password "password". */
    protected static StubServer.User newUser(String name, String iso, String lat, String lng) {
        StubServer.User user = new StubServer.User();
        synchronized (server) {
            // above 127, as a backend's ids are: Integer objects of those are not shared
            user.id = Math.max(1000, server.users.keySet().stream().max(Integer::compare).get() + 1);
            user.email = name.toLowerCase().replace(' ', '.') + (++userCount) + "@example.com";
            user.displayName = name;
            user.passwordHash = StubServer.hash("password");
            user.meta.addProperty("scheduit_homelocationiso", iso);
            user.meta.addProperty("scheduit_homelocationname", name + "'s home");
            user.meta.addProperty("scheduit_homelocationlat", lat);
            user.meta.addProperty("scheduit_homelocationlong", lng);
            user.meta.addProperty("scheduit_tags", "Java");
            // a finished onboarding: IT, with finance and marketing, software, mid-level manager
            user.meta.addProperty("scheduit_profile2_industrygroup", "11");
            user.meta.addProperty("scheduit_profile2_relatedgroups", "11,12,13");
            user.meta.addProperty("scheduit_profile2_industrysector", "41");
            user.meta.addProperty("scheduit_profile2_expertise", "3");
            user.meta.addProperty("scheduit_profile2_position", "2");
            user.meta.addProperty("scheduit_profilecomplete", "yes");
            user.registered = System.nanoTime();
            server.users.put(user.id, user);
        }
        return user;
    }

    /** Signed in on MainLoggedOut, then the launcher as the app opens it. */
    protected static MainActivity startSignedIn(StubServer.User user) {
        MainLoggedOut loggedOut = Robolectric.buildActivity(MainLoggedOut.class).setup().get();
        type(loggedOut, R.id.txtEmail, user.email);
        type(loggedOut, R.id.txtPassword, "password");
        click(loggedOut, R.id.btnSignIn);
        waitFor(loggedOut::isFinishing);
        // on a device the menu (with its badges) is there before the network answers
        MainActivity main;
        synchronized (server) {
            ScheduitApplication.messagesMenuItem = null;
            main = next(loggedOut, MainActivity.class);
            waitFor(() -> ScheduitApplication.messagesMenuItem != null);
        }
        // the tabs' first loads are done before the user touches anything
        settle();
        return main;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T fragment(AppCompatActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until the app's calls have answered and no progress dialog is left open. */
    protected static void settle() {
        waitFor(() -> idleNetwork() && ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
    }

    private static boolean idleNetwork() {
        com.squareup.okhttp.Dispatcher calls = client().getDispatcher();
        return calls.getRunningCallCount() == 0 && calls.getQueuedCallCount() == 0;
    }

    /** The app's HTTP client. */
    protected static OkHttpClient client() {
        try {
            java.lang.reflect.Field client = ScheduitAPI.class.getDeclaredField("client");
            client.setAccessible(true);
            return (OkHttpClient) client.get(ScheduitAPI.getInstance(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From now on the server's answers to paths that end so are this one, as from a failing server. */
    protected static void answer(String path, int status, String body) {
        client().interceptors().add(chain -> {
            Response served = chain.proceed(chain.request());
            if (!chain.request().httpUrl().encodedPath().endsWith(path)) return served;
            served.body().close();
            return served.newBuilder().code(status).body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
        });
    }

    protected static final String SERVER_ERROR = "{\"error\":{\"errorCode\":\"7\",\"message\":\"Server error\"}}";

    /** Chooses an item of the dialog shown last. */
    protected static void choose(String item) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no " + item + " in the dialog");
    }

    /** Presses a button of the dialog shown last. */
    protected static void press(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** The row of the list that shows the text, clicked as the list does. */
    protected static void clickRow(AbsListView list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getAdapter().getItemId(position));
                return;
            }
        }
        fail("no row shows " + text);
    }
}
