package com.galterex.byapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;

/**
 * Lock-screen pages. Each item is a map with "banner" (image URL), "content" (product title, ""
 * for banners), "idx", "pt" and "link"; a page shows the image and the title when there is one.
 * The list of items is the action tab's BannerPagerAdapter; only the page differs.
 */
public class BannerAdapter extends BannerPagerAdapter {
    private Context context;
    private LayoutInflater inflater;

    public BannerAdapter(Context context) {
        super(context);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.pager_lockbanner, container, false);
        NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.lock_banner_img);
        TextView titleView = (TextView) view.findViewById(R.id.lock_banner_title);
        HashMap<String, String> item = getItem(position);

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

    // Rebuilds every page, so the pictures are loaded again.
    public void refresh() {
        notifyDataSetChanged();
    }
}
