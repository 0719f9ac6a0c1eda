/*
 * Renders a chat conversation as bubbles, with the current user's messages on the right-hand
 * layout and everyone else's on the left. getItemViewType picks the layout for each message, and
 * getViewTypeCount tells the list there are two, so a recycled view handed to getView matches the
 * row's layout. Consecutive messages from one sender form a group in which only the first shows an
 * avatar. showProfilePicture loads that avatar for whichever of the two participants sent the
 * message and makes it open their profile. Message text is rendered as HTML, with a note appended
 * for meeting requests.
 */
package com.calvadex.scheduit.Objects.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calvadex.scheduit.Activities.MasterActivity;
import com.calvadex.scheduit.Objects.Message;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderMessageChat;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.Utils.ScheduitData;

import java.util.List;

public class AdapterMessageChat extends ArrayAdapter<Message> {
    /**
     * Activity used for the inflater, for ScheduitData and for starting the profile screen.
     */
    Activity act;
    List<Message> messages;
    /**
     * The two conversation participants; a sender id equal to user1's selects user1, and any other
     * id selects user2.
     */
    User user1;
    User user2;

    public AdapterMessageChat(Activity context, int resourceId, List<Message> messages, User primUser, User secUser) {
        super(context, resourceId, messages);
        act = context;
        this.messages = messages;
        this.user1 = primUser;
        this.user2 = secUser;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    /**
     * Type 0 is a message sent by the current user (right layout) and type 1 is anyone else's
     * (left layout); positions past the end fall back to 0.
     */
    @Override
    public int getItemViewType(int position) {
        if(position > messages.size() - 1) {
            return 0;
        } else {
            return (messages.get(position).getSenderId() == ScheduitData.getInstance(act).getCurrentUser().getUserId()) ? 0 : 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, so the list keeps a
        // separate recycle pool for each layout.
        return 2;
    }

    @Override
    public View getView(final  int position, View convertView, ViewGroup parent) {
        ViewHolderMessageChat holder = null;
        LayoutInflater mInflater = (LayoutInflater) act.getSystemService(act.LAYOUT_INFLATER_SERVICE);

        // Past the end of the list a bare right-hand card is returned with nothing bound.
        if(position > messages.size() - 1) {
            convertView = (convertView == null) ? mInflater.inflate(R.layout.layout_message_chat_card_right, null) : convertView;
        } else {
            final Message rowItem = getItem(position);
            int rowType = getItemViewType(position);

            if (convertView == null) {
                holder = new ViewHolderMessageChat();

                // Both layouts expose the same view ids, so the branches differ only in which
                // resource they inflate.
                if (rowType == 0) {
                    convertView = mInflater.inflate(R.layout.layout_message_chat_card_right, null);
                    holder.imgProfilePicture = (RoundedImageView) convertView.findViewById(R.id.imgProfilePicture);
                    holder.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
                    holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);

                } else {
                    convertView = mInflater.inflate(R.layout.layout_message_chat_card_left, null);
                    holder.imgProfilePicture = (RoundedImageView) convertView.findViewById(R.id.imgProfilePicture);
                    holder.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
                    holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderMessageChat) convertView.getTag();
            }

            holder.position = position;
            holder.txtDate.setText(rowItem.getDate());

            /*
            * Check to see if this message is in a group of messages by the same sender or not
            */
            if(position != 0) {
                //Check to see if the previous message is null or not
                if(messages.get(position - 1) != null) {
                    //Check to see if userIds match up
                    if(messages.get(position - 1).getSenderId() == rowItem.getSenderId()) {
                        // For senders A, A, B the avatar shows at positions 0 and 2 and is hidden
                        // at 1, because position 1 repeats the sender before it.
                        holder.imgProfilePicture.setVisibility(View.GONE); //In the same session
                    } else {
                        // Visibility is set on every path because a recycled row may have been
                        // hidden for the message it showed before.
                        holder.imgProfilePicture.setVisibility(View.VISIBLE);
                        showProfilePicture(holder, rowItem);
                    }
                } else {
                    holder.imgProfilePicture.setVisibility(View.VISIBLE);
                    showProfilePicture(holder, rowItem);
                }
            } else {
                holder.imgProfilePicture.setVisibility(View.VISIBLE);
                showProfilePicture(holder, rowItem);
            }

            // The text goes through Html.fromHtml, so any markup in it is interpreted; newlines
            // become <br/> tags because HTML rendering would otherwise fold them into spaces.
            String message = rowItem.getText();
            // Meeting requests get a small italic suffix naming the meeting date.
            if(rowItem.isMeeting()) {
                message += "<small><i> (Meeting requested for announcement on ";
                message += rowItem.getMeetingDate() + ")</i></small>";
            }

            holder.txtMessage.setText(Html.fromHtml(message.replace("\n","<br/>")));
        }

        return convertView;
    }

    /**
     * Loads the sender's avatar and wires up press feedback and the profile click; getView calls
     * it only on rows where the avatar is visible.
     */
    private void showProfilePicture(final ViewHolderMessageChat holder, final Message message) {
        // A sender whose id is not user1's gets user2's avatar.
        String avatarUrl = (message.getSenderId() == user1.getUserId()) ? user1.getAvatar200() : user2.getAvatar200();
        ImageLoader.getInstance().displayImage(avatarUrl, holder.imgProfilePicture, new ImageLoadingListener() {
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

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        /*
        * Set touch listener for profile pic. Show User's profile if this is not current user's
        */
        holder.imgProfilePicture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dims the avatar to 30% opacity while pressed and restores full opacity on
                // release or when the finger moves.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.3f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setAlpha(1.0f);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.setAlpha(1.0f);
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });

        holder.imgProfilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping your own avatar does nothing; for the other participant it opens
                // MasterActivity in "user" mode, passing that user serialised to JSON by Gson as
                // the extra.
                if(message.getSenderId() != ScheduitData.getInstance(act).getCurrentUser().getUserId()) {
                    User user = (message.getSenderId() == user1.getUserId()) ? user1 : user2;

                    Intent i = new Intent(act, MasterActivity.class);
                    i.putExtra("MASTER_CONTROL_TYPE", "user");
                    Gson gson = new Gson();
                    String jsonUser = gson.toJson(user);
                    i.putExtra("MASTER_CONTROL_EXTRA", jsonUser);
                    act.startActivity(i);
                }
            }
        });
    }
}
