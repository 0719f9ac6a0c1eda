/*
 * Binds each message summary to a card with the user's avatar, display name and last-message date.
 * Rows are reused through a ViewHolderMessageSummary kept as the view's tag. getCount and getItem
 * read the constructor's list directly.
 */
package com.calvadex.scheduit.Objects.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvadex.scheduit.Objects.MessageSummary;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderMessageSummary;
import com.calvadex.scheduit.R;

import java.util.List;

/**
 * Adapter for the people one can message, with the date of the last message.
 */
public class AdapterMessageSummary extends ArrayAdapter<MessageSummary> {
    Activity act;
    List<MessageSummary> summaries;

    public AdapterMessageSummary(Activity context, int resourceId, List<MessageSummary> summaries) {
        super(context, resourceId, summaries);
        act = context;
        this.summaries = summaries;
    }

    @Override
    public int getCount() {
        return summaries.size();
    }

    @Override
    public MessageSummary getItem(int position) {
        return summaries.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolderMessageSummary holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_message_summary_card, null);
            holder = new ViewHolderMessageSummary();
            holder.imgProfilePicture = (RoundedImageView) convertView.findViewById(R.id.imgProfilePicture);
            holder.txtDisplayName = (TextView) convertView.findViewById(R.id.txtDisplayName);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderMessageSummary) convertView.getTag();
        }
        MessageSummary rowItem = getItem(position);
        holder.position = position;
        // The placeholder is set on every bind, new or recycled, so a reused row never shows the
        // previous user's avatar while Universal Image Loader fetches the new one.
        holder.imgProfilePicture.setImageResource(R.drawable.empty_profile_pic);
        ImageLoader.getInstance().displayImage(rowItem.getAvatar200(), holder.imgProfilePicture);
        holder.txtDisplayName.setText(rowItem.getDisplayName());
        // The date is the text MessageSummary already built with its ordinal day, so no formatting
        // happens here.
        holder.txtDate.setText(rowItem.getDate());
        return convertView;
    }
}
