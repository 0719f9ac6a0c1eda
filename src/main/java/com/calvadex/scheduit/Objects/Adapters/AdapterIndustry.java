/*
 * Shows industries two per row from IndustryCouple items and records the user's choice in one of
 * two modes set by numberOfIndustries. With 1, it is a single choice held in selectedIndustry:
 * highlighted cells are tracked so the old highlight can be cleared, and prgFirstProgress is set
 * to full. With any other value, up to three choices are held in selectedIndustries, and
 * prgSecondProgress shows 33 per choice. getView rebuilds each cell's highlight from that state on
 * every bind, while the click handlers change the state and repaint the tapped cell directly.
 */
package com.calvadex.scheduit.Objects.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calvadex.scheduit.Objects.Industry;
import com.calvadex.scheduit.Objects.IndustryCouple;
import com.calvadex.scheduit.Objects.ViewHolders.ViewHolderIndustry;
import com.calvadex.scheduit.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterIndustry extends ArrayAdapter<IndustryCouple> {

    Activity act;
    List<IndustryCouple> industries;
    /**
     * A value of 1 selects single-choice mode; any other value selects the three-choice mode.
     */
    private int numberOfIndustries;
    /**
     * Either progress bar may be null. Each is touched only in its own mode, and only after a null
     * check.
     */
    private ProgressBar prgFirstProgress;
    private ProgressBar prgSecondProgress;
    /**
     * In single mode this is the one picked industry. In multi mode it is the industry last
     * tapped, whether that tap added it or removed it.
     */
    public Industry selectedIndustry;
    /**
     * Holds at most three picks in tap order; a fourth pick overwrites index 2.
     */
    public List<Industry> selectedIndustries = new ArrayList<>();
    /**
     * These are the cells painted as the single choice, and they are cleared when another cell is
     * picked. They are views, so after recycling they can sit in a different row.
     */
    LinearLayout lastSelectedllIndustry1Holder;
    LinearLayout lastSelectedllIndustry2Holder;
    /**
     * This is the cell highlighted by the latest multi-mode pick, and it is turned white when a
     * fourth pick replaces index 2.
     */
    LinearLayout lastSelectedMultipleIndustriesHolder;

    public AdapterIndustry(Activity act, int resourceId, List<IndustryCouple> industries, int numberOfIndustries,
                           ProgressBar prgFirstProgress, ProgressBar prgSecondProgress,
                           Industry preSelectedIndustry, List<Industry> preSelectedIndustries) {
        super(act, resourceId, industries);
        this.act = act;
        this.industries = industries;
        this.numberOfIndustries = numberOfIndustries;
        this.prgFirstProgress = prgFirstProgress;
        this.prgSecondProgress = prgSecondProgress;
        this.selectedIndustry = preSelectedIndustry;
        // The preselected items are copied into this adapter's own list, so adds and removals here
        // leave the caller's list unchanged; a null argument leaves the list empty.
        if (preSelectedIndustries != null) this.selectedIndustries.addAll(preSelectedIndustries);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolderIndustry holder;
        LayoutInflater mInflater = (LayoutInflater) act.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // A position past the end of the list returns the row without binding it.
        if (position > industries.size() - 1) {
            convertView = convertView == null ? mInflater.inflate(
                    R.layout.layout_industry_card, null) : convertView;
        }else {
            final IndustryCouple rowItem = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.layout_industry_card, null);
                holder = new ViewHolderIndustry();
                holder.llIndustry1Holder = (LinearLayout) convertView.findViewById(R.id.llIndustry1Holder);
                holder.llIndustry2Holder = (LinearLayout) convertView.findViewById(R.id.llIndustry2Holder);
                holder.imgIndustry1 = (ImageView) convertView.findViewById(R.id.imgIndustry1);
                holder.txtIndustry1 = (TextView) convertView.findViewById(R.id.txtIndustry1);
                holder.imgIndustry2 = (ImageView) convertView.findViewById(R.id.imgIndustry2);
                holder.txtIndustry2 = (TextView) convertView.findViewById(R.id.txtIndustry2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderIndustry) convertView.getTag();
            }

            // Recycled cells keep the previous row's pictures and highlight. Both are cleared to
            // blank and white here, before the selection state below decides what to paint.
            holder.imgIndustry1.setImageDrawable(null);
            holder.imgIndustry2.setImageDrawable(null);
            holder.llIndustry1Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.white));
            holder.llIndustry2Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.white));

            if(numberOfIndustries == 1){
                if(selectedIndustry != null) {
                    // getIndustry1() is assumed non-null; only the second industry is
                    // null-checked.
                    // The highlighted cell is remembered, so that a tap elsewhere clears it.
                    if (selectedIndustry.getId().equals(rowItem.getIndustry1().getId())) {
                        holder.llIndustry1Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.holo_blue_light));
                        lastSelectedllIndustry1Holder = holder.llIndustry1Holder;
                    }

                    if (rowItem.getIndustry2() != null && selectedIndustry.getId().equals(rowItem.getIndustry2().getId())) {
                        holder.llIndustry2Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.holo_blue_light));
                        lastSelectedllIndustry2Holder = holder.llIndustry2Holder;
                    }
                }
            } else {
                // Multi mode highlights by list membership through contains, while single mode
                // compares ids.
                if(selectedIndustries.contains(rowItem.getIndustry1())){
                    holder.llIndustry1Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.holo_blue_light));
                }
                if(rowItem.getIndustry2() != null && selectedIndustries.contains(rowItem.getIndustry2())){
                    holder.llIndustry2Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.holo_blue_light));
                }
            }

            holder.position = position;
            // The listener methods are all empty, so the ImageLoader's own handling is all that
            // applies.
            ImageLoader.getInstance().displayImage(rowItem.getIndustry1().getPictureUrl(), holder.imgIndustry1,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    }
            );

            holder.txtIndustry1.setText(rowItem.getIndustry1().getName());
            // A row with no second industry hides the right-hand picture and name. Its holder
            // stays in place, and its click handler returns early.
            if (rowItem.getIndustry2() != null) {
                ImageLoader.getInstance().displayImage(rowItem.getIndustry2().getPictureUrl(), holder.imgIndustry2,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                            }
                        }
                );
                holder.txtIndustry2.setText(rowItem.getIndustry2().getName());
                holder.imgIndustry2.setVisibility(View.VISIBLE);
                holder.txtIndustry2.setVisibility(View.VISIBLE);
            } else {
                holder.imgIndustry2.setVisibility(View.GONE);
                holder.txtIndustry2.setVisibility(View.GONE);
            }

            // Both handlers capture this row's item and holder, and they are replaced on each
            // bind.
            final ViewHolderIndustry tempHolder = holder;
            holder.llIndustry1Holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In single mode, this cell is painted, then any other remembered cell in
                    // either column is cleared, so only one cell stays blue; picking a left cell
                    // after a right one clears the right one.
                    if(numberOfIndustries == 1) {
                        if (prgFirstProgress != null) {
                            prgFirstProgress.setProgress(100);
                        }
                        selectedIndustry = rowItem.getIndustry1();

                        tempHolder.llIndustry1Holder.setBackgroundColor(ContextCompat.getColor
                                (act, android.R.color.holo_blue_light));
                        if(lastSelectedllIndustry1Holder != null && lastSelectedllIndustry1Holder != tempHolder.llIndustry1Holder){
                            lastSelectedllIndustry1Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.white));
                        }
                        if(lastSelectedllIndustry2Holder != null && lastSelectedllIndustry2Holder != tempHolder.llIndustry1Holder){
                            lastSelectedllIndustry2Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.white));
                        }
                        lastSelectedllIndustry1Holder = tempHolder.llIndustry1Holder;
                    } else {
                        // In multi mode, a tap toggles the industry in selectedIndustries and
                        // repaints only this cell.
                        selectedIndustry = rowItem.getIndustry1();
                        if(!selectedIndustries.contains(selectedIndustry)){
                            // At three picks, the newest pick replaces the third: with A, B and C
                            // chosen, tapping D turns C's cell white and the list becomes A, B, D.
                            if(selectedIndustries.size() == 3){
                                if(lastSelectedMultipleIndustriesHolder != null){
                                    lastSelectedMultipleIndustriesHolder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.white));
                                }
                                selectedIndustries.set(2, selectedIndustry);
                                tempHolder.llIndustry1Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.holo_blue_light));
                            } else {
                                selectedIndustries.add(selectedIndustry);
                                tempHolder.llIndustry1Holder.setBackgroundColor(ContextCompat.getColor(act,
                                        android.R.color.holo_blue_light));
                            }
                            lastSelectedMultipleIndustriesHolder = tempHolder.llIndustry1Holder;
                        } else {
                            // Tapping an industry that is already chosen removes it and turns its
                            // cell white; the remaining picks keep their order.
                            selectedIndustries.remove(selectedIndustry);
                            tempHolder.llIndustry1Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.white));
                        }
                        if(prgSecondProgress != null){
                            // At 33 per pick, zero to three picks give 0, 33, 66 and 99.
                            prgSecondProgress.setProgress(selectedIndustries.size()*33);
                        }
                    }
                }
            });

            holder.llIndustry2Holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The last row of an odd count has an empty right-hand cell.
                    if (rowItem.getIndustry2() == null) return;
                    // This mirrors the left-cell handler for the second industry, with the same
                    // mode split, highlight clearing and three-pick limit.
                    if(numberOfIndustries == 1) {
                        if (prgFirstProgress != null) {
                            prgFirstProgress.setProgress(100);
                        }
                        selectedIndustry = rowItem.getIndustry2();

                        tempHolder.llIndustry2Holder.setBackgroundColor(ContextCompat.getColor
                                (act, android.R.color.holo_blue_light));
                        if(lastSelectedllIndustry1Holder != null && lastSelectedllIndustry1Holder != tempHolder.llIndustry2Holder){
                            lastSelectedllIndustry1Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.white));
                        }
                        if(lastSelectedllIndustry2Holder != null && lastSelectedllIndustry2Holder != tempHolder.llIndustry2Holder){
                            lastSelectedllIndustry2Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.white));
                        }
                        lastSelectedllIndustry2Holder = tempHolder.llIndustry2Holder;
                    } else {
                        selectedIndustry = rowItem.getIndustry2();
                        if(!selectedIndustries.contains(selectedIndustry)){
                            if(selectedIndustries.size() == 3){
                                if(lastSelectedMultipleIndustriesHolder != null){
                                    lastSelectedMultipleIndustriesHolder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.white));
                                }
                                selectedIndustries.set(2, selectedIndustry);
                                tempHolder.llIndustry2Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.holo_blue_light));
                            } else {
                                selectedIndustries.add(selectedIndustry);
                                tempHolder.llIndustry2Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.holo_blue_light));
                            }
                            lastSelectedMultipleIndustriesHolder = tempHolder.llIndustry2Holder;
                        } else {
                            selectedIndustries.remove(selectedIndustry);
                            tempHolder.llIndustry2Holder.setBackgroundColor(ContextCompat.getColor(act, android.R.color.white));
                        }
                        if(prgSecondProgress != null){
                            prgSecondProgress.setProgress(selectedIndustries.size()*33);
                        }
                    }
                }
            });
        }
        return convertView;
    }
}
