/*
 * Binds each User in a list to a profile card: an avatar loaded through the shared ImageLoader, a
 * cover picture and a meter icon chosen by resource name, text fields, a row of word chips and two
 * tap handlers. getView reuses recycled cards through a ViewHolderUserFlipping stored as the
 * view's tag, and rebinds every field on each call. The chips come from the user's top industries
 * when that list is non-empty. Otherwise showUserWordCloud asks ScheduitAPI for the word cloud
 * and, on the UI thread, adds each accepted word to both the card and the user's list, so later
 * binds of that user take the cached path.
 */
package com.calvadex.scheduit.Objects.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calvadex.scheduit.Activities.MasterActivity;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderUserFlipping;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * act supplies the inflater, the resources, and the context for dialogs and intents; users is the
 * same list given to the superclass, and getCount reads its size.
 */
public class AdapterFlippingUser extends ArrayAdapter<User> {
    Activity act;
    List<User> users;

    public AdapterFlippingUser(Activity act, int resourceId, List<User> users) {
        super(act, resourceId, users);
        this.act = act;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolderUserFlipping holder = null;
            LayoutInflater mInflater = (LayoutInflater) act.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // A position past the end of the list gets a blank or reused card with nothing bound,
            // instead of a getItem call with an invalid index.
            if (position > users.size()-1) {
                convertView = convertView == null? mInflater.inflate(
                        R.layout.layout_user_flipping_card, null) : convertView;
            } else {
                final User rowItem = getItem(position);
                if (convertView == null) {
                    convertView = mInflater.inflate(
                            R.layout.layout_user_flipping_card, null);
                    holder = new ViewHolderUserFlipping();
                    holder.imgCoverPhoto = (ImageView) convertView.findViewById(R.id.imgCoverPhoto);
                    holder.imgProfilePicture = (RoundedImageView) convertView.findViewById(R.id.imgProfilePicture);
                    holder.txtDisplayName = (TextView) convertView.findViewById(R.id.txtDisplayName);
                    holder.txtHeadline = (TextView) convertView.findViewById(R.id.txtHeadline);
                    holder.imgScheduMeter = (ImageView) convertView.findViewById(R.id.imgScheduMeter);
                    holder.txtSummary = (TextView) convertView.findViewById(R.id.txtSummary);
                    holder.flTopSkills = (FlowLayout) convertView.findViewById(R.id.flTopSkills);
                    holder.btnViewProfile = (Button) convertView.findViewById(R.id.btnViewProfile);
                    convertView.setTag(holder);
                } else {
                    // A recycled card still shows the previous user's avatar, so it is reset to
                    // the placeholder before the new image is requested.
                    holder = (ViewHolderUserFlipping) convertView.getTag();
                    holder.imgProfilePicture.setImageResource(R.drawable.empty_profile_pic);
                }

                holder.position = position;
                // getAvatar200 supplies the URL. The listener puts the placeholder back when
                // loading starts or fails, and on success leaves the loaded bitmap to the
                // ImageLoader.
                ImageLoader.getInstance().displayImage(rowItem.getAvatar200(), holder.imgProfilePicture,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                                ((ImageView) view).setImageResource(R.drawable.empty_profile_pic);

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                ((ImageView) view).setImageResource(R.drawable.empty_profile_pic);
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        }
                );
                // The cover drawable is looked up by name from the user id; for example, id 12
                // gives cover_3 through getCoverPhotoNumber.
                holder.imgCoverPhoto.setImageDrawable(ContextCompat.getDrawable(act,
                        act.getResources().getIdentifier("cover_" + getCoverPhotoNumber(rowItem.getUserId()), "drawable", act.getPackageName())));
                holder.txtDisplayName.setText(rowItem.getDisplayName());
                holder.txtHeadline.setText(rowItem.getHeadline());
                holder.txtSummary.setText(rowItem.getSummary());
                // Chips from the previous user must be cleared before new ones are added, or a
                // recycled card would show both sets.
                holder.flTopSkills.removeAllViews();
                showUserWordCloud(rowItem, holder.flTopSkills);
                // The icon name embeds the compatibility index directly, so index 4 looks up
                // ic_meter_4; the same index feeds the dialog text on tap.
                int meterId = act.getResources().getIdentifier("ic_meter_" + rowItem.getCompatibilityIndex(), "drawable", act.getPackageName());
                holder.imgScheduMeter.setImageResource(meterId);
                holder.imgScheduMeter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog message is built by ScheduitUtils from the compatibility
                        // index and the display name.
                        new AlertDialog.Builder(act, R.style.SimpleDialogStyle).setTitle("Schedumeter").setMessage
                                (ScheduitUtils.getInstance().getScheduMeterText(rowItem.getCompatibilityIndex(), rowItem.getDisplayName())).show();
                    }
                });

                holder.btnViewProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The whole User is serialised to JSON with Gson and passed as one string
                        // extra, with MASTER_CONTROL_TYPE set to user, so that MasterActivity
                        // receives the user as a single string.
                        Intent i = new Intent(act, MasterActivity.class);
                        i.putExtra("MASTER_CONTROL_TYPE", "user");
                        Gson gson = new Gson();
                        String jsonUser = gson.toJson(rowItem);
                        i.putExtra("MASTER_CONTROL_EXTRA", jsonUser);
                        act.startActivity(i);
                    }
                });
            }
            return convertView;
        }

    /**
     * Maps a non-negative user id onto one of five cover pictures: ids 0 through 4 give 1 through
     * 5, and id 7 gives 3, so the same user always gets the same cover.
     */
    private int getCoverPhotoNumber(int userId){
        return (userId % 5) + 1;
    }

    /**
     * Fills flIndustries with one chip per word. The local path builds chips from getTopIndustries
     * at once. The remote path runs only when that list is empty and adds chips later from the API
     * callback, so the card can show no chips until the response arrives.
     */
    private void showUserWordCloud(final User user, final FlowLayout flIndustries){
        // The card remembers whose words it shows, since a recycled card shows another user.
        flIndustries.setTag(user);
        // An empty list is the signal to fetch; a list already filled by an earlier fetch is
        // reused without another request.
        if(user.getTopIndustries() .size() > 0){
            for(int i=0; i<user.getTopIndustries().size(); i++){
                TextView txtWord = new TextView(act);
                txtWord.setText(user.getTopIndustries().get(i));
                txtWord.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_blue));
                txtWord.setAlpha(1f);
                txtWord.setTextColor(ContextCompat.getColor(act, android.R.color.white));
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 20, 5);
                txtWord.setLayoutParams(params);
                flIndustries.addView(txtWord);
            }
        } else {
            // Failures are logged and not shown, so the card simply keeps no chips.
            ScheduitAPI.getInstance(act).getUserWordCloud(user.getUserId(), new IAPICallBackToActivity() {
                @Override
                public void APICallback(boolean success, int errorCode, String jsonData) {
                    if(success){
                        try{
                            // Expects a JSON object with a wordcloud array whose entries carry
                            // name and opacity strings. A missing key or a non-numeric opacity
                            // throws, is caught below and stops the remaining words.
                            JSONArray wordCloud = new JSONObject(jsonData).getJSONArray("wordcloud");
                            for(int i=0; i<wordCloud.length(); i++){
                                JSONObject word = new JSONObject(wordCloud.get(i).toString());
                                final TextView txtWord = new TextView(act);
                                // Entries with an empty name are skipped.
                                if(!word.getString("name").equals("")){
                                    // Only words whose opacity parses to exactly 1 or 0.75 become
                                    // chips; every other opacity is dropped.
                                    if(Float.valueOf(word.getString("opacity")) == 1 ||
                                            Float.valueOf(word.getString("opacity")) == 0.75){
                                        txtWord.setText(word.getString("name"));
                                        txtWord.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_blue));
                                        txtWord.setAlpha(1);
                                        txtWord.setTextColor(ContextCompat.getColor(act, android.R.color.white));
                                        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                                                FlowLayout.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(0, 0, 20, 5);
                                        txtWord.setLayoutParams(params);
                                        // The view is added to the layout, and the user's list is
                                        // updated, only on the UI thread. A word already in the
                                        // user's list came with an earlier request for that user.
                                        act.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                List<String> industries = user.getTopIndustries();
                                                if (industries.contains(txtWord.getText().toString())) return;
                                                // The chip is added only if the card still holds
                                                // this user. When the card was recycled for someone
                                                // else, the word is still stored on the user and
                                                // appears on that user's next bind through the local
                                                // path.
                                                if (flIndustries.getTag() == user) flIndustries.addView(txtWord);

                                                //remember the word in the user's top industries
                                                industries.add(txtWord.getText().toString());
                                                user.setTopIndustries(industries);
                                            }
                                        });
                                    }
                                }
                            }
                        } catch(Exception ex){
                            // A parse failure ends the loop; words already posted to the UI thread
                            // still get added.
                            ScheduitAPI.getInstance(act).logEvent("Get User Word Cloud", 3, ex);
                        }
                    } else {
                        // A failed request logs the error code together with the raw response
                        // text.
                        ScheduitAPI.getInstance(act).logEvent("Get User Word Cloud", 3, errorCode + " - " + jsonData);
                    }
                }
            });
        }
    }
}
