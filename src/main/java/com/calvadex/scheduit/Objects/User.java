/*
 * Holds a user profile built from a JSON user node. The node has top-level ID, user_email and
 * display_name, plus a nested "meta" object with location, headline, summary, tags, avatar,
 * profile flags and Profile 2.0 groupings. Both constructors fill fields through the setters. They
 * differ in how they find the node, whether they HTML-decode the headline, whether they read alert
 * settings, and how strictly they treat compatibility. Parsing stops at the first missing or
 * mistyped key: the JSONException is printed and the object keeps only what was set before it.
 * Some getters substitute defaults for absent values.
 */
package com.calvadex.scheduit.Objects;

import android.text.Html;

import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an instance of a user.
 */
public class User {

    /**
     * Boxed, so it stays null if parsing fails before ID is read.
     */
    private Integer userId;
    private String userEmail;
    private String displayName;
    private String countryISO;
    private String headline;
    private String homeLocationName;
    private String homeLocationId;
    private String homeLocationLat;
    private String homeLocationLong;
    private String homeLocationIso;
    /**
     * Neither constructor sets this, so it stays 0 unless setCoverPhotoNumber is called.
     */
    private Integer coverPhotoNumber = 0;
    private String summary;
    /**
     * Read by neither constructor; only setCloudId fills it.
     */
    private String cloudId;
    private String[] skills;
    private String avatar200;
    /**
     * Null when compatibility was not parsed, for example when the second constructor skips a
     * non-numeric value.
     */
    private Integer compatibilityIndex;
    private boolean profileComplete;
    private boolean openNetworker;
    /**
     * Both alert ints are read only by the second constructor, so they stay 0 for users built by
     * the first.
     */
    private int emailAlertAnnouncement;
    private int appAlertAnnouncement;
    /**
     * Set by neither constructor, so it is false until setHasFilledAlertSettings is called.
     */
    private boolean hasFilledAlertSettings;

    // Profile 2.0 fields
    private String shortIndustryGroup;
    private String shortRelatedGroups;
    private String shortIndustrySector;
    private String shortExpertise;
    /**
     * Starts empty and is never filled by the constructors.
     */
    private List<String> topIndustries = new ArrayList<>();
    private String shortPosition;

