/*
 * Builds each settings row from its map in getView and wires the push and lock switches. A switch
 * tap runs setPush or setLock. Each stores the new state, starts or stops the related work, and
 * writes "on" back into the same row map before notifyDataSetChanged redraws. When a step is
 * refused, the map keeps its old "on", so the redraw puts the switch back where it was. selected
 * and accentColor only decide which one row gets a tinted background.
 */
package com.galterex.byapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

/**
 * Rows of SettingsActivity. Each row is a map with "type" and "list" (the label, may hold HTML),
 * plus "new" (NEW badge), "subtxt" (text on the right), "icon" (link rows) and "on" (the push and
 * lock switches). The switches act here, as the push-agree dialog and byapps://lockAgree do; the
 * push row's detail button opens the push settings.
 */
public class MenuAdapter extends SectionListAdapter {
    /**
     * Parsed with Color.parseColor each time the selected row is drawn, so it must be a colour
     * string that method accepts, such as #AARRGGBB.
     */
    private String accentColor = "#1Affffff";
    /**
     * Index of the highlighted row; -1 matches no row.
     */
    private int selected = -1;

    public MenuAdapter(Context context) {
        super(context);
    }

    public void setAccentColor(String argb) {
        accentColor = argb;
    }

    /**
     * Replaces the map at an index that must already exist in items, since List.set does not add
     * rows.
     */
    public void updateItem(HashMap<String, String> item, int position) {
        items.set(position, item);
        notifyDataSetChanged();
    }

    // -1 clears the highlight.
    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    // Sections are gaps; the push and lock rows act through their switch only.
    @Override
    public boolean isEnabled(int position) {
        // Every row map, sections included, must carry "type", because it is compared here without
        // a null check.
        String type = items.get(position).get("type");
        return !type.equals("section") && !type.equals("push") && !type.equals("lock");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            return convertView != null ? convertView : inflater.inflate(R.layout.settings_section, parent, false);
        }
        // Views are reused across row types, so every part below is set or hidden on each call,
        // not only when it is shown.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.settings_row, parent, false);
        final HashMap<String, String> item = items.get(position);
        String type = item.get("type");

        // Example: with selected at 2, only row 2 gets accentColor; every other row is reset to
        // the plain row colour, even a reused view that was tinted before.
        view.setBackgroundColor(position == selected ? Color.parseColor(accentColor) : PushUtil.getColorCompat(context, R.color.screen_row_bg));

        String label = item.get("list");
        ((TextView) view.findViewById(R.id.row_title)).setText(PushUtil.fromHtmlCompat(label == null ? "" : label));

        view.findViewById(R.id.row_new).setVisibility("1".equals(item.get("new")) ? View.VISIBLE : View.GONE);

        TextView subtxt = (TextView) view.findViewById(R.id.row_subtxt);
        String sub = item.get("subtxt");
        subtxt.setText(sub == null ? "" : sub);
        subtxt.setVisibility(sub == null ? View.GONE : View.VISIBLE);

        TextView icon = (TextView) view.findViewById(R.id.row_icon);
        String iconName = item.get("icon");
        // Example: icon "link3" shows "3", and "blog" shows "B".
        if (type.equals("link") && iconName != null && !iconName.equals("")) {
            // link1..link4 show their number, the named sites their first letter.
            icon.setText(iconName.startsWith("link") ? iconName.substring(4) : iconName.substring(0, 1).toUpperCase());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }

        View detail = view.findViewById(R.id.row_detail);
        detail.setVisibility(type.equals("push") ? View.VISIBLE : View.GONE);
        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) context).openNotiSettings();
            }
        });

        Switch onSwitch = (Switch) view.findViewById(R.id.row_switch);
        if (type.equals("push") || type.equals("lock")) {
            onSwitch.setVisibility(View.VISIBLE);
            onSwitch.setChecked("1".equals(item.get("on")));
            onSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked already gives the new state, since the Switch toggles before its
                    // click listener runs.
                    boolean on = ((Switch) v).isChecked();
                    if (item.get("type").equals("push")) {
                        setPush(item, on);
                    } else {
                        setLock(item, on);
                    }
                }
            });
        } else {
            onSwitch.setVisibility(View.GONE);
            // Removed so a reused view cannot act on an earlier row's switch.
            onSwitch.setOnClickListener(null);
        }
        return view;
    }

    private void setPush(HashMap<String, String> item, boolean on) {
        // Only turning on is checked; turning off always goes through.
        if (on && !PushUtil.canNotify(context, "message")) {
            // Notifications are blocked for the app: the switch stays off and the system
            // settings open.
            openNotificationSettings(context);
            // item still holds the old "on", so this redraw sets the switch back to off.
            notifyDataSetChanged();
            return;
        }
        // sendPushState reads pushEnable, so it is stored first.
        PreferenceStore.putBoolean(context, "pushEnable", on);
        // When ps1 or ps2 has never been stored, ps1, ps2 and ps4 are all set to true; once both
        // keys exist, they are left as they are.
        if (on && (!PreferenceStore.contains(context, "ps1") || !PreferenceStore.contains(context, "ps2"))) {
            PreferenceStore.putBoolean(context, "ps1", true);
            PreferenceStore.putBoolean(context, "ps2", true);
            PreferenceStore.putBoolean(context, "ps4", true);
        }
        ((MainActivity) MainActivity.appContext).sendPushState("", on ? "1" : "0");
        // Written only after the state is stored and sent, so the row shows what was saved.
        item.put("on", on ? "1" : "0");
        notifyDataSetChanged();
    }

    private void setLock(HashMap<String, String> item, boolean on) {
        if (!on) {
            PreferenceStore.putBoolean(context, "lockEnable", false);
            try {
                // Stopping is tried even when the service is not running, and any exception is
                // swallowed so the switch still turns off.
                context.stopService(new Intent(context, LockScreenService.class));
            } catch (Exception ignore) { }
            Toast.makeText(context, context.getString(R.string.toast_msg_lock_disable), Toast.LENGTH_SHORT).show();
        } else {
            // The lock screen needs a member login first.
            if (PreferenceStore.getString(context, "byappsID", "").equals("")) {
                // No member id: the row is redrawn from its unchanged map, which puts the switch
                // back off before the login screen opens.
                notifyDataSetChanged();
                ((SettingsActivity) context).openLogin();
                return;
            }
            PreferenceStore.putBoolean(context, "lockEnable", true);
            Intent intent = new Intent(context, LockScreenService.class);
            // From Android O, a service started this way must be started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // Casts context to Activity, so the adapter must be built with an Activity context, as
            // the SettingsActivity casts also require.
            LockScreenHelper.register((Activity) context);
            Toast.makeText(context, context.getString(R.string.toast_msg_lock_enable), Toast.LENGTH_SHORT).show();
        }
        item.put("on", on ? "1" : "0");
        notifyDataSetChanged();
    }

    /**
     * The system's notification settings of this app; before Android O its app details screen.
     */
    static void openNotificationSettings(Context context) {
        Intent intent;
        // Example: on Android 7.x the app details page opens from a package: URI; on 8.0 or later
        // the notification page opens with the package name as EXTRA_APP_PACKAGE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        } else {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        context.startActivity(intent);
    }
}
