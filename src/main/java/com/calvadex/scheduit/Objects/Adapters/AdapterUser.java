/*
 * Fills user cards in a list from a List of User. Each card shows an asynchronously loaded profile
 * picture, display name, headline, a meter image chosen by the user's compatibility index, home
 * location and a comma-joined skill list. Rows are recycled through a ViewHolderUser kept as the
 * view tag. Tapping the meter opens a dialog whose text comes from ScheduitUtils for that index
 * and name. getCount, getItem and getView all read the users field directly, so the list passed to
 * the constructor is what the card count and contents follow.
 */
package com.calvadex.scheduit.Objects.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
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
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderUser;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.List;

public class AdapterUser extends ArrayAdapter<User> {
    Activity act;
    List<User> users;

    public AdapterUser(Activity context, int resourceId, List<User> users) {
        super(context, resourceId, users);
        act = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        LayoutInflater mInflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A position beyond the list yields a card with nothing bound. With an empty list, every
        // position lands here.
        if (position > users.size() - 1) {
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.layout_user_card, null);
            }
        } else {
            final User rowItem = getItem(position);
            ViewHolderUser holder;
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.layout_user_card, null);
                holder = new ViewHolderUser();
                holder.imgProfilePicture = (RoundedImageView) rowView.findViewById(R.id.imgProfilePicture);
                holder.txtDisplayName = (TextView) rowView.findViewById(R.id.txtDisplayName);
                holder.txtHeadline = (TextView) rowView.findViewById(R.id.txtHeadline);
                holder.imgScheduMeter = (ImageView) rowView.findViewById(R.id.imgScheduMeter);
                holder.txtHomeLocation = (TextView) rowView.findViewById(R.id.txtHomeLocation);
                holder.txtSkills = (TextView) rowView.findViewById(R.id.txtSkills);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolderUser) rowView.getTag();
                // A recycled card still shows the previous user's picture, so it is reset to the
                // placeholder before the new load starts.
                holder.imgProfilePicture.setImageResource(R.drawable.empty_profile_pic);
            }
            holder.position = position;
            // The listener shows the placeholder while loading and on failure, and fades the view
            // in once the bitmap arrives. Cancellation leaves the view untouched.
            ImageLoader.getInstance().displayImage(rowItem.getAvatar200(), holder.imgProfilePicture, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ImageView imageView = (ImageView) view;
                    imageView.setImageResource(R.drawable.empty_profile_pic);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    ImageView imageView = (ImageView) view;
                    imageView.setImageResource(R.drawable.empty_profile_pic);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    final Animation anim = AnimationUtils.loadAnimation(act, R.anim.fade_in);
                    view.setAnimation(anim);
                    anim.start();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            holder.txtDisplayName.setText(rowItem.getDisplayName());
            holder.txtHeadline.setText(rowItem.getHeadline());
            // The drawable is found by name at run time. For example, index 3 gives the name
            // ic_meter_3. getIdentifier returns 0 when no drawable has that name.
            int resourceId = act.getResources().getIdentifier("ic_meter_" + rowItem.getCompatibilityIndex(), "drawable", act.getPackageName());
            holder.imgScheduMeter.setImageResource(resourceId);
            // A fresh listener is set on every bind, so the dialog uses this row's user and not
            // one from the card's earlier use.
            holder.imgScheduMeter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(act, R.style.SimpleDialogStyle)
                            .setTitle("Schedumeter")
                            .setMessage(ScheduitUtils.getInstance().getScheduMeterText(rowItem.getCompatibilityIndex(),
                                    rowItem.getDisplayName()))
                            .show();
                }
            });
            holder.txtHomeLocation.setText(rowItem.getHomeLocationName());
            // Joins skills with ", " and no trailing separator. For example, {"Java", "SQL"} gives
            // "Java, SQL", and an empty array gives an empty string.
            StringBuilder stringBuilder = new StringBuilder();
            for (int i=0; i<rowItem.getSkills().length; i++) {
                stringBuilder.append(rowItem.getSkills()[i]);
                if (i != rowItem.getSkills().length-1) {
                    stringBuilder.append(", ");
                }
            }
            holder.txtSkills.setText(stringBuilder.toString());
        }
        return rowView;
    }
}
