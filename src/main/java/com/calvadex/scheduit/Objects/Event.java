/*
 * Builds a read-only event model from one JSON object. It reads top-level identity fields and then
 * optional "meta", "userstatuses", "exhibitors", "tracks" and "polls" sections, in that order.
 * Parsed values go through the setters, and the lazily created lists back the collections. Track
 * parsing uses the event start taken from "meta", so that section must be read first. A failure at
 * any step stops the parse but keeps whatever was set before it, since the constructor catches
 * every exception.
 */
package com.calvadex.scheduit.Objects;

import android.text.Html;
import android.text.Spanned;

import com.google.android.gms.maps.model.LatLng;
import com.calvadex.scheduit.Objects.Enums.DateClassification;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Event
{
    private int eventId;
    private String name;
    /**
     * Holds a human-readable start description built by getFormattedDate, not a parseable
     * timestamp.
     */
    private String dateTime;
    private String imageUrl;
    private String eventCode;
    private Date startDate;
    private Date endDate;
    private String venue;
    private Place place;
    private String websiteUrl;
    private String hashtag;
    private String docName;
    private String docUrl;
    /**
     * Stays false when "userstatuses" is absent or is not an array.
     */
    private Boolean isSubscribed = false;
    /**
     * Stays null until at least one track is parsed, so getFlatSessions can return null.
     */
    private List<EventSession> flatSessions;

    private List<EventTrack> tracks;
    private List<EventExhibitor> exhibitors;
    private List<EventPoll> polls;

    /**
     * Expects "ID", "post_title" and "post_name" at the top level; any of them missing throws, and
     * the catch leaves an almost empty object.
     */
    public Event(String rawJson)
    {
        try {
            JSONObject event = new JSONObject(rawJson);
            setEventId(event.getInt("ID"));
            setName(event.getString("post_title"));
            setEventCode(event.getString("post_name"));
            if (event.has("meta")) {
                JSONObject eventMeta = event.getJSONObject("meta");
                Place place = new Place();
                // Each optional string falls back to "" so later readers never see null for these
                // place fields.
                place.setPlaceId(eventMeta.has("scheduit_event_locationid") ? eventMeta.getString("scheduit_event_locationid") : "");
                place.setName(eventMeta.has("scheduit_event_locationname") ? eventMeta.getString("scheduit_event_locationname") : "");
                place.setCountryIso(eventMeta.has("scheduit_event_locationiso") ? eventMeta.getString("scheduit_event_locationiso") : "");
                double latitude;
                double longitude;
                // A missing or empty coordinate becomes 0, so an event with neither coordinate
                // gets LatLng(0, 0); a non-numeric string throws NumberFormatException and ends
                // the parse.
                if (eventMeta.has("scheduit_event_locationlat")){
                    String strLatitude = eventMeta.getString("scheduit_event_locationlat");
                    if (strLatitude.equals("")){
                        latitude = 0;
                    }else{
                        latitude = Double.valueOf(strLatitude);
                    }
                }else{
                    latitude = 0;
                }
                if (eventMeta.has("scheduit_event_locationlong")){
                    String strLongitude = eventMeta.getString("scheduit_event_locationlong");
                    if (strLongitude.equals("")){
                        longitude = 0;
                    }else{
                        longitude = Double.valueOf(strLongitude);
                    }
                }else{
                    longitude = 0;
                }

                LatLng latLng = new LatLng(latitude, longitude);
                place.setLatLng(latLng);
                setPlace(place);

                setVenue(eventMeta.has("scheduit_event_venue") ? eventMeta.getString("scheduit_event_venue") : "");
                setWebsiteUrl(eventMeta.has("scheduit_event_url") ? eventMeta.getString("scheduit_event_url") : "");
                setHashtag(eventMeta.has("scheduit_event_hashtag") ? eventMeta.getString("scheduit_event_hashtag") : "");
                setImageUrl(eventMeta.has("logo200") ? eventMeta.getString("logo200") : "");
                // Unlike the other meta keys, start and end are read without a has() check, so a
                // missing value throws and skips docName, docUrl and every later section.
                String dateStart = eventMeta.getString("scheduit_event_start");
                // The pattern's "&" is swapped for the day's ordinal suffix; on the 3rd of a month
                // this gives "<weekday>, <month> 3" followed by getOrdinal(3)'s result and the
                // year.
                String formattedDate = getFormattedDate(dateStart, "EEEE, MMMM d& yyyy");
                this.setDateTime(formattedDate);
                Date startDate = getFormattedDate(dateStart);
                setStartDate(startDate);
                String dateEnd = eventMeta.getString("scheduit_event_end");
                Date endDate = getFormattedDate(dateEnd);
                setEndDate(endDate);
                setDocName(eventMeta.has("scheduit_event_docname") ? eventMeta.getString("scheduit_event_docname") : "");
                setDocUrl(eventMeta.has("docurl") ? eventMeta.getString("docurl") : "");
            }

            if (event.has("userstatuses")) {
                JSONArray userStatuses = event.optJSONArray("userstatuses");
                if (userStatuses != null) {
                    Boolean subscribed = false;
                    for (int i = 0; i < userStatuses.length(); i++) {
                        // A status counts when its string form contains "attendee" anywhere, so
                        // one match among several statuses is enough to mark the user subscribed.
                        if (userStatuses.get(i).toString().contains("attendee")) {
                            subscribed = true;
                        }
                    }
                    setSubscribed(subscribed);
                }
            }
            if (event.has("exhibitors")) {
                JSONArray exhibitors = event.optJSONArray("exhibitors");
                if (exhibitors != null) {
                    for (int i = 0; i < exhibitors.length(); i++) {
                        // Each element goes through toString and is parsed again as a fresh
                        // JSONObject, so non-object elements throw here.
                        JSONObject rawExhibitor = new JSONObject(exhibitors.get(i).toString());
                        EventExhibitor exhibitor = new EventExhibitor();
                        exhibitor.setName(rawExhibitor.has("post_title") ? rawExhibitor.getString("post_title") : "");
                        exhibitor.setSummary(rawExhibitor.has("post_content") ? rawExhibitor.getString("post_content") : "");
                        if (rawExhibitor.has("meta")) {
                            JSONObject exhibitorMeta = rawExhibitor.getJSONObject("meta");
                            exhibitor.setStandLocation(exhibitorMeta.has("scheduit_eventexhibitor_location") ? exhibitorMeta.getString("scheduit_eventexhibitor_location") : "");
                            exhibitor.setWebsiteUrl(exhibitorMeta.has("scheduit_eventexhibitor_url") ? exhibitorMeta.getString("scheduit_eventexhibitor_url") : "");
                            exhibitor.setDocName(exhibitorMeta.has("scheduit_eventexhibitor_docname") ? exhibitorMeta.getString("scheduit_eventexhibitor_docname") : "");
                            exhibitor.setDocUrl(exhibitorMeta.has("docurl") ? exhibitorMeta.getString("docurl") : "");
                            exhibitor.setLogo(exhibitorMeta.has("logo200") ? exhibitorMeta.getString("logo200") : "");
                        }
                        // getExhibitors creates the list on first use, so exhibitors accumulate
                        // across loop iterations without a separate initialisation.
                        getExhibitors().add(exhibitor);
                    }
                }
            }
            if (event.has("tracks")) {
                List<EventTrack> tracks = new ArrayList<>();
                JSONArray rawTracks = event.getJSONArray("tracks");
                // trackIndex advances once per track alongside i, so each session records the
                // zero-based position of its track in the array.
                for (int i = 0, trackIndex = 0; i < rawTracks.length(); i++) {
                    List<EventSession> unorderedSessions = new ArrayList<>();
                    EventTrack track = new EventTrack();
                    track.setTitle(((JSONObject)rawTracks.get(i)).has("post_title") ? ((JSONObject)rawTracks.get(i)).getString("post_title") : "");
                    JSONObject rawTrack = (JSONObject)rawTracks.get(i);
                    // "sessions" is required on every track; a track without it throws and
                    // abandons this track and all remaining tracks and polls.
                    JSONArray sessions = rawTrack.getJSONArray("sessions");
                    for (int j = 0; j < sessions.length(); j++) {
                        EventSession session = new EventSession((JSONObject)sessions.get(j));
                        // A session without "ID" gets id 0.
                        session.setId(((JSONObject)sessions.get(j)).has("ID") ? ((JSONObject)sessions.get(j)).getInt("ID") : 0);
                        session.setTrackTag(track.getTitle());
                        session.setTrackIndex(trackIndex);
                        session.setTopic(((JSONObject)sessions.get(j)).has("post_title") ? ((JSONObject)sessions.get(j)).getString("post_title") : "");
                        session.setDescription(((JSONObject)sessions.get(j)).has("post_content") ? ((JSONObject)sessions.get(j)).getString("post_content") : "");
                        if (((JSONObject) sessions.get(j)).has("meta")) {
                            JSONObject meta = ((JSONObject)sessions.get(j)).getJSONObject("meta");
                            // Start is parsed three ways: a long description, a Date used for
                            // sorting and day grouping, and an "HH:mm" clock string, for example
                            // "09:30" from "... 09:30:00".
                            if (meta.has("scheduit_eventsession_start")) {
                                session.setStartDescription(getFormattedDate(meta.getString("scheduit_eventsession_start"), "EEEE, MMMM d& yyyy"));
                                session.setStart(getFormattedDate(meta.getString("scheduit_eventsession_start")));
                                session.setStartTime(getFormattedDate(meta.getString("scheduit_eventsession_start"), "HH:mm"));
                            }
                            if (meta.has("scheduit_eventsession_end")) {
                                // The end time is only formatted when the value is non-empty;
                                // otherwise the session keeps no end time.
                                if (meta.getString("scheduit_eventsession_end") != null &&
                                        !meta.getString("scheduit_eventsession_end").equals("")) {
                                    String endTime = getFormattedDate(meta.getString("scheduit_eventsession_end"), "HH:mm");
                                    session.setEndTime(endTime);
                                }
                            }
                            session.setSpeaker(meta.has("scheduit_eventsession_speakername") ? meta.getString("scheduit_eventsession_speakername") : "");
                        }
                        unorderedSessions.add(session);
                    }

                    // Every track's sessions go into flatSessions, so after the loop it holds
                    // the sessions of all tracks.
                    if (flatSessions == null) flatSessions = new ArrayList<>();
                    flatSessions.addAll(unorderedSessions);

                    // The sort happens after copying into flatSessions, so flatSessions keeps the
                    // order sessions were parsed in, while this list follows EventSession's
                    // natural ordering.
                    Collections.sort(unorderedSessions);

                    // Group the sorted sessions into days, numbered relative to the event start
                    List<EventDay> eventDays = new ArrayList<>();
                    // This reads the startDate field set from "meta" earlier; the local startDate
                    // in that block is out of scope here.
                    int eventStartDayOfYear = ScheduitUtils.getInstance().dayOfYear(startDate);
                    for (int k = 0; k < unorderedSessions.size(); k++) {
                        // A session joins an existing day when one shares its calendar date,
                        // otherwise it starts a new day, so days are created in the order of the
                        // sorted sessions.
                        EventDaySessionExistance eventDayExistsInEventDays = checkIfEventDayExistsInEventDays(eventDays, unorderedSessions.get(k));
                        if (eventDayExistsInEventDays.isExists()) {
                            eventDayExistsInEventDays.getEventDay().getSessions().add(unorderedSessions.get(k));
                        } else {
                            int eventDayDayOfYear = ScheduitUtils.getInstance().dayOfYear(unorderedSessions.get(k).getStart());
                            EventDay newEventDay = new EventDay();
                            newEventDay.setDate(unorderedSessions.get(k).getStart());
                            newEventDay.getSessions().add(unorderedSessions.get(k));
                            newEventDay.setDateDescription(unorderedSessions.get(k).getStartDescription());
                            // Day numbers count from 1 at the event start. If dayOfYear gives 120
                            // for the event start and 122 for the session, the session falls on
                            // day 3.
                            int dayNumber = eventDayDayOfYear - eventStartDayOfYear + 1;
                            newEventDay.setDayNumber(dayNumber);
                            eventDays.add(newEventDay);
                        }
                    }

                    track.setDays(eventDays);
                    tracks.add(track);
                    trackIndex += 1;
                }
                setTracks(tracks);
            }
            // A boolean false under "polls" skips the block. An array value is not a boolean, so
            // optBoolean returns the fallback true and parsing goes ahead.
            if (event.has("polls") && event.optBoolean("polls", true)) {
                JSONArray rawPolls = event.getJSONArray("polls");
                // Once a poll marked active is parsed, the outer check skips every later poll. A
                // poll with "meta" but not active is skipped by continue. A poll with no "meta"
                // leaves the flag false and is still parsed and added.
                boolean hasParsedActivePoll = false;
                for (int i = 0; i < rawPolls.length(); i++) {
                    if (!hasParsedActivePoll) {
                        EventPoll poll = new EventPoll();
                        if (((JSONObject) rawPolls.get(i)).has("meta")) {
                            JSONObject pollMeta = ((JSONObject) rawPolls.get(i)).getJSONObject("meta");
                            // A missing "scheduit_poll_active" counts as "0", so the poll is
                            // treated as inactive and skipped.
                            String strIsActive = pollMeta.has("scheduit_poll_active") ? pollMeta.getString("scheduit_poll_active") : "0";
                            if (strIsActive.equals("1")) {
                                // 1 only has active poll
                                hasParsedActivePoll = true;
                            } else {
                                hasParsedActivePoll = false;
                            }
                            if (!hasParsedActivePoll) {
                                continue;
                            }
                            if (pollMeta.has("scheduit_poll_hideresults")) {
                                // Only the exact string "1" hides results; any other value shows
                                // them.
                                poll.setHideResults(pollMeta.getString("scheduit_poll_hideresults").equals("1") ? true : false);
                            }
                        }
                        if (((JSONObject)rawPolls.get(i)).has("ID")) {
                            poll.setId(((JSONObject) rawPolls.get(i)).getInt("ID"));
                        }
                        if (((JSONObject)rawPolls.get(i)).has("questions")) {
                            JSONArray rawQuestions = ((JSONObject)rawPolls.get(i)).getJSONArray("questions");
                            for (int j = 0; j < rawQuestions.length(); j++) {
                                EventQuestion question = new EventQuestion();
                                // Sums "responses" over answers that carry the key; answers
                                // reporting 3, 5 and nothing total 8.
                                int totalResponses = 0;
                                if (((JSONObject) rawQuestions.get(j)).has("ID")) {
                                    question.setId(((JSONObject) rawQuestions.get(j)).getInt("ID"));
                                }
                                if (((JSONObject) rawQuestions.get(j)).has("post_content")) {
                                    // Html.fromHtml turns stored markup into styled text, and
                                    // toString keeps only its plain characters.
                                    Spanned fromHtml = Html.fromHtml(((JSONObject)rawQuestions.get(j)).getString("post_content"));
                                    question.setQuestionText(fromHtml.toString());
                                }
                                if (((JSONObject) rawQuestions.get(j)).has("userresponse")) {
                                    // The isJsonObject check guards getJSONObject, which would
                                    // throw if "userresponse" held a non-object value.
                                    if (ScheduitUtils.getInstance().isJsonObject(((JSONObject)rawQuestions.get(j)), "userresponse")) {
                                        JSONObject userResponse = ((JSONObject) rawQuestions.get(j)).getJSONObject("userresponse");
                                        if (userResponse.has("pollanswer_id")) {
                                            question.setUserAnswerId(userResponse.getInt("pollanswer_id"));
                                        }
                                    }
                                }
                                if (((JSONObject)rawQuestions.get(j)).has("answers")) {
                                    JSONArray answers = ((JSONObject)rawQuestions.get(j)).getJSONArray("answers");
                                    for (int k = 0; k < answers.length(); k++) {
                                        EventQuestionAnswer answer = new EventQuestionAnswer();
                                        if (((JSONObject) answers.get(k)).has("ID")) {
                                            answer.setId(((JSONObject) answers.get(k)).getInt("ID"));
                                        }
                                        if (((JSONObject) answers.get(k)).has("responses")) {
                                            answer.setResponses(((JSONObject)answers.get(k)).getInt("responses"));
                                            totalResponses += answer.getResponses();
                                        }
                                        if (((JSONObject) answers.get(k)).has("post_content")) {
                                            Spanned fromHtml = Html.fromHtml(((JSONObject)answers.get(k)).getString("post_content"));
                                            answer.setAnswerText(fromHtml.toString());
                                        }
                                        question.getAnswers().add(answer);
                                    }
                                }
                                question.setTotalResponses(totalResponses);
                                poll.getQuestions().add(question);
                            }
                        }
                        // Each poll that reaches this point is appended, so the list can hold
                        // inactive polls without "meta" as well as the one active poll.
                        getPolls().add(poll);
                    }
                }
            }
        } catch (Exception e) {
            // Catching every exception means a malformed section leaves the event partly filled
            // instead of failing construction.
            e.printStackTrace();
        }
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public String getWebsiteUrl() {
        // Returns "" for a null URL without storing it, unlike getDocName and getDocUrl, which
        // write "" back into the field.
        return (websiteUrl == null) ? "" : websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getHashtag() {
        return (hashtag == null) ? "" : hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getDocName() {
        if (docName == null) {
            docName = "";
        }
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocUrl(){
        if (docUrl == null){
            docUrl = "";
        }
        return docUrl;
    }

    public void setDocUrl(String docUrl) {
        this.docUrl = docUrl;
    }

    public List<EventTrack> getTracks() {
        // tracks, exhibitors and polls are created on first access, so these getters never return
        // null.
        if (tracks == null){
            tracks = new ArrayList<>();
        }
        return tracks;
    }

    public Boolean getSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(Boolean subscribed) {
        isSubscribed = subscribed;
    }

    public void setTracks(List<EventTrack> tracks) {
        this.tracks = tracks;
    }

    public List<EventExhibitor> getExhibitors() {
        if (exhibitors == null){
            exhibitors = new ArrayList<>();
        }
        return exhibitors;
    }

    public void setExhibitors(List<EventExhibitor> exhibitors) {
        this.exhibitors = exhibitors;
    }

    public String getVenue() {
        return venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public List<EventPoll> getPolls() {
        if (polls == null){
            polls = new ArrayList<>();
        }
        return polls;
    }

    public void setPolls(List<EventPoll> polls) {
        this.polls = polls;
    }

    public List<EventSession> getFlatSessions() {
        // Returns null when no tracks were parsed, unlike the other list getters.
        return flatSessions;
    }

    public void setFlatSessions(List<EventSession> flatSessions) {
        this.flatSessions = flatSessions;
    }

    /**
     * Does a linear scan and returns the first day whose date shares year, month and day with the
     * session start, or a result with exists false and a null day.
     */
    public static EventDaySessionExistance checkIfEventDayExistsInEventDays(List<EventDay> eventDays, EventSession session) {
        EventDaySessionExistance existance;
        for (EventDay eventDay: eventDays) {
            Calendar calEvent = Calendar.getInstance();
            calEvent.setTime(eventDay.getDate());
            Calendar calSession = Calendar.getInstance();
            calSession.setTime(session.getStart());
            if (compareCalendarComponents(calEvent, calSession)) {
                existance = new EventDaySessionExistance(true, eventDay);
                return existance;
            }
        }
        existance = new EventDaySessionExistance(false, null);
        return existance;
    }

    /**
     * Compares calendar fields in the default time zone, so two times on the same local day match
     * regardless of hour.
     */
    private static boolean compareCalendarComponents(Calendar cal1, Calendar cal2) {
        return (cal1.get(Calendar.YEAR) == (cal2.get(Calendar.YEAR)) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE));
    }

    /**
     * Parses the raw "yyyy-MM-dd HH:mm:ss" value, formats it with dformat, and then replaces every
     * "&" with the ordinal suffix for the day of the month.
     */
    private String getFormattedDate(String rawDate, String dformat) throws ParseException {
        DateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = parser.parse(rawDate);
        // "&" is not a SimpleDateFormat pattern letter, so it passes through formatting unchanged
        // and can act as the placeholder.
        DateFormat formatter = new SimpleDateFormat(dformat);
        String dateDescription = formatter.format(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String ordinal = ScheduitUtils.getInstance().getOrdinal(cal.get(Calendar.DAY_OF_MONTH));

        // "&" in the pattern marks where the day's ordinal suffix goes
        return dateDescription.replace("&", ordinal);
    }

    /**
     * Throws ParseException on input that does not match the pattern, which ends the constructor's
     * parse.
     */
    private Date getFormattedDate(String rawDate) throws ParseException {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return formatter.parse(rawDate);
    }

    /**
     * Returns Unclassified when either date is missing. An end before now is Past and a start
     * after now is Future. Anything else, including a start or end exactly at now, is Present.
     */
    public DateClassification dateClassification(){
        if (getStartDate() == null || getEndDate() == null){
            return DateClassification.Unclassified;
        }else{
            if (getEndDate().before(new Date())){
                return DateClassification.Past;
            }else if (getStartDate().after(new Date())){
                return DateClassification.Future;
            }else{
                return DateClassification.Present;
            }
        }
    }
}
