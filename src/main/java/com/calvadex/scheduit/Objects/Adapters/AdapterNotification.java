/*
 * Renders notification cards showing the related profile picture, the notification text and its
 * date, with unread notifications tinted light blue. getView inflates the card or reuses a
 * recycled one, keeping its child views in a ViewHolderNotification tag. It then binds the
 * Notification at that position. The picture is fetched asynchronously through the shared
 * ImageLoader, with a placeholder while loading or on failure and a fade-in on success.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calvadex.scheduit.Objects.Notification;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderNotification;
import com.calvadex.scheduit.R;

import java.util.List;

public class AdapterNotification extends ArrayAdapter<Notification> {
    /**
     * Activity used for the inflater, the fade animation and the card background drawables.
     */
    Activity act;
    /**
     * The notifications behind the list; getCount and the bounds check in getView read its size.
     */
    List<Notification> notifications;

    public AdapterNotification(Activity context, int resourceId, List<Notification> data) {
        super(context, resourceId, data);
        this.act = context;
        this.notifications = data;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolderNotification holder = null;

        LayoutInflater mInflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // A position past the end of the list gets a bare card with nothing bound to it.
        if(position > notifications.size() - 1) {
            convertView = (convertView == null) ? mInflater.inflate(R.layout.layout_notification_card, null) : convertView;
        } else {
            Notification rowItem = getItem(position);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_notification_card, null);
                holder = new ViewHolderNotification();

                holder.imgProfilePicture = (RoundedImageView) convertView.findViewById(R.id.imgProfilePicture);
                holder.txtNotification  = (TextView) convertView.findViewById(R.id.txtNotification);
                holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                holder.llNotificationHolderView = (LinearLayout) convertView.findViewById(R.id.llNotificationHolderView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderNotification) convertView.getTag();
            }

            holder.position = position;
            holder.txtNotification.setText(rowItem.getNotification());
            holder.txtDate.setText(rowItem.getDateDescription());

            // The placeholder is set as loading starts, so a recycled card does not briefly show
            // the previous row's picture.
            ImageLoader.getInstance().displayImage(rowItem.getProfileUrl(), holder.imgProfilePicture, new ImageLoadingListener() {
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
                    // The fade-in plays only after the bitmap has loaded.
                    Animation anim = AnimationUtils.loadAnimation(act, R.anim.fade_in);
                    view.setAnimation(anim);
                    anim.start();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

            // The background is set in both branches, so a recycled card that last showed an
            // unread notification does not keep its blue tint.
            if(rowItem.getIsRead()) {
                holder.llNotificationHolderView.setBackground(ContextCompat.getDrawable(act, R.drawable.bg_card));
            } else {
                holder.llNotificationHolderView.setBackground(ContextCompat.getDrawable(act, R.drawable.bg_card_light_blue));
            }
        }

        return convertView;
    }
}
