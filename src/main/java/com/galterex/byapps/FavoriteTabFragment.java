package com.galterex.byapps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action tab page 1: the favorite products saved in pref "favor_items"
 * ({"items":[{code,title,thum,link}]}). A tap opens the product in the main WebView; in the
 * "remove" edit mode a tap removes it from the favorites instead.
 */
public class FavoriteTabFragment extends Fragment {

    private LinearLayout itemLayout;
    private TextView emptyText;
    private String editMode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        itemLayout = (LinearLayout) view.findViewById(R.id.tab_items);
        emptyText = (TextView) view.findViewById(R.id.tab_empty);
        emptyText.setText(R.string.screen_favor_empty);
        showItems();
        return view;
    }

    /**
     * "remove" marks every item for removal; "" and "removecancel" end that mode.
     */
    public void setEditMode(String mode) {
        editMode = mode.equals("remove") ? "remove" : "";
        showItems();
    }

    /**
     * Reads the favorites again, in the given edit mode.
     */
    public void reload(String mode) {
        setEditMode(mode);
    }

    private void showItems() {
        // Before the page has its view, the items are shown when the view is made.
        if (itemLayout == null) {
            return;
        }
        itemLayout.removeAllViews();
        JSONArray items = readItems(itemLayout.getContext(), "favor_items");
        emptyText.setVisibility(items.length() == 0 ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(itemLayout.getContext());
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.optJSONObject(i);
            View itemView = makeItemView(inflater, itemLayout, item);
            itemView.findViewById(R.id.tab_item_remove).setVisibility(editMode.equals("remove") ? View.VISIBLE : View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editMode.equals("remove")) {
                        removeItem(item.optString("code"));
                    } else {
                        ((MainActivity) MainActivity.appContext).handleSchemeUrl(item.optString("link"));
                    }
                }
            });
            itemLayout.addView(itemView);
        }
    }

    private void removeItem(String code) {
        Context context = itemLayout.getContext();
        JSONArray items = readItems(context, "favor_items");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (!item.optString("code").equals(code)) {
                kept.put(item);
            }
        }
        // Stored the way the favorite button stores it: an empty list is "".
        String saved = "";
        if (kept.length() > 0) {
            try {
                saved = new JSONObject().put("items", kept).toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
        PreferenceStore.putString(context, "favor_items", saved);
        showItems();
    }

    /**
     * The "items" array stored under key, empty when nothing or no valid JSON is stored.
     */
    static JSONArray readItems(Context context, String key) {
        String saved = PreferenceStore.getString(context, key, "");
        try {
            return new JSONObject(saved).getJSONArray("items");
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * One product (code, title, thum, link) as a thumbnail with its title.
     */
    static View makeItemView(LayoutInflater inflater, ViewGroup parent, JSONObject item) {
        View itemView = inflater.inflate(R.layout.tab_item, parent, false);
        NetworkImageView thumb = (NetworkImageView) itemView.findViewById(R.id.tab_item_img);
        thumb.setDefaultImageResId(R.drawable.screen_image_placeholder);
        thumb.setImageUrl(item.optString("thum"), VolleyQueue.getInstance(inflater.getContext()).getImageLoader());
        ((TextView) itemView.findViewById(R.id.tab_item_title)).setText(item.optString("title"));
        return itemView;
    }
}
