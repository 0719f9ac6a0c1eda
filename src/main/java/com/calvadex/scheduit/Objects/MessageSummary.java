/*
 * Builds one messaging-list entry from a JSON user string, turning its "last_message_date" into a
 * long label with an ordinal day of month. The getters expose only what the constructor parsed.
 */
package com.calvadex.scheduit.Objects;

import com.calvadex.scheduit.Utils.ScheduitUtils;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A user one can message, with the date of the last message exchanged.
 */
public class MessageSummary {
    private int userId;
    public int getUserId() {
        return userId;
    }

    private String displayName;
    public String getDisplayName() {
        return displayName;
    }

    private String avatar200;
    public String getAvatar200() {
        return avatar200;
    }

    private String date;
    public String getDate() {
        return date;
    }

    /**
     * Parse errors are swallowed. Fields set before the failing step keep their values and the
     * rest stay at their defaults, so a bad date leaves date null.
     */
    public MessageSummary(String rawUser) {
        try {
            JSONObject userObject = new JSONObject(rawUser);
            // The ID arrives as a JSON string and is parsed to an int here.
            this.userId = Integer.parseInt(userObject.getString("ID"));
            this.displayName = userObject.getString("display_name");
            this.avatar200 = userObject.getJSONObject("meta").getString("avatar200");

            //Date
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date lastDate = df.parse(userObject.getString("last_message_date"));
            // The format has no ordinal pattern, so "&" marks the slot. Below it is replaced by
            // getOrdinal's text for the day of month.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d& yyyy");
            Calendar cal = Calendar.getInstance();
            cal.setTime(lastDate);
            String ordinal = ScheduitUtils.getInstance().getOrdinal(cal.get(Calendar.DAY_OF_MONTH));
            this.date = dateFormat.format(lastDate).replace("&", ordinal);
        } catch (Exception e) {
        }
    }
}
