/*
 * Shows an event agenda as one list that mixes day headers and session rows, told apart by whether
 * an item has session details. Items are appended one at a time through addItem into the adapter's
 * own list, which getCount and getItem read instead of ArrayAdapter's internal storage. Two view
 * types keep recycled header and session rows apart, and headers are disabled. Tapping a session
 * passes it and the event as Gson JSON to EventSessionActivity.
 */
package com.calvadex.scheduit.Objects.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calvadex.scheduit.Activities.EventSessionActivity;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.EventSessionItem;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderSessionDetail;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderSessionHeader;
import com.calvadex.scheduit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The agenda: day headers (items without a session) and sessions, which open
 * EventSessionActivity. The track of each session shows only when all tracks are listed.
 */
public class AdapterEventAgenda extends ArrayAdapter<EventSessionItem> {
    /**
     * Both view types lie in the range 0 to getViewTypeCount() - 1, as ListView requires.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SESSION = 1;

    Activity act;
    List<EventSessionItem> items = new ArrayList<>();
    private boolean showTrack;
    private Event event;

    public AdapterEventAgenda(Activity context, int resourceId, boolean showTrack, Event event) {
        // No list goes to ArrayAdapter, so its own storage stays empty and every item lives in
        // items.
        super(context, resourceId);
        act = context;
        this.showTrack = showTrack;
        this.event = event;
    }

    /**
     * Each call notifies the list at once, so the new row appears without a separate
     * notifyDataSetChanged.
     */
    public void addItem(EventSessionItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public EventSessionItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // An item with null session details is a header, and any other item is a session.
        return getItem(position).getSessionDetails() == null ? TYPE_HEADER : TYPE_SESSION;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are not enabled, so the list gives them no click or selection.
        return getItemViewType(position) == TYPE_SESSION;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final EventSessionItem rowItem = getItem(position);
        if (getItemViewType(position) == TYPE_HEADER) {
            ViewHolderSessionHeader holder;
            // getItemViewType keeps the two kinds apart, so a recycled convertView here always
            // came from a header row and its tag is a ViewHolderSessionHeader.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_session_header, null);
                holder = new ViewHolderSessionHeader();
                holder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderSessionHeader) convertView.getTag();
            }
            holder.txtHeader.setText(rowItem.getHeader());
            return convertView;
        }

        ViewHolderSessionDetail holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_session_detail, null);
            holder = new ViewHolderSessionDetail();
            holder.txtStartTime = (TextView) convertView.findViewById(R.id.txtStartTime);
            holder.txtEndTime = (TextView) convertView.findViewById(R.id.txtEndTime);
            holder.txtTopic = (TextView) convertView.findViewById(R.id.txtTopic);
            holder.txtSpeaker = (TextView) convertView.findViewById(R.id.txtSpeaker);
            holder.txtTrackTag = (TextView) convertView.findViewById(R.id.txtTrackTag);
            holder.llHolder = (LinearLayout) convertView.findViewById(R.id.llHolder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderSessionDetail) convertView.getTag();
        }
        holder.txtStartTime.setText(rowItem.getSessionDetails().getStartTime());
        holder.txtEndTime.setText(rowItem.getSessionDetails().getEndTime());
        // The topic may contain HTML, which Html.fromHtml renders as styled text.
        holder.txtTopic.setText(Html.fromHtml(rowItem.getSessionDetails().getTopic()));
        holder.txtSpeaker.setText(rowItem.getSessionDetails().getSpeaker());
        holder.txtTrackTag.setText(rowItem.getSessionDetails().getTrackTag());
        // Visibility is set on every bind, so recycled rows follow showTrack, which stays fixed
        // for the adapter's life.
        holder.txtTrackTag.setVisibility(showTrack ? View.VISIBLE : View.GONE);
        // The listener is replaced at each bind, so it captures the session the row now shows.
        holder.llHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson gson = new Gson();
                Intent i = new Intent(act, EventSessionActivity.class);
                // Both objects reach EventSessionActivity as JSON strings under the keys "SESSION"
                // and "EVENT".
                i.putExtra("SESSION", gson.toJson(rowItem));
                i.putExtra("EVENT", gson.toJson(event));
                act.startActivity(i);
            }
        });
        return convertView;
    }
}
