/*
 * Builds the list cards for meetings, each showing the other participant's avatar and name, the
 * meeting time and date, its note, and a status label tinted by status. getView inflates the card
 * layout or reuses a recycled one. It caches the card's child views in a ViewHolderMeeting stored
 * as the view's tag, then fills them from the Meeting at that position. The avatar loads
 * asynchronously through the shared ImageLoader, showing a placeholder while loading or on failure
 * and fading in once it arrives. The current user, read from ScheduitData, decides which
 * participant the card shows.
 */
package com.calvadex.scheduit.Objects.Adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calvadex.scheduit.Objects.Meeting;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderMeeting;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitData;

import java.util.List;

public class AdapterMeeting extends ArrayAdapter<Meeting> {
    /**
     * Activity used to get the layout inflater, load the fade animation and status drawables, and
     * reach ScheduitData.
     */
    Activity act;
    /**
     * The meetings behind the list; getCount and the bounds check in getView both read its size.
     */
    List<Meeting> meetings;

    public AdapterMeeting(Activity context, int resourceId, List<Meeting> data) {
        super(context, resourceId, data);
        this.act = context;
        this.meetings = data;
    }

    @Override
    public int getCount() {
        return meetings.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolderMeeting holder = null;
        LayoutInflater mInflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // A position past the end of the list gets a bare card with nothing bound to it; for an
        // empty list the bound is -1, so every position lands here.
        if(position > meetings.size() - 1) {
            convertView = (convertView == null) ? mInflater.inflate(R.layout.layout_meeting_card, null) : convertView;
        } else {
            final Meeting rowItem = getItem(position);

            // Only a freshly inflated card needs its child views looked up; a recycled card
            // already carries its holder as the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_meeting_card, null);
                holder = new ViewHolderMeeting();

                holder.imgProfilePicture = (RoundedImageView) convertView.findViewById(R.id.imgProfilePicture);
                holder.txtDisplayName  = (TextView) convertView.findViewById(R.id.txtDisplayName);
                holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                holder.txtNote = (TextView) convertView.findViewById(R.id.txtNote);
                holder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderMeeting) convertView.getTag();
            }

            holder.position = position;

            // The card shows the other party: when the current user made the request the recipient
            // is shown, otherwise the requester.
            User u;
            if(rowItem.getRequester().getUserId().equals(ScheduitData.getInstance(act).getCurrentUser().getUserId())) {
                u = rowItem.getRecipient();
            } else {
                u = rowItem.getRequester();
            }

            // This runs on every bind, so a recycled card first switches to the placeholder before
            // the new avatar arrives, rather than showing the previous row's picture.
            ImageLoader.getInstance().displayImage(u.getAvatar200(), holder.imgProfilePicture, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ((ImageView) view).setImageResource(R.drawable.empty_profile_pic);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    ((ImageView) view).setImageResource(R.drawable.empty_profile_pic);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The fade-in plays only once the bitmap has actually loaded, not for the
                    // placeholder.
                    Animation anim = AnimationUtils.loadAnimation(act, R.anim.fade_in);
                    view.setAnimation(anim);
                    anim.start();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            holder.txtDisplayName.setText(u.getDisplayName());
            // Shown as time, then a dash, then the date description.
            holder.txtDate.setText(rowItem.getTimeDescription() + " - " + rowItem.getDateDescription());
            holder.txtNote.setText(rowItem.getNote());
            holder.txtStatus.setText(rowItem.getStatus());

            // Maps each status to a colour: requested is yellow, accepted is green, completed is
            // blue, and declined, cancelled and incomplete are red; any other status string leaves
            // whatever background the card already had.
            switch(rowItem.getStatus()) {
                case "requested":
                    holder.txtStatus.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_yellow));
                break;
                case "accepted":
                    holder.txtStatus.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_green));
                    break;
                case "declined":
                    holder.txtStatus.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_red));
                    break;
                case "completed":
                    holder.txtStatus.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_blue));
                    break;
                case "cancelled":
                    holder.txtStatus.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_red));
                    break;
                case "incomplete":
                    holder.txtStatus.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_red));
                    break;
            }
        }

        return convertView;
    }
}
