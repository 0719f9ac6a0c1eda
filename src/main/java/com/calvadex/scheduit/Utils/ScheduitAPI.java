/*
 * Wraps the app's backend calls in one shared object, each public method building a URL and, where
 * needed, a JSON body and handing them to call(). call() adds the stored session token as a bearer
 * header, sends the request with OkHttp, and answer() moves every result onto the main thread. The
 * static context, set by getInstance with a non-null activity, must be set before any call, since
 * preferences(), url() and the ScheduitData lookups read it. authenticateSession and login write
 * the token that every later call sends, so one of them has to finish before calls that need a
 * signed-in user.
 */
package com.calvadex.scheduit.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calvadex.scheduit.Objects.CareerInfo;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.Friend;
import com.calvadex.scheduit.Objects.Industry;
import com.calvadex.scheduit.Objects.IndustrySector;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackWithNotificationsCount;
import com.calvadex.scheduit.Objects.Interfaces.IAuthenticated;
import com.calvadex.scheduit.Objects.Notification;
import com.calvadex.scheduit.Objects.Place;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.ScheduitApplication;
import com.parse.ParseInstallation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Singleton over the Scheduit backend, whose base URL is the api_url setting. Every call is
 * asynchronous and answers on the main thread: on success with the response body, on failure with
 * the backend's error code (999 when there was no answer) and the body.
 */
public class ScheduitAPI {

    /**
     * Created eagerly when the class loads, so every getInstance returns this same object whatever
     * activity is passed.
     */
    private static ScheduitAPI ourInstance = new ScheduitAPI();
    /**
     * Static and shared by all callers; each getInstance with a non-null activity replaces it.
     */
    private static Context context;

    /**
     * Content type of every request body this class sends.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Key of the session token in the shared preferences file that ScheduitApplication names.
     */
    private static final String TOKEN_PREF_KEY = "SESSION_TOKEN_PREF_KEY";
    /**
     * A single client for all calls, so its connection pool and dispatcher are reused.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * A null activity keeps the context given before, so calls made without one still work.
     */
    public static ScheduitAPI getInstance(Activity activity) {
        if (activity != null) {
            // The application context rather than the activity, so this static field does not keep
            // a finished activity alive.
            context = activity.getApplicationContext();
        }
        return ourInstance;
    }

    private ScheduitAPI() {
    }

    //<editor-fold desc="Plumbing">
    private SharedPreferences preferences() {
        return context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
    }

    private HttpUrl.Builder url(String path) {
        // The path is appended as is, with no separator added, so api_url has to end where paths
        // such as "events/ABC/users" can follow directly.
        return HttpUrl.parse(context.getString(R.string.api_url) + path).newBuilder();
    }

