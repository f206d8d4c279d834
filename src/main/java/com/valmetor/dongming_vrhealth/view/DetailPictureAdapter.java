/*
 * Pages through a fixed list of ready-made ImageViews in a ViewPager. Each page's key object is
 * the view itself, which isViewFromObject compares by identity.
 */
package com.valmetor.dongming_vrhealth.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * 详情图片: one page per ImageView
 */
public class DetailPictureAdapter extends PagerAdapter {

    private List<ImageView> pictureList;

    public DetailPictureAdapter(Context context, List<ImageView> pictureList) {
        this.pictureList = pictureList;
    }

    @Override
    public int getCount() {
        return pictureList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view can have only one parent, so destroyItem must remove this view before the pager
        // instantiates that position again; otherwise addView throws.
        container.addView(pictureList.get(position));
        return pictureList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
