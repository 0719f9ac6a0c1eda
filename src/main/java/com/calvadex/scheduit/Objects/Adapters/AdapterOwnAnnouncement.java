/*
 * Lists the current user's own announcements as cards showing a country flag, the location and the
 * start date, each with an overflow menu offering to cancel it. Tapping a card's overflow button
 * records that announcement's id and list position in adapter fields, then shows a popup. The
 * popup's shared listener asks for confirmation. On confirmation, cancelAnnouncement sends the
 * cancel request through ScheduitAPI and, on success, removes the recorded row and refreshes the
 * list. Results appear in a Snackbar on the list view passed to the constructor, and a later
 * overflow tap overwrites the recorded selection.
 */
package com.calvadex.scheduit.Objects.Adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvadex.scheduit.Objects.Announcement;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderOwnAnnouncement;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.List;

public class AdapterOwnAnnouncement extends ArrayAdapter<Announcement> {
    Activity act;
    List<Announcement> announcements;
    /**
     * Position of the row whose overflow menu was last opened; a successful cancel removes the
     * item at this index.
     */
    int currPopupPosition;
    /**
     * Id of that announcement; 0 means nothing is selected, and cancelAnnouncement does nothing
     * then.
     */
    int currPopupAnnouncementId = 0;
    /**
     * The list view that anchors the result Snackbars.
     */
    AbsListView listView;

    /**
     * One listener shared by every popup; it acts on the selection recorded in the fields above,
     * not on anything passed in with the click.
     */
    PopupMenu.OnMenuItemClickListener popupMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch(item.getItemId()) {
                case R.id.cancel_announcement:
                    // Asks for confirmation first: only the yes button calls cancelAnnouncement,
                    // and no just closes the dialog.
                    new AlertDialog.Builder(act, R.style.SimpleDialogStyle)
                            .setTitle("Announcement")
                            .setMessage("Are you sure you want to cancel this announcement?")

                                    // Specifying a listener allows you to take an action before dismissing the dialog.
                                    // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    cancelAnnouncement();
                                }
                            })

                                    // A null listener allows the button to dismiss the dialog and take no further action.
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    break;
            }
            // Returns false for every item, reporting the click as not consumed.
            return false;
        }
    };

    public AdapterOwnAnnouncement(Activity context, int resourceId, List<Announcement> data, AbsListView listView) {
        super(context, resourceId, data);
        this.act = context;
        this.announcements = data;
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return announcements.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolderOwnAnnouncement holder = null;

        LayoutInflater mInflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if(position > announcements.size() - 1) {
            convertView = (convertView == null) ? mInflater.inflate(R.layout.layout_own_announcement_card, null) : convertView;
        } else {
            final Announcement rowItem = getItem(position);


            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_own_announcement_card, null);
                holder = new ViewHolderOwnAnnouncement();

                holder.imgFlag = (ImageView) convertView.findViewById(R.id.imgFlag);
                holder.txtLocation  = (TextView) convertView.findViewById(R.id.txtLocation);
                holder.txtDate  = (TextView) convertView.findViewById(R.id.txtDate);
                holder.btnOverflow = (ImageButton) convertView.findViewById(R.id.btnOverflow);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderOwnAnnouncement) convertView.getTag();
            }

            holder.position = position;
            // The location name is passed through Html.fromHtml, so markup in it is rendered.
            holder.txtLocation.setText(Html.fromHtml(rowItem.getLocationName()));

            // "do" is a reserved word, so that flag drawable is named "doo"
            String flagName = ("do".equals(rowItem.getLocationISO().toLowerCase())) ? "doo" : rowItem.getLocationISO().toLowerCase();
            // The lowercased ISO code is used as a drawable name and resolved at runtime, so "FR"
            // looks up the drawable named "fr".
            int flagId = act.getResources().getIdentifier(flagName.toLowerCase(), "drawable", act.getPackageName());
            holder.imgFlag.setImageResource(flagId);
            holder.txtDate.setText(rowItem.getDateStartDescription());

            /*
            * Set the click listener of the overflow button
            */
            holder.btnOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id and position are captured when the menu opens, so the later
                    // confirmation acts on the row whose button was tapped.
                    currPopupAnnouncementId = rowItem.getAnnouncementId();
                    currPopupPosition = position;

                    //creating a popup menu
                    PopupMenu popup = new PopupMenu(act, v);
                    //inflating menu from xml resource
                    MenuInflater inflater = popup.getMenuInflater();

                    // The listener is attached before the menu resource is inflated and shown.
                    popup.setOnMenuItemClickListener(popupMenuListener);
                    inflater.inflate(R.menu.own_announcement_context, popup.getMenu());

                    //displaying the popup
                    popup.show();
                }
            });
        }

        return convertView;
    }

    /**
     * Cancels the announcement recorded by the last overflow tap and shows a progress dialog while
     * the request runs.
     */
    private void cancelAnnouncement() {
        if(currPopupAnnouncementId != 0) {
            final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Cancelling announcement...");

            ScheduitAPI.getInstance(act).cancelAnnouncement(currPopupAnnouncementId, new IAPICallBackToActivity() {
                @Override
                public void APICallback(boolean isSuccess, int statusCode, String result) {
                    if(isSuccess) {
                        Snackbar.make(listView, "Announcement cancelled successfully", Snackbar.LENGTH_LONG).show();
                        // Removes the item by its recorded position, e.g. cancelling the third
                        // card removes index 2; notifyDataSetChanged is posted with runOnUiThread
                        // so the list refresh runs on the UI thread whichever thread delivers the
                        // callback.
                        announcements.remove(currPopupPosition);
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });

                        // Clears the selection, so a later cancel with nothing chosen does
                        // nothing.
                        currPopupPosition = 0;
                        currPopupAnnouncementId = 0;
                    } else {
                        Snackbar.make(listView, "Couldn't cancel announcement", Snackbar.LENGTH_LONG).show();
                    }
                    // The progress dialog is closed on both success and failure.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
