/*
 * Shows a list of Friend rows, each a name with a tick that marks whether the friend is selected,
 * and a tap on the row flips that selection. The selection lives on the Friend objects themselves.
 * getView therefore redraws the tick from getSelected on every bind, and a recycled row never
 * carries a stale tick.
 */
package com.calvadex.scheduit.Objects.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvadex.scheduit.Objects.Friend;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderFriend;
import com.calvadex.scheduit.R;

import java.util.List;

public class AdapterFriends extends ArrayAdapter<Friend>{

	Activity act;
	List<Friend> friends;

	public AdapterFriends(Activity act, int resourceId, List<Friend> friends) {
		super(act, resourceId, friends);
		this.act = act;
		this.friends = friends;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderFriend holder;
		LayoutInflater mInflater = (LayoutInflater) act.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// A position past the end of the list returns the row without binding it.
		if (position > friends.size() - 1) {
			convertView = convertView == null ? mInflater.inflate(
					R.layout.layout_friend_card, null) : convertView;
		} else {
			final Friend rowItem = getItem(position);
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.layout_friend_card, null);
				holder = new ViewHolderFriend();
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.imgTick = (ImageView) convertView.findViewById(R.id.imgTick);
				holder.rlFriendHolderView = (RelativeLayout) convertView.findViewById(R.id.rlFriendHolderView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderFriend) convertView.getTag();
			}

			// The listener is set anew on each bind, so it always flips the Friend now shown in
			// this row. It updates the tick at once, without waiting for a redraw.
			final ViewHolderFriend tempHolder = holder;
			holder.position = position;
			holder.txtName.setText(rowItem.getName());
			if(rowItem.getSelected()){
				holder.imgTick.setImageResource(R.drawable.ic_tick);
			} else {
				holder.imgTick.setImageDrawable(null);
			}

			holder.rlFriendHolderView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(rowItem.getSelected()){
						tempHolder.imgTick.setImageDrawable(null);
						rowItem.setSelected(false);
					} else {
						tempHolder.imgTick.setImageResource(R.drawable.ic_tick);
						rowItem.setSelected(true);
					}
				}
			});
		}

		return convertView;
	}
}
