package com.galterex.byapps;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of LangSettingsActivity: "section" gaps and "list" rows with the language name ("list",
 * may be null), its "code" and "on" ("1" for the language in use, shown with a check mark).
 */
public class SettingsListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    private LayoutInflater inflater;
    private String highlightColor = "#1Affffff";
    private int selected = -1;

    public SettingsListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setHighlightColor(String argb) {
        highlightColor = argb;
    }

    public void addItem(HashMap<String, String> item) {
        items.add(item);
        notifyDataSetChanged();
    }

    // -1 clears the highlight.
    public void markSelected(int position) {
        selected = position;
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

    @Override
    public boolean isEnabled(int position) {
        return !isSection(position);
    }

    private boolean isSection(int position) {
        return items.get(position).get("type").equals("section");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            return convertView != null ? convertView : inflater.inflate(R.layout.settings_section, parent, false);
        }
        View view = convertView != null ? convertView : inflater.inflate(R.layout.settings_row, parent, false);
        HashMap<String, String> item = items.get(position);

        view.setBackgroundColor(position == selected ? Color.parseColor(highlightColor) : PushUtil.getColorCompat(context, R.color.screen_row_bg));
        String name = item.get("list");
        ((TextView) view.findViewById(R.id.row_title)).setText(name == null ? "" : name);
        view.findViewById(R.id.row_check).setVisibility("1".equals(item.get("on")) ? View.VISIBLE : View.GONE);
        return view;
    }
}
