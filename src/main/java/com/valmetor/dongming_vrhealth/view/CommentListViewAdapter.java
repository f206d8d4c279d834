/*
 * Backs a ListView of comments from a list of backend objects. Each row reuses or inflates
 * comment_list_item and fills the avatar, name and text from the object at its position. setData
 * only swaps the list reference and does not notify, so the owner has to call notifyDataSetChanged
 * for the list to redraw.
 */
package com.valmetor.dongming_vrhealth.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetor.dongming_vrhealth.R;

import java.util.List;

/**
 * 评论列表: a row per VR_ResourceComment with its usericon, username and content
 */
public class CommentListViewAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<AVObject> commentList;

    public CommentListViewAdapter(Context context, List<AVObject> commentList) {
        inflater = LayoutInflater.from(context);
        this.commentList = commentList;
    }

    public void setData(List<AVObject> commentList) {
        this.commentList = commentList;
    }

    public int getCount() {
        // A null list counts as empty, so the adapter can be created before any comments have
        // loaded.
        return commentList != null ? commentList.size() : 0;
    }

    public Object getItem(int i) {
        return commentList.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_list_item, parent, false);
        }
        AVObject comment = commentList.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.comment_item_icon);
        AVFile usericon = comment.getAVFile("usericon");
        // Clearing first stops a recycled row from showing the previous comment's avatar while the
        // new one loads, or when this comment has no usericon at all.
        icon.setImageDrawable(null);
        if (usericon != null) {
            ImageLoader.getInstance().displayImage(usericon.getUrl(), icon);
        }
        ((TextView) convertView.findViewById(R.id.comment_item_name)).setText(comment.getString("username"));
        ((TextView) convertView.findViewById(R.id.comment_item_content)).setText(comment.getString("content"));
        return convertView;
    }
}
