/*
 * Stores the signed-in user, selections, career info, industry sectors and subscribed events as
 * Gson JSON strings in one app-wide SharedPreferences file, plus a few boolean one-time flags.
 * Each getter reads and deserializes on every call and each setter serializes and writes with
 * commit, so nothing is cached in memory except the flags on the instance. getInstance saves the
 * passed Context in a static field used by every method, so the last caller's context is the one
 * used. logout wipes the whole file, empties both image loader caches and opens MainLoggedOut.
 */
package com.calvadex.scheduit.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvadex.scheduit.LoggedOutActivities.MainLoggedOut;
import com.calvadex.scheduit.Objects.CareerInfo;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.Industry;
import com.calvadex.scheduit.Objects.IndustrySector;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.ScheduitApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ScheduitData {

    /**
     * Created eagerly; the private constructor stops other instances.
     */
    private static ScheduitData ourInstance = new ScheduitData();
    /**
     * Static and overwritten by each getInstance call, so every caller shares whichever context
     * came last.
     */
    private static Context context;

    /**
     * Keys inside the preference file; changing a value leaves data already saved under the old
     * key unreachable.
     */
    private String USER_PREF_KEY = "USER_PREF_KEY";
    private String SUBSCRIBED_EVENTS = "SUBSCRIBED_EVENTS";
    private String SUBSCRIBED_EVENT_CODE = "SUBSCRIBED_EVENT_CODE";
    private String SELECTED_INDUSTRY_PREF_KEY = "SELECTED_INDUSTRY_PREF_KEY";
    private String SELECTED_INDUSTRIES_PREF_KEY = "SELECTED_INDUSTRIES_PREF_KEY";
    private String AVAILABLE_INDUSTRY_SECTORS_PREF_KEY = "AVAILABLE_INDUSTRY_SECTORS_PREF_KEY";
    private String SELECTED_CAREER_INFO_PREF_KEY = "SELECTED_CAREER_INFO_PREF_KEY";
    private String SUBSCRIBED_EVENT_FIX = "SUBSCRIBED_EVENT_FIX";
    private String SELECTED_EVENT_PREF_KEY = "SELECTED_EVENT_PREF_KEY";
    private String SUBSCRIBED_EVENT_FIX_2_0_10 = "SUBSCRIBED_EVENT_FIX_2_0_10";
    private String SUBSCRIBED_EVENT_FIX_2_1_0 = "SUBSCRIBED_EVENT_FIX_2_1_0";
    private String SUBSCRIBED_EVENT_FIX_2_1_1 = "SUBSCRIBED_EVENT_FIX_2_1_1";
    private String HAS_LOGGED_OUT_TEMP_FIX = "hasLoggedOutTempFix";


    public final String[] EXPERTISE_LEVELS = {"Entry Level","Junior","Mid-Level","Senior","Expert"};
    public final String[] POSITION_LEVELS = {"Employee","Manager","Director","Executive Director","Owner/Partner"};

    public final int SIGNED_IN_RESULT_CODE = 100;
    public final int SIGNUP_RESULT_CODE = 101;
    public final int LINKEDIN_RESULT_CODE =102;
    public final String SELECTED_INDUSTRY = "SELECTED_INDUSTRY";
    public final String NEED_TOKEN_ONLY = "NEED_TOKEN_ONLY";
    /**
     * Lives on the singleton for the life of the process and is never persisted.
     */
    public boolean finishOnboardingActivity = false;

    public static ScheduitData getInstance(Context contxt) {
        context = contxt;
        return ourInstance;
    }

    private ScheduitData() {
       // In memory only, so it is false again after the process restarts.
       justInteractedWithEvent = false;
    }

    public User getCurrentUser() {
        User user = null;
        // Only getter that checks for a null context, returning null instead of throwing.
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);

            Gson gson = new Gson();
            String json = sharedPref.getString(USER_PREF_KEY, null);
            // Gson returns null for a null string, so with no stored user the result is null,
            // which is what isLoggedIn tests.
            user = gson.fromJson(json, User.class);
        }
        return user;
    }

    public void setCurrentUser(User currentUser) {
        Gson gson = new Gson();
        // Gson writes null as the text "null", which reads back as null, so passing null clears
        // the stored user.
        String json = gson.toJson(currentUser);

        SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USER_PREF_KEY, json);
        // commit writes synchronously and blocks the calling thread until the file is saved.
        editor.commit();
    }

    public Industry getSelectedIndustry() {
        SharedPreferences sharedPref = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString(SELECTED_INDUSTRY_PREF_KEY, null);
        Industry currentIndustry = gson.fromJson(json, Industry.class);

        return currentIndustry;
    }

    public void setSelectedIndustry(Industry selectedIndustry) {
        Gson gson = new Gson();
        String json = gson.toJson(selectedIndustry);

        SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SELECTED_INDUSTRY_PREF_KEY, json);
        editor.commit();
    }

    public Event getSelectedEvent() {
        SharedPreferences sharedPref = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString(SELECTED_EVENT_PREF_KEY, null);
        Event selectedEvent = gson.fromJson(json, Event.class);

        return selectedEvent;
    }

    public void setSelectedEvent(Event selectedEvent) {
        Gson gson = new Gson();
        String json = "";
        // A null event stores an empty string rather than the text "null".
        if(selectedEvent != null) {
            json = gson.toJson(selectedEvent);
        }

        SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SELECTED_EVENT_PREF_KEY, json);
        editor.commit();
    }


    public CareerInfo getCareerInfo() {
        SharedPreferences sharedPref = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString(SELECTED_CAREER_INFO_PREF_KEY, null);
        CareerInfo careerInfo = gson.fromJson(json, CareerInfo.class);

        return careerInfo;
    }

    public void setCareerInfo(CareerInfo selectedCareerInfo) {
        Gson gson = new Gson();
        String json = gson.toJson(selectedCareerInfo);
        SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SELECTED_CAREER_INFO_PREF_KEY, json);
        editor.commit();
    }

    public void setSelectedIndustries(List<Industry> selectedIndustries) {
        Gson gson = new Gson();
        String json = gson.toJson(selectedIndustries);

        SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SELECTED_INDUSTRIES_PREF_KEY, json);
        editor.commit();
    }

    public List<Industry> getSelectedIndustries() {
        SharedPreferences sharedPref = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString(SELECTED_INDUSTRIES_PREF_KEY, null);
        // The anonymous TypeToken subclass keeps the element type, so Gson builds Industry objects
        // rather than generic maps.
        Type type = new TypeToken<List<Industry>>() {
        }.getType();
        // Null, not an empty list, when nothing has been saved yet.
        List<Industry> selectedIndustries = gson.fromJson(json, type);

        return selectedIndustries;
    }

    public List<IndustrySector> getAvailableIndustrySectors() {
        SharedPreferences sharedPref = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString(AVAILABLE_INDUSTRY_SECTORS_PREF_KEY, null);
        Type type = new TypeToken<List<IndustrySector>>() {
        }.getType();
        List<IndustrySector> availableIndustrySectors = gson.fromJson(json, type);

        return availableIndustrySectors;
    }

    public void setAvailableIndustrySectors(List<IndustrySector> availableIndustrySectors) {
        Gson gson = new Gson();
        String json = gson.toJson(availableIndustrySectors);

        SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(AVAILABLE_INDUSTRY_SECTORS_PREF_KEY, json);
        editor.commit();
    }

    public String getIndustrySectorNameById(String sectorId) {
        // Needs a stored sector list first, otherwise size() is called on null. The loop does not
        // stop at a match, so the last match wins: for sectors [{a, X}, {a, Y}] and id "a" the
        // result is "Y"; with no match it is "".
        List<IndustrySector> industrySectors = ScheduitData.getInstance(context).getAvailableIndustrySectors();
        String sectorName = "";

        for (int i = 0; i < industrySectors.size(); i++) {
            if (industrySectors.get(i).getId().equals(sectorId)) {
                sectorName = industrySectors.get(i).getName();
            }
        }
        return sectorName;
    }

    public boolean isLoggedIn() {
        // After logout clears the file no user is stored, so this turns false.
        return getCurrentUser() != null;

    }

    public List<Event> getSubscribedEvents() {
        SharedPreferences sharedPref = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString(SUBSCRIBED_EVENTS, null);
        Type type = new TypeToken<List<Event>>() {
        }.getType();

        List<Event> events = gson.fromJson(json, type);

        //If there is no events yet return empty list
        if(events == null){
            // Unlike the other list getters this never returns null, so subscribeToEvent can add
            // to it directly.
            events = new ArrayList<Event>();
        }
        return events;
    }

    public void subscribeToEvent(Event event){
        List<Event> events = getSubscribedEvents();
        // No duplicate check: subscribing the same event twice stores two copies.
        events.add(event);
        Gson gson = new Gson();
        String json = gson.toJson(events);

        SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SUBSCRIBED_EVENTS, json);
        editor.commit();
    }

    public void unsubscribeFromEvent(Event event) {
        List<Event> events = getSubscribedEvents();

        int index = -1;

        for(int i = 0; i < events.size(); i++)
        {
            // The index of the last match is kept, so for [A, B, A] removing A drops index 2 and
            // leaves [A, B]; one copy goes per call.
            if(events.get(i).getEventId() == event.getEventId())
            {
                index = i;
            }
        }
        // With no match nothing is written back.
        if(index != -1) {

            events.remove(index);
            Gson gson = new Gson();
            String json = gson.toJson(events);
            SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(SUBSCRIBED_EVENTS, json);
            editor.commit();
        }

    }

    public void unsubscribeFromEvents() {
            SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Stores an empty string instead of removing the key or writing an empty JSON list.
            editor.putString(SUBSCRIBED_EVENTS, "");
            editor.commit();

    }

    /**
     * These flags read false until their setter writes true; nothing here sets them back except
     * logout, which clears the whole file.
     */
    public boolean hasUnsubscribedFromLocalEventFix() {
        SharedPreferences sharedPref = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        boolean result = sharedPref.getBoolean(SUBSCRIBED_EVENT_FIX, false);
        return result;
    }

    public void unsubscribeFromLocalEventFix() {
        SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SUBSCRIBED_EVENT_FIX, true);
        editor.commit();
    }

    public boolean hasUnsubscribedFromLocalEventFix2010() {
        SharedPreferences sharedPref = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        boolean result = sharedPref.getBoolean(SUBSCRIBED_EVENT_FIX_2_0_10, false);
        return result;
    }

    public void unsubscribeFromLocalEventFix2010() {
        SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SUBSCRIBED_EVENT_FIX_2_0_10, true);
        editor.commit();
    }

    public boolean hasUnsubscribedFromLocalEventFix211() {
        SharedPreferences sharedPref = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        boolean result = sharedPref.getBoolean(SUBSCRIBED_EVENT_FIX_2_1_1, false);
        return result;
    }

    /**
     * Same pattern: false until logOutTempFix stores true.
     */
    public boolean hasLoggedOutTempFix() {
        SharedPreferences sharedPref = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        boolean result = sharedPref.getBoolean(HAS_LOGGED_OUT_TEMP_FIX, false);
        return result;
    }

    public void unsubscribeFromLocalEventFix211() {
        SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SUBSCRIBED_EVENT_FIX_2_1_1, true);
        editor.commit();
    }

    public void logOutTempFix() {
        SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(HAS_LOGGED_OUT_TEMP_FIX, true);
        editor.commit();
    }

    public void logout() {
        SharedPreferences settings = context.getSharedPreferences(ScheduitApplication.SCHEDUIT_PREFERENCES, Context.MODE_PRIVATE);
        // Clears every key in the file, including the one-time flags, not just the user's data.
        settings.edit().clear().commit();
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();
        // Started from the last context given to getInstance; the calling screen is not finished
        // here.
        Intent i = new Intent(context, MainLoggedOut.class);
        context.startActivity(i);
    }

    //Tracking variables
    public boolean justInteractedWithEvent;
}
