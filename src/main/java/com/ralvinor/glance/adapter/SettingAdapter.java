/*
 * Builds rows for a settings ListView from Setting entries. Each entry's type picks which children
 * of the shared item_setting layout are shown: TITLE, LINE, CONTENT, CONTENT_SUBCONTENT or SWITCH.
 * getView reuses recycled views through a ViewHolder kept in the view tag, hides every child, then
 * shows and fills only the ones the type needs. Colour and clickability follow
 * BleManager.getConnected(): a connected row gets theme-green text and is left unclickable, while
 * a disconnected row gets gray text and is made clickable. A few rows, picked by comparing their
 * text with string resources, override that rule.
 */
package com.ralvinor.glance.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.model.Setting;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {
    /**
     * The list is static, so the last adapter built sets the list that every instance reads.
     */
    private Activity mActivity;
    private static ArrayList<Setting> settings = new ArrayList<Setting>();
    private LayoutInflater mInflater;

    public SettingAdapter(Activity pActivity, ArrayList<Setting> pSettings){
        mActivity = pActivity;
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        if(pSettings == null){
            settings = new ArrayList<Setting>();
        }else{

            settings = pSettings;
        }
    }

    /**
     * A new empty list replaces the reference, and the list the caller passed in is left as it
     * was.
     */
    public void clearList(){
        settings = new ArrayList<Setting>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return settings.size();
    }

    @Override
    public Object getItem(int i) {
        return settings.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Caches the row's child views so that a recycled row skips the findViewById calls.
     */
    private class ViewHolder{
        TextView title;
        TextView content;
        TextView subContent;
        View btmLine;
        Switch switch_;

        LinearLayout contentFrame;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        Setting setting = settings.get(position);
        int themeGreen = mActivity.getResources().getColor(R.color.theme_green);

        if(view == null){
            view = mInflater.inflate(R.layout.item_setting,null);
            holder = new ViewHolder();

            holder.title = (TextView)view.findViewById(R.id.title);
            holder.content = (TextView)view.findViewById(R.id.content);
            holder.subContent = (TextView)view.findViewById(R.id.sub_content);
            holder.btmLine = view.findViewById(R.id.btm_line);
            holder.contentFrame = (LinearLayout)view.findViewById(R.id.content_frame);
            holder.switch_ = (Switch)view.findViewById(R.id.switch_);

            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }

        // A recycled view may still show children from a row of another type, for example a TITLE
        // view reused for a LINE row. Hiding everything first stops that leftover text from
        // showing.
        holder.contentFrame.setVisibility(View.GONE);
        holder.title.setVisibility(View.GONE);
        holder.btmLine.setVisibility(View.GONE);
        holder.content.setVisibility(View.GONE);
        holder.subContent.setVisibility(View.GONE);
        holder.switch_.setVisibility(View.GONE);

        // A type with no case here leaves the row with every child hidden.
        switch(setting.type){
            case TITLE:
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(setting.content);

                // A row set clickable handles its own touches, so the ListView item click listener
                // does not get them. Rows set clickable here therefore act as inactive in the
                // list.
                view.setClickable(true);

                break;

            case LINE:
                holder.btmLine.setVisibility(View.VISIBLE);
                view.setClickable(true);

                break;

            case CONTENT:

                holder.contentFrame.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.VISIBLE);
                holder.content.setText(setting.content);
                holder.content.setTextColor(themeGreen);

                // Connected rows are green and pass taps to the list, while disconnected rows are
                // gray and keep their taps.
                if(BleManager.getConnected()){
                    holder.content.setTextColor(themeGreen);
                    view.setClickable(false);
                }else{
                    holder.content.setTextColor(Color.GRAY);
                    view.setClickable(true);
                }

                // The about-us and developer rows are matched without regard to case. They stay
                // green and pass taps to the list whatever the connection state.
                if(setting.content.equalsIgnoreCase(mActivity.getString(R.string.setting_title_aboutus))
                        || setting.content.equalsIgnoreCase(mActivity.getString(R.string.setting_title_dev))){
                    view.setClickable(false);

                    holder.content.setTextColor(themeGreen);

                }

                break;

            case CONTENT_SUBCONTENT:

                holder.contentFrame.setVisibility(View.VISIBLE);
                holder.subContent.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.VISIBLE);
                holder.content.setText(setting.content);
                holder.subContent.setText(setting.subContent);
                holder.content.setTextColor(themeGreen);

                if(BleManager.getConnected()){
                    holder.content.setTextColor(themeGreen);
                    holder.subContent.setTextColor(themeGreen);
                    view.setClickable(false);
                }else{
                    holder.content.setTextColor(Color.GRAY);
                    holder.subContent.setTextColor(Color.GRAY);
                    view.setClickable(true);
                }

                // When any firmware field is still unset (build number 0, minor version 0 or an
                // empty ID), the update row is grayed and its taps are kept even while connected.
                if(GlanceApp.deviceFWBuildNumber == 0 || GlanceApp.deviceFWMinorVer == 0
                        || GlanceApp.deviceFirmwareID.length() == 0){
                    if(setting.content.equalsIgnoreCase(mActivity.getString(R.string.setting_title_update_glance))){
                        holder.content.setTextColor(Color.GRAY);
                        holder.subContent.setTextColor(Color.GRAY);
                        view.setClickable(true);
                    }
                }

                // Matched by prefix, so text that follows the label still matches. This check runs
                // last, so it overrides the colours and clickability set above.
                if(setting.content.startsWith(mActivity.getString(R.string.setting_title_last_sync))){
                    holder.content.setTextColor(themeGreen);
                    holder.subContent.setTextColor(themeGreen);
                    view.setClickable(false);
                }

                break;

            // The switch is never clickable, so a tap does not toggle it and its checked state
            // comes only from setting.isChecked. It is enabled only while connected.
            case SWITCH:

                holder.contentFrame.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.VISIBLE);
                holder.switch_.setVisibility(View.VISIBLE);

                holder.content.setText(setting.content);

                holder.switch_.setTextOn(setting.textOn);
                holder.switch_.setTextOff(setting.textOff);
                holder.switch_.setChecked(setting.isChecked);

                if(BleManager.getConnected()){

                    holder.content.setTextColor(themeGreen);
                    view.setClickable(false);
                    holder.switch_.setClickable(false);
                    holder.switch_.setEnabled(true);
                }else{
                    holder.content.setTextColor(Color.GRAY);
                    view.setClickable(true);
                    holder.switch_.setClickable(false);
                    holder.switch_.setEnabled(false);
                }

                break;
        }
        return view;
    }
}