    /**
     * Expects the user object itself. Here compatibility is required: a missing key is caught as
     * JSONException, but a non-numeric value throws NumberFormatException out of the constructor.
     */
    public User(String strippedDownUserNodesJson) {
        JSONObject userData;

        try {
            userData = new JSONObject(strippedDownUserNodesJson);

            // getString also returns a JSON number as text, so ID may be 42 or "42". A non-numeric
            // ID throws NumberFormatException, which this catch does not handle.
            setUserId(Integer.parseInt(userData.getString("ID")));
            setUserEmail(userData.getString("user_email"));
            setDisplayName(userData.getString("display_name"));

            JSONObject metaUserData = userData.getJSONObject("meta");

            // countryISO and homeLocationIso both come from the same scheduit_homelocationiso key.
            setCountryISO(metaUserData.getString("scheduit_homelocationiso"));
            setHeadline(metaUserData.getString("scheduit_headline"));
            setHomeLocationName(metaUserData.getString("scheduit_homelocationname"));
            setHomeLocationId(metaUserData.getString("scheduit_homelocationid"));
            setHomeLocationLat(metaUserData.getString("scheduit_homelocationlat"));
            setHomeLocationLong(metaUserData.getString("scheduit_homelocationlong"));
            setHomeLocationIso(metaUserData.getString("scheduit_homelocationiso"));
            setSummary(metaUserData.getString("scheduit_summary"));
            // The pipe is escaped because split takes a regex. For example, "java|android" gives
            // ["java", "android"], and an empty value gives a one-element array holding "".
            setSkills(metaUserData.getString("scheduit_tags").split("\\|"));
            setAvatar200(metaUserData.getString("avatar200"));
            // Only the exact text "yes" counts, so "Yes" or "1" gives false.
            setProfileComplete(metaUserData.getString("scheduit_profilecomplete").equals("yes") ? true : false);
            // Only "1" counts, so "true" gives false.
            setOpenNetworker(metaUserData.getString("scheduit_opennetworker").equals("1") ? true : false);

            // Profile 2.0 fields go here.
            setShortIndustryGroup(metaUserData.getString("scheduit_profile2_industrygroup"));
            setShortRelatedGroups(metaUserData.getString("scheduit_profile2_relatedgroups"));
            setShortIndustrySector(metaUserData.getString("scheduit_profile2_industrysector"));
            setShortExpertise(metaUserData.getString("scheduit_profile2_expertise"));
            setShortPosition(metaUserData.getString("scheduit_profile2_position"));

            // Read last, so failing here leaves every earlier field already set.
            int userCompat = Integer.parseInt(metaUserData.getString("compatibility"));
            setCompatibilityIndex(userCompat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When userHasUserDataNodes is true, the input is an object keyed by userNodeName whose "data"
     * holds the user. Otherwise it is the user object itself. userHasUserDataNodes must not be
     * null, since it is unboxed.
     */
    public User(String jsonStringUser, Boolean userHasUserDataNodes, String userNodeName) {
        JSONObject userData;

        try {
            // For example, with userNodeName "sender", the input {"sender":{"data":{...}}} yields
            // the inner user object.
            if (userHasUserDataNodes) {
                JSONObject parent = new JSONObject(jsonStringUser);
                userData = parent.getJSONObject(userNodeName).getJSONObject("data");
            } else {
                userData = new JSONObject(jsonStringUser);
            }
            // Same ID rules as the first constructor: a non-numeric value throws
            // NumberFormatException, which is not caught.
            setUserId(Integer.parseInt(userData.getString("ID")));
            setUserEmail(userData.getString("user_email"));
            setDisplayName(userData.getString("display_name"));

            JSONObject metaUserData = userData.getJSONObject("meta");

            setCountryISO(metaUserData.getString("scheduit_homelocationiso"));
            // Only this constructor HTML-decodes the headline, e.g. "&amp;" becomes "&".
            setHeadline(Html.fromHtml(metaUserData.getString("scheduit_headline")).toString());
            setHomeLocationName(metaUserData.getString("scheduit_homelocationname"));
            setHomeLocationId(metaUserData.getString("scheduit_homelocationid"));
            setHomeLocationLat(metaUserData.getString("scheduit_homelocationlat"));
            setHomeLocationLong(metaUserData.getString("scheduit_homelocationlong"));
            setHomeLocationIso(metaUserData.getString("scheduit_homelocationiso"));
            setSummary(metaUserData.getString("scheduit_summary"));
            setSkills(metaUserData.getString("scheduit_tags").split("\\|"));
            setAvatar200(metaUserData.getString("avatar200"));
            setProfileComplete(metaUserData.getString("scheduit_profilecomplete").equals("yes") ? true : false);
            setOpenNetworker(metaUserData.getString("scheduit_opennetworker").equals("1") ? true : false);

            // Push Alerts
            setAppAlertAnnouncement(metaUserData.getInt("scheduit_pushalerts_announcements"));
            // Both alert keys are required here and must be numeric. A failure skips compatibility
            // and the Profile 2.0 fields that follow.
            setEmailAlertAnnouncement(metaUserData.getInt("scheduit_emailalerts_announcements"));

            // Compatibility is optional and only set when it is a valid integer.
            if (metaUserData.has("compatibility") && ScheduitUtils.getInstance().tryParseInt(metaUserData.getString("compatibility"))) {
                // Parsed only after tryParseInt approves the text. For example, "87" sets 87,
                // while a rejected value leaves compatibilityIndex null.
                int userCompat = Integer.parseInt(metaUserData.getString("compatibility"));
                setCompatibilityIndex(userCompat);
            }
            // Profile 2.0 fields go here.
            setShortIndustryGroup(metaUserData.getString("scheduit_profile2_industrygroup"));
            setShortRelatedGroups(metaUserData.getString("scheduit_profile2_relatedgroups"));
            setShortIndustrySector(metaUserData.getString("scheduit_profile2_industrysector"));
            setShortExpertise(metaUserData.getString("scheduit_profile2_expertise"));
            setShortPosition(metaUserData.getString("scheduit_profile2_position"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCountryISO() {
        return countryISO;
    }

    public void setCountryISO(String countryISO) {
        this.countryISO = countryISO;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getHomeLocationName() {
        return homeLocationName;
    }

    public void setHomeLocationName(String homeLocationName) {
        this.homeLocationName = homeLocationName;
    }

    public String getHomeLocationId() {
        return homeLocationId;
    }

    public void setHomeLocationId(String homeLocationId) {
        this.homeLocationId = homeLocationId;
    }

    public String getHomeLocationLat() {
        return homeLocationLat;
    }

    public void setHomeLocationLat(String homeLocationLat) {
        this.homeLocationLat = homeLocationLat;
    }

    public String getHomeLocationLong() {
        return homeLocationLong;
    }

    public void setHomeLocationLong(String homeLocationLong) {
        this.homeLocationLong = homeLocationLong;
    }

    public String getHomeLocationIso() {
        return homeLocationIso;
    }

    public void setHomeLocationIso(String homeLocationIso) {
        this.homeLocationIso = homeLocationIso;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this user's skills.
     */
    public String[] getSkills() {
        return skills;
    }

    public void setSkills(String[] skills) {
        this.skills = skills;
    }

    public String getAvatar200() {
        return avatar200;
    }

    public void setAvatar200(String avatar200) {
        this.avatar200 = avatar200;
    }

    public Integer getCompatibilityIndex() {
        return compatibilityIndex;
    }

    public void setCompatibilityIndex(Integer compatibilityIndex) {
        this.compatibilityIndex = compatibilityIndex;
    }

    public boolean isProfileComplete() {
        return profileComplete;
    }

    public void setProfileComplete(boolean profileComplete) {
        this.profileComplete = profileComplete;
    }

    public boolean isOpenNetworker() {
        return openNetworker;
    }

    public void setOpenNetworker(boolean openNetworker) {
        this.openNetworker = openNetworker;
    }

    public int getEmailAlertAnnouncement() {
        return emailAlertAnnouncement;
    }

    public void setEmailAlertAnnouncement(int emailAlertAnnouncement) {
        this.emailAlertAnnouncement = emailAlertAnnouncement;
    }

    public int getAppAlertAnnouncement() {
        return appAlertAnnouncement;
    }

    public void setAppAlertAnnouncement(int appAlertAnnouncement) {
        this.appAlertAnnouncement = appAlertAnnouncement;
    }

    public boolean hasFilledAlertSettings() {
        return hasFilledAlertSettings;
    }

    public void setHasFilledAlertSettings(boolean hasFilledAlertSettings) {
        this.hasFilledAlertSettings = hasFilledAlertSettings;
    }

    public String getShortIndustryGroup() {
        return shortIndustryGroup;
    }

    public void setShortIndustryGroup(String shortIndustryGroup) {
        this.shortIndustryGroup = shortIndustryGroup;
    }

    public String getShortRelatedGroups() {
        return shortRelatedGroups;
    }

    public void setShortRelatedGroups(String shortRelatedGroups) {
        this.shortRelatedGroups = shortRelatedGroups;
    }

    public String getShortIndustrySector() {
        return shortIndustrySector;
    }

    public void setShortIndustrySector(String shortIndustrySector) {
        this.shortIndustrySector = shortIndustrySector;
    }

    public String getShortExpertise() {
        // Null, or the text "null" that getString returns for a JSON null, both become "0". For
        // example, {"scheduit_profile2_expertise": null} reads back as "0".
        if (shortExpertise == null) {
            return "0";
        } else if (shortExpertise.equals("null")) {
            return "0";
        } else {
            return shortExpertise;
        }
    }

    public void setShortExpertise(String shortExpertise) {
        this.shortExpertise = shortExpertise;
    }

    public String getShortPosition() {
        // Same substitution as getShortExpertise: null or "null" gives "0".
        if (shortPosition == null || shortPosition.equals("null")) {
            return "0";
        } else {
            return shortPosition;
        }
    }

    public void setShortPosition(String shortPosition) {
        this.shortPosition = shortPosition;
    }

    public Integer getCoverPhotoNumber() {
        // Can only be null after setCoverPhotoNumber(null), since the field starts at 0.
        if (coverPhotoNumber == null) {
            return 0;
        } else {
            return coverPhotoNumber;
        }
    }

    public void setCoverPhotoNumber(Integer coverPhotoNumber) {
        this.coverPhotoNumber = coverPhotoNumber;
    }

    public List<String> getTopIndustries() {
        // Returns the stored list, not a copy, so callers that add to it change this user.
        return topIndustries;
    }

    public void setTopIndustries(List<String> topIndustries) {
        // Replaces the list reference, so a later change to the caller's list shows up here too.
        this.topIndustries = topIndustries;
    }
}
