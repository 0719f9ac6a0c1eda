/*
 * Shows news items as cards with a title and date, and opens the item's link in whatever app
 * handles it when the card is tapped. getView inflates or recycles the card, caching its child
 * views in a ViewHolderNews tag. It then binds the News at that position and installs a fresh
 * click listener.
 */
package com.calvadex.scheduit.Objects.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvadex.scheduit.Objects.News;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderNews;
import com.calvadex.scheduit.R;

import java.util.List;

public class AdapterNews extends ArrayAdapter<News> {
    Activity act;
    List<News> news;

    public AdapterNews(Activity context, int resourceId, List<News> data) {
        super(context, resourceId, data);
        this.act = context;
        this.news = data;
    }

    @Override
    public int getCount() {
        return news.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolderNews holder = null;

        LayoutInflater mInflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Past the end of the list the card is returned without any data bound.
        if(position > news.size() - 1) {
            convertView = (convertView == null) ? mInflater.inflate(R.layout.layout_news_card, null) : convertView;
        } else {
            final News rowItem = getItem(position);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_news_card, null);
                holder = new ViewHolderNews();

                holder.llNewsHolderView = (LinearLayout) convertView.findViewById(R.id.llNewsHolderView);
                holder.txtNewsTitle  = (TextView) convertView.findViewById(R.id.txtNewsTitle);
                holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderNews) convertView.getTag();
            }

            if(holder != null) {
                holder.position = position;
                holder.txtNewsTitle.setText(rowItem.getNewsTitle());
                holder.txtDate.setText(rowItem.getDate());

                // A new listener is set on every bind, so a recycled card opens the link of its
                // current item rather than the one it was first built for.
                holder.llNewsHolderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An ACTION_VIEW intent with the parsed URL lets the system pick the app
                        // that opens it, typically a browser.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(rowItem.getUrl()));
                        act.startActivity(i);
                    }
                });
            }
        }

        return convertView;
    }
}
