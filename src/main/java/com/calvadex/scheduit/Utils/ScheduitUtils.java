/*
 * Gathers app-wide helpers behind one eagerly created singleton: SHA-256 hex hashing, connectivity
 * and email checks, parsing server error JSON into codes and then messages, dialog and keyboard
 * handling, match and points wording, quarter-hour rounding, and date comparison. The methods keep
 * no shared mutable state beyond the five fixed phrase arrays, so callers may use any of them in
 * any order. Error handling is meant to run in two steps: getErrorCodeFromResponse turns a
 * response body into a code, and getMessageFromErrorCode turns that code into user text. A dialog
 * opened by showProgress is meant to be closed later through dismissDialog.
 */
package com.calvadex.scheduit.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calvadex.scheduit.Objects.Interfaces.IPopupMessageOK;
import com.calvadex.scheduit.R;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class ScheduitUtils {

    /**
     * Each array holds exactly three wordings for one compatibility level (1 to 5), so
     * getScheduMeterText can index them with a remainder mod 3.
     */
    private final String[] text1 = new String[] {
            "Not a great match, but you might try it out.",
            "Not an extraordinary match, but you could give it a shot.",
            "Not a remarkable match, yet you may want to try it out."
    };
    private final String[] text2 = new String[] {
            "You might have a few things in common.",
            "You two may share a couple of interests.",
            "Not a bad match, you might have some things in common."
    };
    private final String[] text3 = new String[] {
            "This is a good match, exploring opportunities might be beneficial.",
            "This is a decent match, investigating open doors may be gainful.",
            "Looks like there is some synergy here, a meeting may turn out to be productive."
    };
    private final String[] text4 = new String[] {
            "You two might get along very well, this is a good opportunity to meet.",
            "Looks like this may be a great match, we suggest that you request a meeting!",
            "Both of you may get along exceptionally well, this is a great chance to meet."
    };
    private final String[] text5 = new String[] {
            "Probably the best match possible, we encourage you to meet.",
            "We think that this may be one of the best matches available, we urge you to make contact!",
            "It looks like this may be one of the most compatible professional users with you, we encourage you to reach out!"
    };

    /**
     * Created when the class loads, and the constructor is private, so getInstance always returns
     * this same object.
     */
    private static ScheduitUtils ourInstance = new ScheduitUtils();

    public static ScheduitUtils getInstance() {
        return ourInstance;
    }

    private ScheduitUtils() {
    }

    /**
     * Returns the digest as 64 lowercase hex characters, two per byte; checked exceptions are
     * rethrown unchecked.
     */
    public String sha256(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                // toHexString drops leading zeros, so a byte such as 0x0a gives "a" and is padded
                // to "0a" to keep every byte two characters wide.
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    // Check if we have internet connection or not
    public boolean hasInternetConnection(Activity act)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // There is no active network when the manager returns null, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Validate an email
    public final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    // Get an error code from an error string
    public int getErrorCodeFromResponse(String errorJSON) {
        // 999 is kept for a null or empty body, so callers can tell "no body" apart from a body
        // that fails to parse (0).
        int errorCode = 999;
        if (errorJSON != null) {
            try {
                if (!errorJSON.equals("")) {
                    // A response that cannot be parsed yields 0
                    errorCode = 0;
                    // The expected shape is {"error":{"errorCode":"<number>"}}; any missing key or
                    // non-numeric code lands in the catch and leaves 0.
                    JSONObject responseObj = new JSONObject(errorJSON);
                    JSONObject errorObj = responseObj.getJSONObject("error");
                    String errorCodeVal = errorObj.getString("errorCode");
                    errorCode = Integer.parseInt(errorCodeVal);
                }
            } catch (Exception ex) {
                ScheduitAPI.getInstance(null).logEvent("Generic API Call", 5, ex);
            }
        }
        return errorCode;
    }

    // Get an error message from an error code
    public String getMessageFromErrorCode(int errorCode) {
        // Codes 2 and 9 share one text, as do 3 and 4; every other code, including 0 and 999 from
        // getErrorCodeFromResponse, falls to the generic message.
        String message = "";

        switch (errorCode) {
            case 1:
                message = "Username is incorrect";
                break;
            case 2:
                message = "Username or password is incorrect";
                break;
            case 3:
                message = "Authentication has failed. Please try again.";
                break;
            case 4:
                message = "Authentication has failed. Please try again.";
                break;
            case 9:
                message = "Username or password is incorrect";
                break;
            default:
                message = "An unknown error has occurred.";
                break;
        }

        return message;
    }

    // Return the ordinal for a given day of the month to use in the date
    public String getOrdinal(int day) {
        String ordinal;

        // Only the day-of-month values listed get special suffixes, so 11, 12 and 13 correctly
        // fall to "th" while 21, 22, 23 and 31 do not.
        switch (day) {
            case 1:
            case 21:
            case 31:
                ordinal = "st";
                break;
            case 2:
            case 22:
                ordinal = "nd";
                break;
            case 3:
            case 23:
                ordinal = "rd";
                break;
            default:
                ordinal = "th";
                break;
        }

        return ordinal;
    }

    public ProgressDialog showProgress(Activity act, String message) {
        // The dialog cannot be cancelled with back or an outside touch, so the caller must close
        // it, for example through dismissDialog.
        ProgressDialog dialog = new ProgressDialog(act, R.style.SimpleDialogStyle);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setTitle(null);
        dialog.show();
        return dialog;
    }

    public void hideKeyboard(Activity act, View view) {
        InputMethodManager inputManager = (InputMethodManager)
                act.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showMessage(Activity act, String title, String message) {
        new AlertDialog.Builder(act, R.style.SimpleDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .show();
    }

    /**
     * messageOK.dismissed() runs only when the OK button is pressed.
     */
    public void showMessage(Activity act, String title, String message, IPopupMessageOK messageOK) {
        new AlertDialog.Builder(act, R.style.SimpleDialogStyle)
                .setTitle(title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        messageOK.dismissed();
                    }
                })
                .setMessage(message)
                .show();
    }

    public String getScheduMeterText(int compatibilityIndex, String fullName) {
        String retMessage = "";
        // The name length mod 3 picks one of the three wordings, so the same name always gets the
        // same phrase; for example "Ana Lee" has length 7, remainder 1, which selects the second
        // entry.
        int remainder = fullName.length() % 3;
        // Any index outside 1 to 5 matches no case and returns an empty string.
        switch (compatibilityIndex) {
            case 1:
                retMessage = this.text1[remainder];
                break;
            case 2:
                retMessage = this.text2[remainder];
                break;
            case 3:
                retMessage = this.text3[remainder];
                break;
            case 4:
                retMessage = this.text4[remainder];
                break;
            case 5:
                retMessage = this.text5[remainder];
                break;
        }

        return retMessage;
    }

    public String getScheduPointsTitle(int scheduPoints) {
        // Thresholds are 0–49 Newcomer, 50–99 Active Networker, 100–199 Professional, 200–399
        // Expert and 400 or more Scheduist; negative points count as Newcomer.
        return scheduPoints < 50 ? "Newcomer" :
                scheduPoints < 100 ? "Active Networker" :
                        scheduPoints < 200 ? "Professional Networker" :
                                scheduPoints < 400 ? "Expert Networker" :
                                        scheduPoints > 399 ? "Scheduist" : "";
    }

    /**
     * Changes and returns the same Calendar that was passed in; only the minute (and possibly the
     * hour) changes, while seconds and milliseconds are left as they were. With exclusive set, the
     * result is the end of the current quarter (0 to 15 goes to 15, 46 to 59 goes to the next
     * hour's :00); without it, minutes are rounded to the nearest quarter.
     */
    public Calendar getNearestQuarter(Calendar cal, boolean exclusive) {
        int minute = cal.get(Calendar.MINUTE);

        // If the time is between xx:00 and xx:15, we want to go either to xx:15 or to the nearest quarter
        if (minute >= 0 && minute <= 15) {
            if (exclusive) {
                cal.set(Calendar.MINUTE, 15);
            }
            else {
                cal.set(Calendar.MINUTE, getRoundedQuarter(minute));
            }
        }
        // If the time is between xx:16 and xx:30, we want to go either to xx:30 or to the nearest quarter
        else if (minute >= 16 && minute <= 30) {
            if (exclusive) {
                cal.set(Calendar.MINUTE, 30);
            }
            else {
                cal.set(Calendar.MINUTE, getRoundedQuarter(minute));
            }
        }
        // If the time is between xx:31 and xx:45, we want to go either to xx:45 or to the nearest quarter
        else if (minute >= 31 && minute <= 45) {
            if (exclusive) {
                cal.set(Calendar.MINUTE, 45);
            }
            else {
                cal.set(Calendar.MINUTE, getRoundedQuarter(minute));
            }
        }
        // If the time is between xx:46 and xx:59, we want to go either to xx+1:00 or to the nearest quarter
        else if (minute >= 46 && minute <= 59) {
            if (exclusive) {
                cal.add(Calendar.HOUR_OF_DAY, 1);
                // The hour is added before the minute is cleared, so 23:50 carries into 00:00 of
                // the next day through Calendar.add.
                cal.set(Calendar.MINUTE, 0);
            }
            else {
                // Rounding from 53 to 59 yields 60; the default lenient Calendar rolls that over
                // into the next hour at :00.
                cal.set(Calendar.MINUTE, getRoundedQuarter(minute));
            }
        }

        return cal;
    }

    private int getRoundedQuarter(int val)  //round to nearest multiple of 15
    {
        // Adding 7.5 before flooring makes the boundary halfway: 7 gives floor(14.5/15)=0, while 8
        // gives floor(15.5/15)*15=15, and 52 gives 45.
        return (int) Math.floor((val + 7.5) / 15.0) * 15;
    }

    public boolean tryParseInt(String value)  {
        boolean retVal = true;
        try
        {
            // The result is discarded; only whether parsing throws matters, so null, blank or
            // out-of-int-range text returns false.
            Integer.parseInt(value);
        }
        catch(NumberFormatException nfe)
        {
            retVal = false;
        }

        return retVal;
    }

    public int getCoverPhotoNumber(int authID) {
        // For non-negative IDs the result is 1 to 5, for example 12 → 2 → 3; a negative ID gives a
        // Java remainder that is zero or below, so the result is at most 1.
        int authRemainder = authID % 5;
        int retVal = authRemainder + 1;
        return retVal;
    }

    public boolean isJsonObject(JSONObject parent, String child) {
        boolean isJsonObject = true;
        try {
            // True only when the key exists and its value is a JSON object; a missing key or a
            // value of another type both make getJSONObject throw.
            parent.getJSONObject(child);
        }
        catch (Exception ex) {
            isJsonObject = false;
        }

        return isJsonObject;
    }

    public int dayOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        // The day is worked out in the device's default time zone, so the same instant can give
        // different days on different devices.
        calendar.setTime( date );
        return calendar.get( Calendar.DAY_OF_YEAR );
    }

    public int compareDates(Date date1, Date date2) {
        int retVal;
        // Returns 1 when date1 is earlier, 0 when the instants are equal and -1 when it is later,
        // which is the reverse sign of Date.compareTo.
        if (date1.before(date2)) {
            retVal = 1;
        }
        else if (date1.equals(date2)) {
            retVal = 0;
        }
        else {
           retVal = -1;
        }

        return retVal;
    }

    public int compareDates(Date date1, int offsetHours1, Date date2, int offsetHours2) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( date1 );
        // Each date is shifted by its own hour offset before the comparison, so two local times
        // can be compared; e.g. 10:00 with offset 0 and 08:00 with offset 2 compare as equal (0).
        calendar.add(Calendar.HOUR_OF_DAY, offsetHours1);
        Date newDate1 = calendar.getTime();

        calendar = Calendar.getInstance();
        calendar.setTime( date2 );
        calendar.add(Calendar.HOUR_OF_DAY, offsetHours2);
        Date newDate2 = calendar.getTime();

        return this.compareDates(newDate1, newDate2);
    }

    public void dismissDialog(Activity act, ProgressDialog dialog) {
        // Activity.isDestroyed exists only from API 17, so older devices fall back to isFinishing;
        // either check avoids dismissing a dialog whose window is already gone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            if (!act.isDestroyed() && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } else {
            if (!act.isFinishing() && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
