/*
 * Lists download records kept as JSON objects, and the public isInTask flag switches how rows
 * behave. In task mode each row shows downloadProgress as a percentage and ignores taps; otherwise
 * the progress is hidden and a tap opens the file. Opening chooses a target by resourceType: media
 * plays in BasePlayerActivity, while type -1 launches the installed package or falls back to the
 * APK installer at savePath.
 */
package com.valmetor.dongming_vrhealth.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetor.dongming_vrhealth.R;
import com.valmetor.dongming_vrhealth.player.BasePlayerActivity;

import java.util.List;

/**
 * 下载列表: a row per download record; in the task list it shows the progress, elsewhere a tap
 * opens the downloaded file
 */
public class DownloadListItemAdapter extends BaseAdapter {

    /**
     * Read on every getView call, so a change takes effect only when the list redraws.
     */
    public boolean isInTask = false;

    private Context context;
    private LayoutInflater inflater;
    private List<JSONObject> downloadList;

    public DownloadListItemAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<JSONObject> downloadList) {
        this.downloadList = downloadList;
    }

    public int getCount() {
        return downloadList != null ? downloadList.size() : 0;
    }

    public Object getItem(int i) {
        return downloadList.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.download_list_item, parent, false);
        }
        final JSONObject info = downloadList.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.download_item_icon);
        // Cleared before loading so that a recycled row never keeps another record's icon.
        icon.setImageDrawable(null);
        if (info.containsKey("icon")) {
            ImageLoader.getInstance().displayImage(info.getString("icon"), icon);
        }
        ((TextView) convertView.findViewById(R.id.download_item_name)).setText(info.getString("name"));
        TextView progressText = (TextView) convertView.findViewById(R.id.download_item_progress);
        // getIntValue gives 0 for a missing key, so a record with no progress shows 0%.
        progressText.setText(info.getIntValue("downloadProgress") + "%");
        progressText.setVisibility(isInTask ? View.VISIBLE : View.GONE);
        // A listener is set or cleared on every bind, because recycled rows could otherwise keep a
        // tap handler from a previous mode. info is final, so each handler opens the record it was
        // bound with.
        convertView.setOnClickListener(isInTask ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFile(info);
            }
        });
        return convertView;
    }

    /**
     * 打开已下载的文件: a video plays, an installed app starts, else its APK installs
     */
    void openFile(JSONObject info) {
        Intent intent;
        // A missing resourceType reads as 0 and is treated as media; only an explicit -1 means an
        // app package.
        if (info.getIntValue("resourceType") != -1) {
            intent = new Intent(context, BasePlayerActivity.class);
            intent.putExtra("PlayMode", info.getIntValue("playMode"));
            intent.putExtra("VideoPath", info.getString("savePath"));
        } else {
            String packageName = info.getString("packageName");
            // getLaunchIntentForPackage finds the package's launcher activity. A record without a
            // packageName, or a package that is not installed, falls through to installing the
            // APK.
            intent = packageName == null ? null : context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(info.getString("savePath")), "application/vnd.android.package-archive");
            }
        }
        context.startActivity(intent);
    }
}
