/*
 * Binds each announcement to a card row and reuses rows the list hands back through a
 * ViewHolderAnnouncement kept as the view's tag. For each row it loads the creator's avatar
 * asynchronously with Universal Image Loader and resolves the country flag and Schedumeter
 * drawables by name at runtime. It also joins the start and end times and hides the message area
 * when there is no message. The Schedumeter icon opens a dialog whose text comes from
 * ScheduitUtils for the creator's compatibility index. getCount and getItem read the constructor's
 * list directly, so changes to it appear after notifyDataSetChanged.
 */
package com.calvadex.scheduit.Objects.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.text.Html;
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
import com.calvadex.scheduit.Objects.Announcement;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderAnnouncement;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.List;

/**
 * Adapter for the announcements feed: the creator with the Schedumeter, the place with its flag,
 * the date and times, and the message. Row clicks are left to the list.
 */
public class AdapterAnnouncement extends ArrayAdapter<Announcement> {
    /**
     * Supplies the inflater, resources, package name, animation and dialog context for every row.
     */
    Activity act;
    /**
     * The same list is handed to ArrayAdapter's constructor, and this reference is what getCount
     * and getItem read.
     */
    List<Announcement> announcements;

    public AdapterAnnouncement(Activity context, int resourceId, List<Announcement> announcements) {
        super(context, resourceId, announcements);
        act = context;
        this.announcements = announcements;
    }

    @Override
    public int getCount() {
        return announcements.size();
    }

    @Override
    public Announcement getItem(int position) {
        return announcements.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        LayoutInflater mInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A position past the end of the list only gets a card inflated when there is no row to
        // reuse, and nothing is bound to it.
        if (position > announcements.size() - 1) {
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.layout_announcement_card, null);
            }
        } else {
            final Announcement rowItem = getItem(position);
            ViewHolderAnnouncement holder;
            // New rows look up their views once and keep them in the holder, so recycled rows skip
            // findViewById.
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.layout_announcement_card, null);
                holder = new ViewHolderAnnouncement();
                holder.imgProfilePicture = (RoundedImageView) rowView.findViewById(R.id.imgProfilePicture);
                holder.imgFlag = (ImageView) rowView.findViewById(R.id.imgFlag);
                holder.imgMessage = (ImageView) rowView.findViewById(R.id.imgMessage);
                holder.imgScheduMeter = (ImageView) rowView.findViewById(R.id.imgScheduMeter);
                holder.txtDate = (TextView) rowView.findViewById(R.id.txtDate);
                holder.txtMessage = (TextView) rowView.findViewById(R.id.txtMessage);
                holder.txtDisplayName = (TextView) rowView.findViewById(R.id.txtDisplayName);
                holder.txtLocation = (TextView) rowView.findViewById(R.id.txtLocation);
                holder.txtTime = (TextView) rowView.findViewById(R.id.txtTime);
                holder.llMessageView = (LinearLayout) rowView.findViewById(R.id.llMessageView);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolderAnnouncement) rowView.getTag();
                // A recycled row still shows the previous creator's avatar, so it is reset to the
                // placeholder before the new image loads.
                holder.imgProfilePicture.setImageResource(R.drawable.empty_profile_pic);
            }
            holder.position = position;
            // The placeholder shows when the load starts and when it fails; a completed load fades
            // the image in with R.anim.fade_in.
            ImageLoader.getInstance().displayImage(rowItem.getCreator().getAvatar200(), holder.imgProfilePicture, new ImageLoadingListener() {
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
                    final Animation anim = AnimationUtils.loadAnimation(act, R.anim.fade_in);
                    view.setAnimation(anim);
                    anim.start();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            holder.txtDisplayName.setText(rowItem.getCreator().getDisplayName());

            // "do" is a reserved word, so that flag drawable is named "doo"
            String iso = rowItem.getLocationISO().toLowerCase();
            // getIdentifier finds the drawable by name, so there must be a flag drawable for each
            // lower-cased ISO code, e.g. "FR" becomes "fr"; it returns 0 when no name matches.
            holder.imgFlag.setImageResource(act.getResources().getIdentifier("do".equals(iso) ? "doo" : iso, "drawable", act.getPackageName()));
            // The location name may carry HTML, which Html.fromHtml turns into styled text with
            // its entities decoded.
            holder.txtLocation.setText(Html.fromHtml(rowItem.getLocationName()));
            holder.txtDate.setText(rowItem.getDateStartDescription());
            // Joins the two descriptions, e.g. "09:00" and "10:30" give "09:00 - 10:30".
            holder.txtTime.setText(rowItem.getTimeStartDescription() + " - " + rowItem.getTimeEndDescription());

            // The drawable name is built from the compatibility index, e.g. index 3 resolves
            // ic_meter_3.
            holder.imgScheduMeter.setImageResource(act.getResources().getIdentifier("ic_meter_" + rowItem.getCreator().getCompatibilityIndex(), "drawable", act.getPackageName()));
            // A new listener is set on every bind and replaces the one from the row's previous
            // item, so the dialog always uses the announcement now shown.
            holder.imgScheduMeter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(act, R.style.SimpleDialogStyle)
                            .setTitle("Schedumeter")
                            .setMessage(ScheduitUtils.getInstance().getScheduMeterText(rowItem.getCreator().getCompatibilityIndex(),
                                    rowItem.getCreator().getDisplayName()))
                            .show();
                }
            });

            // The message holder shows only when the creator left a message.
            if (rowItem.getMessage() == null || rowItem.getMessage().equals("")) {
                holder.llMessageView.setVisibility(View.GONE);
            } else {
                // VISIBLE has to be set explicitly because a recycled row may have been hidden for
                // an earlier announcement with no message.
                holder.llMessageView.setVisibility(View.VISIBLE);
                holder.txtMessage.setText(rowItem.getMessage());
            }
        }
        return rowView;
    }
}
