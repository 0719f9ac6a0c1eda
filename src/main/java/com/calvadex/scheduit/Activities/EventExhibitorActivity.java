package com.calvadex.scheduit.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvadex.scheduit.Objects.EventExhibitor;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.R;

/**
 * One sponsor or exhibitor of the "EXHIBITOR" extra: logo, name, summary, stand, website and
 * document.
 */
public class EventExhibitorActivity extends AppCompatActivity implements IActivity {

    private Activity act;
    private EventExhibitor exhibitor;
    private ImageView imgLogo;
    private TextView txtExhibitorName;
    private TextView txtSummary;
    private TextView txtLocation;
    private TextView txtWebsite;
    private Button btnDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_exhibitor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        act = this;

        exhibitor = new Gson().fromJson(getIntent().getStringExtra("EXHIBITOR"), EventExhibitor.class);
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.tagScreen("Event Exhibitor View");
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
        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        txtExhibitorName = (TextView) findViewById(R.id.txtExhibitorName);
        txtSummary = (TextView) findViewById(R.id.txtSummary);
        txtLocation = (TextView) findViewById(R.id.txtLocation);
        txtWebsite = (TextView) findViewById(R.id.txtWebsite);
        btnDownload = (Button) findViewById(R.id.btnDownload);
    }

    @Override
    public void setElementsDisplays() {
        setTitle(exhibitor.getName());
        ImageLoader.getInstance().displayImage(exhibitor.getLogo(), imgLogo);
        txtExhibitorName.setText(exhibitor.getName());
        txtSummary.setText(Html.fromHtml(exhibitor.getSummary()));
        txtLocation.setText(exhibitor.getStandLocation());
        txtWebsite.setText(exhibitor.getWebsiteUrl());
        txtWebsite.setVisibility(exhibitor.getWebsiteUrl().equals("") ? View.GONE : View.VISIBLE);
        btnDownload.setText(exhibitor.getDocName());
        btnDownload.setVisibility(exhibitor.getDocUrl().equals("") ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setElementsListeners() {
        txtWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(act, WebActivity.class);
                i.putExtra("URL", exhibitor.getWebsiteUrl());
                startActivity(i);
            }
        });
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(exhibitor.getDocUrl())));
            }
        });
    }
}