    private void call(String method, HttpUrl.Builder url, JSONObject body, final IAPICallBackToActivity callback) {
        Request.Builder request = new Request.Builder().url(url.build());
        // Read again on every call, so a token saved by login or authenticateSession goes with any
        // request built after that save.
        String token = preferences().getString(TOKEN_PREF_KEY, null);
        if (token != null) {
            request.addHeader("Authorization", "Bearer " + token);
        }
        // GET and DELETE pass a null body; POST and PUT callers always pass one, even an empty
        // object, because OkHttp refuses those methods without a body.
        request.method(method, body == null ? null : RequestBody.create(JSON, body.toString()));

        // enqueue runs these callbacks on an OkHttp worker thread, which is why both paths hand
        // off to answer() and never call the callback directly.
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // 999 marks "no HTTP answer at all"; a null exception message becomes "" so the
                // callback always gets a non-null string.
                answer(callback, false, 999, e.getMessage() == null ? "" : e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // string() consumes the body, so it is read once here, before choosing success or
                // failure.
                String data = response.body().string();
                // Only 2xx codes count; on success the HTTP code, such as 200, fills the errorCode
                // slot.
                if (response.isSuccessful()) {
                    answer(callback, true, response.code(), data);
                } else {
                    // For a non-2xx answer the HTTP status is dropped; the code comes from the
                    // error body, parsed by ScheduitUtils.
                    answer(callback, false, ScheduitUtils.getInstance().getErrorCodeFromResponse(data), data);
                }
            }
        });
    }

    private void answer(final IAPICallBackToActivity callback, final boolean success, final int errorCode, final String data) {
        // Posting to the main looper lets callbacks update views directly; a new Handler is made
        // for each answer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.APICallback(success, errorCode, data);
            }
        });
    }

    private void get(HttpUrl.Builder url, IAPICallBackToActivity callback) {
        call("GET", url, null, callback);
    }

    private void post(String path, JSONObject body, IAPICallBackToActivity callback) {
        call("POST", url(path), body, callback);
    }

    /**
     * Arguments alternate key and value, keys being Strings: body("a", 1, "b", "x") gives
     * {"a":1,"b":"x"}. Under Android's JSONObject a null value removes its key, so null fields are
     * left out of the request.
     */
    private JSONObject body(Object... keysAndValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException stops the loop; the pairs put before it are still returned and sent.
            logEvent("Generic API Call", 5, e);
        }
        return body;
    }

    private HttpUrl.Builder page(HttpUrl.Builder url, int limit, int skip) {
        // For example limit 20 and skip 40 add ?limit=20&skip=40, the third page of twenty.
        return url.addQueryParameter("limit", String.valueOf(limit)).addQueryParameter("skip", String.valueOf(skip));
    }

    private HttpUrl.Builder position(HttpUrl.Builder url, Location location) {
        // Latitude and longitude go as decimal strings through String.valueOf.
        return url.addQueryParameter("lat", String.valueOf(location.getLatitude()))
                .addQueryParameter("lng", String.valueOf(location.getLongitude()));
    }

    // "" when no event is selected, which the backend does not know
    private String selectedEventCode() {
        // With no selected event, a path such as "events/" + code + "/users" becomes
        // "events//users".
        Event event = ScheduitData.getInstance(context).getSelectedEvent();
        return event == null ? "" : event.getEventCode();
    }

    // Log priorities run from VERBOSE (2) to ASSERT (7); the app's levels run from 1 to 5.
    private int priority(int level) {
        // Worked values: level 5 gives 6 (ERROR), level 4 gives 5 (WARN); level 0 is clamped up to
        // 2 (VERBOSE) and level 9 down to 7 (ASSERT).
        return Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level + 1));
    }

    public void logEvent(String name, int level, String detail) {
        // Every entry uses the tag "ScheduitAPI", prefixed with the event name.
        Log.println(priority(level), "ScheduitAPI", name + ": " + detail);
    }

    public void logEvent(String name, int level, Exception e) {
        // The whole stack trace is logged, not only the message.
        Log.println(priority(level), "ScheduitAPI", name + ": " + Log.getStackTraceString(e));
    }
    //</editor-fold>

    //<editor-fold desc="Session and account">
    /**
     * Opens a session whose token goes with every later call; createUser and login bind it to the
     * user.
     */
    public void authenticateSession(final IAuthenticated authenticated) {
        // The old token is removed first, and committed synchronously, so the session request goes
        // without an Authorization header, and so a failed request leaves no stale token behind.
        preferences().edit().remove(TOKEN_PREF_KEY).commit();
        // An empty object is sent because a POST needs a body.
        post("session", new JSONObject(), new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                String token = null;
                try {
                    // A successful answer without a "token" field throws here; it is logged and
                    // token stays null, so the result is false.
                    token = success ? new JSONObject(jsonData).getString("token") : null;
                } catch (JSONException e) {
                    logEvent("Authenticate Session", 5, e);
                }
                if (token != null) {
                    preferences().edit().putString(TOKEN_PREF_KEY, token).commit();
                }
                // True only when a token was read and stored.
                authenticated.result(token != null);
            }
        });
    }

    public void createUser(String displayName, String email, String password, String extra, IAPICallBackToActivity callback) {
        // Any null argument drops its key from the body.
        post("users", body("display_name", displayName, "user_email", email, "password", password, "extra", extra), callback);
    }

    /**
     * Signs in; on success the answer holds the session token and the user.
     */
    public void login(String email, String password, final IAPICallBackToActivity callback) {
        // The caller's callback is wrapped so the token is saved before the caller runs, and the
        // caller's next requests therefore carry it.
        post("session/login", body("user_email", email, "password", password), new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                if (success) {
                    try {
                        // If the answer has no token, this only logs; the caller still sees
                        // success and the earlier token stays in place.
                        preferences().edit().putString(TOKEN_PREF_KEY, new JSONObject(jsonData).getString("token")).commit();
                    } catch (JSONException e) {
                        logEvent("Login", 5, e);
                    }
                }
                // The caller gets the backend's arguments unchanged in every case.
                callback.APICallback(success, errorCode, jsonData);
            }
        });
    }

    public void updateUserParseID() {
        // Reads the current Parse installation, so Parse must already be initialized, as
        // ScheduitApplication does at start-up.
        String parseId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // Nothing waits on this request; a failure is only logged, at level 4, which maps to WARN.
        post("users/me/parse-id", body("parse_id", parseId), new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                if (!success) {
                    logEvent("Update User Parse ID", 4, errorCode + " - " + jsonData);
                }
            }
        });
    }

    public void changePassword(String oldPassword, String newPassword, IAPICallBackToActivity callback) {
        call("PUT", url("users/me/password"), body("old_password", oldPassword, "new_password", newPassword), callback);
    }

    public void resetPassword(String email, IAPICallBackToActivity callback) {
        post("password/reset", body("user_email", email), callback);
    }
    public void getUserByEmail(String email, IAPICallBackToActivity callback) {
        get(url("users/by-email").addQueryParameter("email", email), callback);
    }

    /**
     * Sends the stored user's profile with its career info and industries, as the editors left
     * them in ScheduitData.
     */
    public void updateUser(IAPICallBackToActivity callback) {
        ScheduitData data = ScheduitData.getInstance(context);
        User user = data.getCurrentUser();
        // The open-networker flag goes as "1" or "0"; fields that are null are left out of meta.
        JSONObject meta = body("scheduit_headline", user.getHeadline(), "scheduit_summary", user.getSummary(),
                "scheduit_homelocationname", user.getHomeLocationName(), "scheduit_homelocationid", user.getHomeLocationId(),
                "scheduit_homelocationlat", user.getHomeLocationLat(), "scheduit_homelocationlong", user.getHomeLocationLong(),
                "scheduit_homelocationiso", user.getHomeLocationIso(), "scheduit_opennetworker", user.isOpenNetworker() ? "1" : "0");
        try {
            String industryGroup = user.getShortIndustryGroup();
            Industry selectedIndustry = data.getSelectedIndustry();
            // An empty or null industry group falls back to the selected industry's id, when one
            // is selected.
            if ((industryGroup == null || industryGroup.equals("")) && selectedIndustry != null) {
                industryGroup = selectedIndustry.getId();
            }
            meta.put("scheduit_profile2_industrygroup", industryGroup);

            String relatedGroups = user.getShortRelatedGroups();
            List<Industry> selectedIndustries = data.getSelectedIndustries();
            // Only when the user has no related groups are the selected industries joined by
            // commas: ids 3, 7 and 9 give "3,7,9".
            if ((relatedGroups == null || relatedGroups.equals("")) && selectedIndustries != null) {
                relatedGroups = "";
                for (Industry industry : selectedIndustries) {
                    relatedGroups += (relatedGroups.equals("") ? "" : ",") + industry.getId();
                }
            }
            meta.put("scheduit_profile2_relatedgroups", relatedGroups);

            CareerInfo careerInfo = data.getCareerInfo();
            if (careerInfo != null) {
                // Onboarding stores the sector's name, the editors its id.
                String sector = careerInfo.getSector();
                // Each sector whose name equals the stored value swaps it for that sector's id;
                // with no match the value stays, which keeps an id already stored by the editors.
                if (data.getAvailableIndustrySectors() != null) {
                    for (IndustrySector industrySector : data.getAvailableIndustrySectors()) {
                        if (industrySector.getName().equals(sector)) {
                            sector = industrySector.getId();
                        }
                    }
                }
                meta.put("scheduit_profile2_industrysector", sector);
                // level() turns a label into its 1-based position in the level arrays; a value not
                // among them is sent unchanged.
                meta.put("scheduit_profile2_expertise", level(data.EXPERTISE_LEVELS, careerInfo.getExpertiseLevel()));
                meta.put("scheduit_profile2_position", level(data.POSITION_LEVELS, careerInfo.getPositionLevel()));
                if (careerInfo.getSkills() != null) {
                    // No skills at all arrive as [""], which is left out.
                    String tags = "";
                    // Empty entries are skipped and the rest joined with "|": ["Java", "", "SQL"]
                    // gives "Java|SQL".
                    for (String skill : careerInfo.getSkills()) {
                        if (!skill.equals("")) tags += (tags.equals("") ? "" : "|") + skill;
                    }
                    meta.put("scheduit_tags", tags);
                }
            }
        } catch (JSONException e) {
            // A JSON failure part-way still sends meta with the keys put before it.
            logEvent("Update User", 5, e);
        }
        // The display name goes at the top level and everything else under "meta".
        call("PUT", url("users/me"), body("display_name", user.getDisplayName(), "meta", meta), callback);
    }

    // The 1-based number of a level label; a value that is already a number stays.
    private String level(String[] levels, String label) {
        int index = Arrays.asList(levels).indexOf(label);
        // The label at position 0 gives "1", at position 2 gives "3"; a label not in the array
        // comes back as it is.
        return index < 0 ? label : String.valueOf(index + 1);
    }

    public void updateUserSettings(IAPICallBackToActivity callback) {
        User user = ScheduitData.getInstance(context).getCurrentUser();
        // Both alert settings come from the current user as stored in ScheduitData.
        call("PUT", url("users/me/settings"), body("scheduit_pushalerts_announcements", user.getAppAlertAnnouncement(),
                "scheduit_emailalerts_announcements", user.getEmailAlertAnnouncement()), callback);
    }

    public void transferImage(String encodedImage, IAPICallBackToActivity callback) {
        // The encoded image is sent as it is, under "image".
        post("users/me/avatar", body("image", encodedImage), callback);
    }

    public void getRegistrationData(IAPICallBackToActivity callback) {
        get(url("registration-data"), callback);
    }
    //</editor-fold>

    //<editor-fold desc="People and messages">
    /**
     * Users near the location, or in the user's home country when the location is null.
     */
    public void getSuggestedUsers(Location location, int limit, int skip, IAPICallBackToActivity callback) {
        // Paging goes on first; lat and lng are added only for a non-null location.
        HttpUrl.Builder url = page(url("users/suggested"), limit, skip);
        get(location == null ? url : position(url, location), callback);
    }

    public void getLatestUsers(int limit, int skip, IAPICallBackToActivity callback) {
        get(page(url("users/latest"), limit, skip), callback);
    }

    public void getUserWordCloud(Integer userId, IAPICallBackToActivity callback) {
        get(url("users/" + userId + "/wordcloud"), callback);
    }

    /**
     * Attendees of the selected event matching the keywords.
     */
    public void getUsersForEvent(String keywords, IAPICallBackToActivity callback) {
        get(url("events/" + selectedEventCode() + "/users").addQueryParameter("keywords", keywords == null ? "" : keywords), callback);
    }

    public void inviteUserContacts(List<Friend> friends, IAPICallBackToActivity callback) {
        // Each friend becomes {"name","email"}; an empty list sends "contacts":[].
        JSONArray contacts = new JSONArray();
        for (Friend friend : friends) {
            contacts.put(body("name", friend.getName(), "email", friend.getEmail()));
        }
        post("invites", body("contacts", contacts), callback);
    }

    public void getAllowedUsersForMessaging(IAPICallBackToActivity callback) {
        get(url("messages/contacts"), callback);
    }

    public void getMessagesBetweenUsers(int otherUserId, IAPICallBackToActivity callback) {
        get(url("messages/with/" + otherUserId), callback);
    }

    public void createMessage(int recipientId, String message, IAPICallBackToActivity callback) {
        post("messages", body("recipient_id", recipientId, "message", message), callback);
    }

    public void getWebsiteNotifications(IAPICallBackToActivity callback) {
        get(url("notifications"), callback);
    }

    public void setWebsiteNotificationsRead(String group, IAPICallBackToActivity callback) {
        post("notifications/read", body("group", group), callback);
    }

    /**
     * Counts the unread notifications; on failure the counts stay as they are.
     */
    public void getNotificationsCount(final IAPICallBackWithNotificationsCount callback) {
        // Counts come from the full notification list, parsed on the client by
        // Notification.parseNotificationCounts; on failure or unparseable JSON the callback is
        // never called.
        getWebsiteNotifications(new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, String jsonData) {
                try {
                    if (success) {
                        callback.sendNotificationsCount(Notification.parseNotificationCounts(jsonData));
                    }
                } catch (JSONException e) {
                    logEvent("Get Notifications Count", 4, e);
                }
            }
        });
    }

    public void getNews(IAPICallBackToActivity callback) {
        get(url("news"), callback);
    }
    //</editor-fold>

    //<editor-fold desc="Announcements and meetings">
    public void getCountryAnnouncements(String countryIso, int limit, int skip, boolean active, IAPICallBackToActivity callback) {
        get(page(url("announcements"), limit, skip).addQueryParameter("country", countryIso == null ? "" : countryIso)
                .addQueryParameter("active", active ? "1" : "0"), callback);
    }

    /**
     * The location must be non-null here, because position() reads it; unlike getSuggestedUsers
     * there is no branch for null.
     */
    public void getNearbyAnnouncements(Location location, int limit, int skip, boolean active, IAPICallBackToActivity callback) {
        get(position(page(url("announcements/nearby"), limit, skip), location).addQueryParameter("active", active ? "1" : "0"), callback);
    }

    /**
     * Announcements at the selected event.
     */
    public void getEventAnnouncements(int limit, int skip, boolean active, IAPICallBackToActivity callback) {
        get(page(url("events/" + selectedEventCode() + "/announcements"), limit, skip).addQueryParameter("active", active ? "1" : "0"), callback);
    }

    public void getUserAnnouncements(IAPICallBackToActivity callback) {
        get(url("users/me/announcements"), callback);
    }

    public void cancelAnnouncement(int announcementId, IAPICallBackToActivity callback) {
        // Cancelling is a DELETE of the announcement, with no body.
        call("DELETE", url("announcements/" + announcementId), null, callback);
    }

    /**
     * Announces the user's presence at the place from start to end; at the selected event when
     * isEvent is set.
     */
    public void createAnnouncement(Place place, Date start, Date end, String comment, boolean isEvent, IAPICallBackToActivity callback) {
        // A new formatter on each call; start and end are written in the device's default time
        // zone, with no offset in the text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Here lat and lng go in the body as strings; event_code is the selected event's code when
        // isEvent is set and "" otherwise.
        post("announcements", body("location_name", place.getName(), "location_id", place.getPlaceId(), "location_iso", place.getCountryIso(),
                "lat", String.valueOf(place.getLatLng().latitude), "lng", String.valueOf(place.getLatLng().longitude),
                "start", format.format(start), "end", format.format(end), "comment", comment,
                "event_code", isEvent ? selectedEventCode() : ""), callback);
    }

    public void getAnnouncement(int announcementId, IAPICallBackToActivity callback) {
        get(url("announcements/" + announcementId), callback);
    }

    /**
     * Places whose name matches the query: {"places":[{"id","name","iso","lat","lng"}]}.
     */
    public void searchPlaces(String query, IAPICallBackToActivity callback) {
        get(url("places").addQueryParameter("query", query), callback);
    }

    public void createMeeting(int announcementId, String message, int timestamp, IAPICallBackToActivity callback) {
        // The timestamp is sent as the int it was given.
        post("meetings", body("announcement_id", announcementId, "message", message, "timestamp", timestamp), callback);
    }

    public void getMeetingsForUser(IAPICallBackToActivity callback) {
        get(url("users/me/meetings"), callback);
    }

    public void getMeeting(int meetingId, IAPICallBackToActivity callback) {
        get(url("meetings/" + meetingId), callback);
    }

    /**
     * The invited user's answer to a meeting: "accepted" or "declined".
     */
    public void respondToMeeting(int meetingId, String status, IAPICallBackToActivity callback) {
        // The status string is sent as given, with no check here.
        call("PUT", url("meetings/" + meetingId), body("status", status), callback);
    }
    //</editor-fold>

    //<editor-fold desc="Events">
    public void getAllEvents(IAPICallBackToActivity callback) {
        get(url("events"), callback);
    }

    public void getSpecialEventInfo(String eventCode, IAPICallBackToActivity callback) {
        get(url("events/" + eventCode), callback);
    }

    public void subscribeUserToEvent(String eventCode, IAPICallBackToActivity callback) {
        // An empty object again, because POST needs a body; unsubscribeUserFromEvent deletes this
        // same path.
        post("events/" + eventCode + "/subscription", new JSONObject(), callback);
    }

    public void unsubscribeUserFromEvent(String eventCode, IAPICallBackToActivity callback) {
        call("DELETE", url("events/" + eventCode + "/subscription"), null, callback);
    }

    public void voteinPoll(int pollId, int questionId, int answerId, IAPICallBackToActivity callback) {
        // Question and answer ids travel in the body; the poll id is part of the path.
        post("polls/" + pollId + "/votes", body("question_id", questionId, "answer_id", answerId), callback);
    }

    public void submitSessionQuestion(int sessionId, String question, IAPICallBackToActivity callback) {
        // The session id is part of the path and the question text goes in the body.
        post("sessions/" + sessionId + "/questions", body("question", question), callback);
    }
    //</editor-fold>
}
