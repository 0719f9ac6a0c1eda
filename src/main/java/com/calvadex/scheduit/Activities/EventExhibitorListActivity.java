package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvadex.scheduit.Objects.Event;
import com.calvadex.scheduit.Objects.EventExhibitor;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderExhibitor;
import com.calvadex.scheduit.R;

/**
 * The sponsors and exhibitors of the "EVENT" extra; one opens EventExhibitorActivity.
 */
public class EventExhibitorListActivity extends AppCompatActivity implements IActivity {

    private Activity act;
    private Event event;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_exhibitor_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        act = this;

        event = new Gson().fromJson(getIntent().getStringExtra("EVENT"), Event.class);
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Event Exhibitor List View");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void getElementsReferences() {
        listView = (ListView) findViewById(android.R.id.list);
    }

    @Override
    public void setElementsDisplays() {
        setTitle("Sponsors");
        listView.setAdapter(new ArrayAdapter<EventExhibitor>(act, android.R.layout.simple_list_item_1, event.getExhibitors()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolderExhibitor holder;
                if (convertView == null) {
                    convertView = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_exhibitor_card, null);
                    holder = new ViewHolderExhibitor();
                    holder.imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
                    holder.txtExhibitorName = (TextView) convertView.findViewById(R.id.txtExhibitorName);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderExhibitor) convertView.getTag();
                }
                holder.position = position;
                holder.imgLogo.setImageResource(R.drawable.ic_event_large);
                ImageLoader.getInstance().displayImage(getItem(position).getLogo(), holder.imgLogo);
                holder.txtExhibitorName.setText(getItem(position).getName());
                return convertView;
            }
        });
    }

    @Override
    public void setElementsListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(act, EventExhibitorActivity.class);
                i.putExtra("EXHIBITOR", new Gson().toJson(event.getExhibitors().get(position), EventExhibitor.class));
                startActivity(i);
            }
        });
    }
}
