/*
 * Builds a news entry from a JSON string: the title with apostrophe entities decoded, the link,
 * and the date turned into a weekday, month, day-with-ordinal and year description. Only
 * JSONException is caught, so other failures reach the caller.
 */
package com.calvadex.scheduit.Objects;

import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class News {
    private String newsTitle;
    public String getNewsTitle() {
        return newsTitle;
    }
    public void setNewsTitle(String newsTitle) {
        this.newsTitle = newsTitle;
    }


    private String date;
    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }

    private String url;
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    //construct
    public News(String newsItem) {
        try {
            JSONObject newsItemJsonObject = new JSONObject(newsItem);

            // Only the &#39; entity is decoded; other entities stay as sent.
            this.setNewsTitle(newsItemJsonObject.getString("title").replace("&#39;", "'"));
            this.setUrl(newsItemJsonObject.getString("url"));

            // The date is a string of milliseconds; a non-numeric value throws
            // NumberFormatException, which is not caught here and propagates out of the
            // constructor.
            Date newsItemDate = new Date(Long.parseLong(newsItemJsonObject.getString("date")));

            // A comma follows the ordinal placeholder and a space follows the year, both kept in
            // the text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d&, yyyy ", Locale.getDefault());
            String dateDescription = dateFormat.format(newsItemDate);

            //date parsing
            Calendar cal = Calendar.getInstance();
            cal.setTime(newsItemDate);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            String ordinal = ScheduitUtils.getInstance().getOrdinal(day);
            dateDescription = dateDescription.replace("&", ordinal);

            this.setDate(dateDescription);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
