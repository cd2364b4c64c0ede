package com.galterex.byapps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Rows of LangSettingsActivity: "section" gaps and "list" rows with the language name ("list",
 * may be null), its "code" and "on" ("1" for the language in use, shown with a check mark).
 */
public class LangSettingsListAdapter extends SectionListAdapter {
    private String highlightColor = "#1Affffff";
    private int selected = -1;

    public LangSettingsListAdapter(Context context) {
        super(context);
    }

    public void setHighlightColor(String argb) {
        highlightColor = argb;
    }

    // -1 clears the highlight.
    public void markSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSection(position);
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
