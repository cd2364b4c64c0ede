package com.galterex.byapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Action tab page 0: recommended products, the products the shop pages reported with
 * byapps://setProductItem (pref "lockjson_item", {"items":[{code,title,thum,link}]}). Showing
 * them arms the recommend point; a tap claims it (or asks for a login) and opens the product in
 * the main WebView.
 */
public class RecommendTabFragment extends Fragment {

    private LinearLayout itemLayout;
    private TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        itemLayout = (LinearLayout) view.findViewById(R.id.tab_items);
        emptyText = (TextView) view.findViewById(R.id.tab_empty);
        emptyText.setText(R.string.screen_recom_empty);
        showItems();
        return view;
    }

    public void reload() {
        showItems();
    }

    private void showItems() {
        // Before the page has its view, the items are shown when the view is made.
        if (itemLayout == null) {
            return;
        }
        itemLayout.removeAllViews();
        JSONArray items = FavoriteTabFragment.readItems(itemLayout.getContext(), "lockjson_item");
        emptyText.setVisibility(items.length() == 0 ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(itemLayout.getContext());
        // Newest first.
        for (int i = items.length() - 1; i >= 0; i--) {
            final JSONObject item = items.optJSONObject(i);
            View itemView = FavoriteTabFragment.makeItemView(inflater, itemLayout, item);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity main = (MainActivity) MainActivity.appContext;
                    main.ensureByappsId();
                    main.handleSchemeUrl(item.optString("link"));
                }
            });
            itemLayout.addView(itemView);
        }
        if (items.length() > 0) {
            ((MainActivity) MainActivity.appContext).setRecomPoint(true);
        }
    }
}
