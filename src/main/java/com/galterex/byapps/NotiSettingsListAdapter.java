package com.galterex.byapps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Rows of NotiSettingsActivity: "section" gaps and switch rows with "list" (title), "desc" and
 * "on". The "push" row and the server's rows (retarget, reminder, ...) are reported through
 * NotiSettingsActivity.updateSetting; ps1..ps4 (vibrate, sound, light, screen-off popup) are
 * kept on the device only.
 */
public class NotiSettingsListAdapter extends SectionListAdapter {

    public NotiSettingsListAdapter(Context context) {
        super(context);
    }

    // Rows act through their switch only.
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            return convertView != null ? convertView : inflater.inflate(R.layout.settings_section, parent, false);
        }
        View view = convertView != null ? convertView : inflater.inflate(R.layout.settings_row, parent, false);
        final HashMap<String, String> item = items.get(position);

        ((TextView) view.findViewById(R.id.row_title)).setText(item.get("list"));
        TextView desc = (TextView) view.findViewById(R.id.row_desc);
        String descText = item.get("desc");
        desc.setText(descText == null ? "" : descText);
        desc.setVisibility(descText == null || descText.equals("") ? View.GONE : View.VISIBLE);

        Switch onSwitch = (Switch) view.findViewById(R.id.row_switch);
        onSwitch.setVisibility(View.VISIBLE);
        onSwitch.setChecked("1".equals(item.get("on")));
        onSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSwitch(item, ((Switch) v).isChecked());
            }
        });
        return view;
    }

    private void setSwitch(HashMap<String, String> item, boolean on) {
        String type = item.get("type");
        String onoff = on ? "1" : "0";
        if (type.matches("ps[1-4]")) {
            PreferenceStore.putBoolean(context, type, on);
        } else {
            // A channel the system blocks cannot be switched on here: its settings open instead.
            String channel = type.equals("push") ? "message" : type;
            boolean ownChannel = type.equals("push") || type.equals("retarget") || type.equals("reminder");
            if (on && ownChannel && !PushUtil.canNotify(context, channel)) {
                MenuAdapter.openNotificationSettings(context);
                notifyDataSetChanged();
                return;
            }
            // sendPushState reads pushEnable, so it is stored first.
            if (type.equals("push")) {
                PreferenceStore.putBoolean(context, "pushEnable", on);
            }
            ((NotiSettingsActivity) context).updateSetting(type, onoff);
        }
        item.put("on", onoff);
        notifyDataSetChanged();
    }
}
