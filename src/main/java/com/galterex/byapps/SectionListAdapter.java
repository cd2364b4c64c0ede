package com.galterex.byapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the settings lists (MenuAdapter, LangSettingsListAdapter, NotiSettingsListAdapter):
 * maps with a "type", where "section" rows are gaps that can't be tapped.
 */
public abstract class SectionListAdapter extends BaseAdapter {
    protected Context context;
    protected ArrayList<HashMap<String, String>> items = new ArrayList<>();
    protected LayoutInflater inflater;

    public SectionListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    // Rows can arrive after the list is shown (from a server answer), so the list is told.
    public void addItem(HashMap<String, String> item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    protected boolean isSection(int position) {
        return items.get(position).get("type").equals("section");
    }
}
