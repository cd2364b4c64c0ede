package com.galterex.byapps;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lock-screen pages. Each item is a map with "banner" (image URL), "content" (product title, ""
 * for banners), "idx", "pt" and "link"; a page shows the image and the title when there is one.
 */
public class BannerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    private LayoutInflater inflater;

    public BannerAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.pager_lockbanner, container, false);
        NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.lock_banner_img);
        TextView titleView = (TextView) view.findViewById(R.id.lock_banner_title);
        HashMap<String, String> item = items.get(position);

        imageView.setDefaultImageResId(R.drawable.screen_image_placeholder);
        imageView.setImageUrl(item.get("banner"), VolleyQueue.getInstance(context).getImageLoader());
        String content = item.get("content");
        if (content != null && !content.equals("")) {
            titleView.setText(content);
            titleView.setVisibility(View.VISIBLE);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        return v.equals(obj);
    }

    public void addItem(HashMap<String, String> item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public HashMap<String, String> getItem(int position) {
        return items.get(position);
    }

    // Rebuilds every page, so the pictures are loaded again.
    public void refresh() {
        notifyDataSetChanged();
    }
}
