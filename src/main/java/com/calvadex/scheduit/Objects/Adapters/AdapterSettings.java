/*
 * Binds Setting items to list rows. Each row is inflated from the settings row layout. Its icon
 * and name views are found once and kept in a ViewHolderSetting stored as the row's tag, so a
 * recycled row skips the lookups.
 */
package com.calvadex.scheduit.Objects.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvadex.scheduit.Objects.Setting;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderSetting;
import com.calvadex.scheduit.R;

import java.util.List;

public class AdapterSettings extends ArrayAdapter<Setting> {
    Activity act;
    List<Setting> settings;

    public AdapterSettings(Activity context, int resourceId, List<Setting> settings) {
        super(context, resourceId, settings);
        act = context;
        this.settings = settings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        LayoutInflater mInflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Positions past the end of the list get an unfilled row, or the recycled row as it was,
        // with no item lookup. With an empty list, size() - 1 is -1, so every position takes this
        // branch.
        if (position > settings.size() - 1) {
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.layout_settings_row, null);
            }
        } else {
            Setting rowItem = getItem(position);
            ViewHolderSetting holder;
            // Only a newly inflated row needs findViewById.
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.layout_settings_row, null);
                holder = new ViewHolderSetting();
                holder.imgIcon = (ImageView) rowView.findViewById(R.id.imgIcon);
                holder.txtSettingName = (TextView) rowView.findViewById(R.id.txtSettingName);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolderSetting) rowView.getTag();
            }
            // Rewritten on every bind, so a recycled holder records its current row.
            holder.position = position;
            holder.imgIcon.setImageResource(rowItem.getResourceId());
            holder.txtSettingName.setText(rowItem.getName());
        }
        return rowView;
    }
}
