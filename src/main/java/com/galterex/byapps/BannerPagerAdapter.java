/*
 * Feeds a swipeable banner strip from a list of string maps, each map describing one page as
 * either a network image or HTML text. Callers append pages with addItem, which triggers a
 * refresh. For each position, instantiateItem inflates one view and shows one of its two widgets
 * according to the map's "type" entry.
 */
package com.galterex.byapps;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class BannerPagerAdapter extends PagerAdapter {
    private Context context = null;
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    private LayoutInflater inflater;

    public BannerPagerAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and rebuild every page on notifyDataSetChanged, so
        // pages already built are redrawn from the current list.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;

        if (this.context != null) {
            view = inflater.inflate(R.layout.pager_action, container, false);
            TextView textView = (TextView) view.findViewById(R.id.banner_text);
            NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.banner_img);
            // Each map needs "type" and "content": for "image" the content is an image URL loaded
            // through the shared Volley image loader, and for "text" it is HTML.
            String type = items.get(position).get("type");
            String content = items.get(position).get("content");
            if (type.equals("image")) {
                textView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageUrl(content, VolleyQueue.getInstance(context).getImageLoader());
            } else if (type.equals("text")) {
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                String tc = items.get(position).get("tc");
                String bc = items.get(position).get("bc");
                // An empty "tc" or "bc" keeps the layout's colour; otherwise the value must be one
                // Color.parseColor accepts, such as "#ff0000".
                if (!tc.equals("")) {
                    textView.setTextColor(Color.parseColor(tc));
                }
                if (!bc.equals("")) {
                    textView.setBackgroundColor(Color.parseColor(bc));
                }
                textView.setText(Html.fromHtml(content));
            }
        }
        // The inflated view is itself the page key, which is why isViewFromObject compares by
        // equality and destroyItem casts the key back to a View.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void addItem(HashMap<String, String> item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        return v.equals(obj);
    }

    public HashMap<String, String> getItem(int position) {
        return items.get(position);
    }

}
