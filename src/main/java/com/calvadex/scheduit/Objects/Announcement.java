/*
 * Holds one announcement built from a JSON string. The constructor reads the top-level ID, builds
 * the creator User from the same raw text, then reads location, start and end dates, display
 * strings and the message from the "meta" object, and finally turns each entry of
 * "filteredmeetingtimes" into a MeetingTime. Parsing stops silently at the first JSON or date
 * error, so fields after that point stay null. dateClassification compares the parsed dates with
 * the current clock to place the announcement as past, present or future.
 */
package com.calvadex.scheduit.Objects;

import android.text.Html;

import com.calvadex.scheduit.Objects.Enums.DateClassification;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Announcement {

    /**
     * Filled from the string "ID" field with Integer.parseInt, so the ID must be numeric text.
     */
    private Integer announcementId;
    private User creator;
    private String locationLat;
    private String locationLong;
    private String locationName;
    private String locationId;
    private String locationISO;
    /**
     * Both dates come from meta strings in yyyy-MM-dd HH:mm:ss form, read in the device's default
     * time zone.
     */
    private Date startDate;
    private Date endDate;
    private String dateStartDescription;
    private String dateEndDescription;
    private String timeStartDescription;
    private String timeEndDescription;
    /**
     * Not filled by the JSON constructor; it changes only through setLength.
     */
    private Integer length;
    private String message;

    private List<MeetingTime> meetingTimes;

    public Integer getAnnouncementId() {
        return announcementId;
    }

    public void setAnnouncementId(Integer announcementId) {
        this.announcementId = announcementId;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public String getLocationLat() {
        return locationLat;
    }

    public void setLocationLat(String locationLat) {
        this.locationLat = locationLat;
    }

    public String getLocationLong() {
        return locationLong;
    }

    public void setLocationLong(String locationLong) {
        this.locationLong = locationLong;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getLocationISO() {
        return locationISO;
    }

    public void setLocationISO(String locationISO) {
        this.locationISO = locationISO;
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

    public String getDateStartDescription() {
        return dateStartDescription;
    }

    public void setDateStartDescription(String dateStartDescription) {
        this.dateStartDescription = dateStartDescription;
    }

    public String getDateEndDescription() {
        return dateEndDescription;
    }

    public void setDateEndDescription(String dateEndDescription) {
        this.dateEndDescription = dateEndDescription;
    }

    public String getTimeStartDescription() {
        return timeStartDescription;
    }

    public void setTimeStartDescription(String timeStartDescription) {
        this.timeStartDescription = timeStartDescription;
    }

    public String getTimeEndDescription() {
        return timeEndDescription;
    }

    public void setTimeEndDescription(String timeEndDescription) {
        this.timeEndDescription = timeEndDescription;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Created lazily because a parse failure before the meeting-time loop leaves the field null;
     * callers always get a list they can add to.
     */
    public List<MeetingTime> getMeetingTimes() {
        if(meetingTimes == null) {
            meetingTimes = new ArrayList<>();
        }
        return meetingTimes;
    }

    public void setMeetingTimes(List<MeetingTime> meetingTimes) {
        this.meetingTimes = meetingTimes;
    }

    // constructor that receives json, parses it and creates the object
    public Announcement( String rawAnnouncement, boolean userHasUserDataNodes, String userNodeName ) {
        // Each step runs only if the ones above succeeded; a missing key or malformed date jumps
        // to the catch and leaves every later field null, with nothing reported to the caller.
        try {
            JSONObject announcement = new JSONObject( rawAnnouncement );

            // get the announcement ID
            setAnnouncementId( Integer.parseInt( announcement.getString( "ID" ) ) );

            // get the user information
            User u = new User( rawAnnouncement, userHasUserDataNodes, userNodeName );
            // The creator is built from the whole raw announcement rather than a sub-object, with
            // both flags passed to User unchanged.
            setCreator( u );

            // create a json object with the announcement metadata
            JSONObject announcementMeta = announcement.getJSONObject( "meta" );

            // get the announcement latitude and longitude
            setLocationLat( announcementMeta.getString( "scheduit_announcement_locationlat" ) );
            setLocationLong( announcementMeta.getString( "scheduit_announcement_locationlong" ) );

            // get the announcement location name, id and country iso
            setLocationName( Html.fromHtml( announcementMeta.getString( "scheduit_announcement_locationname" ) ).toString() );
            // The name above goes through Html.fromHtml and toString, turning HTML entities and
            // tags into plain text; the ID and ISO code are stored as received.
            setLocationId( announcementMeta.getString( "scheduit_announcement_locationid" ) );
            setLocationISO( announcementMeta.getString( "scheduit_announcement_locationiso" ) );

            // get the announcement starting and ending date and time
            String dateStart = announcementMeta.getString( "scheduit_announcement_start" );
            // One parser serves both the start and end strings; HH is the 24-hour clock, so
            // 13:05:00 means five past one in the afternoon.
            DateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault() );
            Date startDate = format.parse( dateStart );
            setStartDate( startDate );

            String dateEnd = announcementMeta.getString( "scheduit_announcement_end" );
            Date endDate = format.parse( dateEnd );
            setEndDate( endDate );

            // parse and set the date description
            DateFormat descriptionFormat = new SimpleDateFormat( "EEEE, MMMM d& yyyy" );
            // '&' is not a pattern letter, so SimpleDateFormat prints it literally after the day
            // number, e.g. day 3 gives "3&"; the lines below swap that marker for the string
            // getOrdinal returns for the day of month.
            String dateDescription = descriptionFormat.format( startDate );
            Calendar cal = Calendar.getInstance();
            cal.setTime( startDate );
            // Calendar.DATE is the day of the month (1 to 31) of startDate, in the default time
            // zone like the formatter.
            String dayOfMonthString = ScheduitUtils.getInstance().getOrdinal( cal.get( Calendar.DATE ) );
            dateDescription = dateDescription.replace( "&", dayOfMonthString );
            setDateStartDescription( dateDescription );

            // parse and set the date end description
            dateDescription = descriptionFormat.format( endDate );
            // The same formatter and Calendar are reused, so the end description follows the
            // identical pattern with the end date's own day number.
            cal.setTime( endDate );
            dateDescription = dateDescription.replace( "&", ScheduitUtils.getInstance().getOrdinal( cal.get( Calendar.DATE ) ) );
            setDateEndDescription( dateDescription );

            // parse and set the time description
            descriptionFormat = new SimpleDateFormat( "hh:mm a" );
            // hh is the 12-hour clock and a the AM/PM marker, so 13:05 prints as 01:05 PM, with
            // marker text from the default locale.
            String timeDescription = descriptionFormat.format( startDate );
            setTimeStartDescription( timeDescription );

            // parse and set the time End description
            timeDescription = descriptionFormat.format( endDate );
            setTimeEndDescription( timeDescription );

            // get the message
            setMessage( Html.fromHtml( announcementMeta.getString( "scheduit_announcement_comment" ) ).toString() );

            // get the filtered meeting times
            meetingTimes = new ArrayList<>();
            // Each key must be integer text and becomes the MeetingTime number; its value,
            // whatever JSON type, is passed on as its toString text, and entries are added in the
            // order the key iterator yields them.
            JSONObject filteredMeetingTimes = announcement.getJSONObject( "filteredmeetingtimes" );
            Iterator<?> keys = filteredMeetingTimes.keys();
            while( keys.hasNext() ) {
                String key = ( String ) keys.next();
                meetingTimes.add( new MeetingTime( Integer.parseInt( key ), filteredMeetingTimes.get( key ).toString() ) );
            }

        } catch ( JSONException | ParseException e ) {
            // fail silently
        }
    }

    public DateClassification dateClassification() {
        // Stays Unclassified when either date is null, as happens when parsing stopped at or
        // before the date step.
        DateClassification retVal = DateClassification.Unclassified;
        if ( getStartDate() != null &&
                getEndDate() != null ) {
            // An end equal to now is not before now, so it falls through; a start equal to now is
            // not after now and lands in Present. Each check reads the clock separately.
            if ( getEndDate().before( new Date() ) ) {
                retVal = DateClassification.Past;
            } else {
                if ( getStartDate().after( new Date() ) ) {
                    retVal = DateClassification.Future;
                } else  { // ends after now and starts before now (happening now...)
                    retVal = DateClassification.Present;
                }
            }
        }

        return retVal;
    }
}
