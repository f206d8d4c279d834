/*
 * Shows one cloud resource record passed in through the intent extra "avObject", with description,
 * picture and comment tabs, and lets the user download, play or install it. Download records are
 * JSON strings in a shared-preferences store keyed by download id: initResourceFile reads them on
 * create and downloadBegin writes a new one. Live progress comes from a content observer on the
 * downloads provider that posts to downloadHandler, which queries DownloadManager. The completion
 * broadcast fills resourceFilePath, and playVideo uses that local path when set, otherwise the
 * remote file URL. The observer and receiver are registered only between onResume and onPause.
 */
package com.valmetor.dongming_vrhealth;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.valmetor.dongming_vrhealth.player.BasePlayerActivity;
import com.valmetor.dongming_vrhealth.utils.FileUtil;
import com.valmetor.dongming_vrhealth.view.CommentListViewAdapter;
import com.valmetor.dongming_vrhealth.view.DetailPictureAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity shares its state through fields: detailObject is set once in onCreate, download_id
 * uses -1 for no active download, and a non-empty resourceFilePath means a finished local copy
 * exists.
 */
public class DetailActivity extends AppCompatActivity{

    /**
     * 界面显示
     */
    public ImageView detail_icon;
    /**
     * These are filled from the record in initDetailInfo and are not changed afterwards.
     */
    public TextView detail_name;
    public TextView detail_size;
    public TextView detail_duration;
    public TextView detail_desc;

    /**
     * 当前选中的内容
     */
    View menuCurrent;

    /**
     * 当前选中的菜单控件
     */
    View menuCurrentView;

    /**
     * 图片部分
     */
    View menuPicture;
    /**
     * menuView* are the tab headers whose background shows the selection; menu* are the content
     * panels that selectMenu shows or hides.
     */
    View menuViewPicture;
    ViewPager picturesViewPager;
    ProgressBar pictureProgressBar;

    /**
     * 评论部分
     */
    View menuComment;
    /**
     * The refresh layout and the progress bar are both cleared in the loadComments callback,
     * whether the query succeeds or fails.
     */
    View menuViewComment;
    ProgressBar commentProgressBar;
    SwipeRefreshLayout commentRefreshView;
    ListView commentListView;
    View writeCommentView;
    /**
     * The compose row is shown by showCommentView and hidden again by hideCommentView before a
     * comment is saved.
     */
    EditText comment_add_view_text;

    /**
     * 描述部分
     */
    View menuDesc;
    View menuViewDesc;

    /**
     * 下载部分
     */
    ProgressBar detail_progress;
    /**
     * The progress text shows either a state message from setDownloadStateForUI or a speed and
     * percentage such as "200kb/s | 50%" from downloadHandler.
     */
    TextView detail_progress_text;
    ImageButton downloadBtn;
    TextView downloadBtnText;
    ImageButton playBtn;
    TextView playBtnText;

    /**
     * 下载速度
     */
    long lastDownloadTime = 0;
    /**
     * Baseline of the previous progress sample, used to work out speed; setDownloadStateForUI(1)
     * resets it to now and zero bytes.
     */
    long lastDownloadBytes = 0;

    /**
     * 是否是视频
     */
    boolean isVideoResource = true;

    /**
     * 图片相关数据信息
     */
    boolean isPictureLoaded = false;
    /**
     * One ImageView is made for each picture record, in query order, and handed to the pager
     * adapter.
     */
    List<ImageView> mPictureList = null;

    /**
     * 评论相关信息
     */
    boolean isCommentLoaded = false;
    /**
     * Made empty in initDetailInfo so that loadComments can replace its data later.
     */
    CommentListViewAdapter commentListViewAdapter = null;

    /**
     * 物品信息
     */
    AVObject detailObject = null;

    /**
     * 资源文件路径
     */
    String resourceFilePath = null;

    /**
     * 监听下载用
     */
    DownLoadCompleteReceiver downLoadCompleteReceiver = new DownLoadCompleteReceiver();

    /**
     * 下载ID
     */
    long download_id = -1;

    /**
     * Created on the main thread, so handleMessage runs there; each message triggers one
     * DownloadManager query for the current download_id.
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Nothing is queued or pending yet, so there is no row to query.
            if (download_id == -1) return;
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(download_id);
            Cursor cursor = null;
            try{
                DownloadManager downloadManager = (DownloadManager) DetailActivity.this.getSystemService(DOWNLOAD_SERVICE);
                cursor = downloadManager.query(query);
                if(cursor != null && cursor.moveToFirst()){
                    int columnIndexOrThrow_bytes_so_far = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    long bytes_so_far = cursor.getLong(columnIndexOrThrow_bytes_so_far);
                    int columnIndexOrThrow_total_size = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    long total_size = cursor.getLong(columnIndexOrThrow_total_size);

                    long newDownloadTime = System.currentTimeMillis();
                    // Fraction done; for example 500000 of 1000000 bytes gives 0.5, shown as 50%.
                    double progress = (double)bytes_so_far/total_size;
                    // Elapsed whole seconds since the last sample, at least 1 so the division
                    // cannot be by zero; 2500 ms gives 2.
                    long downloadSpeedTime = Math.max(1, (newDownloadTime-lastDownloadTime)/1000);
                    long downloadSpeedBytes = bytes_so_far-lastDownloadBytes;
                    // Bytes per second divided by 1000; for example 400000 new bytes over 2
                    // seconds gives 200000/1000, shown as "200kb/s".
                    detail_progress_text.setText((downloadSpeedBytes/downloadSpeedTime)/1000+"kb/s | "+(int)(100*progress)+"%");
                    DetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            detail_progress.setProgress((int)(progress *100));
                        }
                    });
                    // Store this sample as the baseline for the next speed reading.
                    lastDownloadTime = newDownloadTime;
                    lastDownloadBytes = bytes_so_far;
                }
            }catch (Exception e){
                Log.v("Detail","handle error  "+e.getMessage());
            }finally {
                // The cursor is closed in every path, including when a column lookup throws.
                if (cursor != null){
                    cursor.close();
                }
            }
        }
    };

    /**
     * 内容监听
     */
    private ContentObserver downloadObserver = new ContentObserver(downloadHandler) {
        // Fires on every change under the downloads URI, including other apps' downloads; the
        // handler filters by download_id.
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Moves the work onto downloadHandler, so the query and the view updates run on its
            // thread.
            downloadHandler.sendEmptyMessage(0);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // The record arrives as an intent extra; a missing value ends the activity before any view
        // is set up.
        detailObject = (AVObject) this.getIntent().getExtras().get("avObject");

        if (detailObject == null){
            Toast.makeText(this,"数据获取失败！",Toast.LENGTH_SHORT).show();
            // finish returns right away, so neither initialization method runs with a null
            // detailObject.
            finish();
        }else {
            initDetailInfo();
            // Must run after initDetailInfo, because setDownloadStateForUI uses the button and
            // text views that are looked up there.
            initResourceFile();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing true also reports changes to child URIs, so updates to a single download row
        // reach the observer.
        this.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, downloadObserver);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downLoadCompleteReceiver,intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.getContentResolver().unregisterContentObserver(downloadObserver);
        // Paired with the registrations in onResume, so progress and completion events are missed
        // while the activity is paused.
        unregisterReceiver(downLoadCompleteReceiver);
    }

    void initDetailInfo(){
        detail_icon = (ImageView) findViewById(R.id.detail_icon);
        detail_name = (TextView) findViewById(R.id.detail_name);
        detail_size = (TextView) findViewById(R.id.detail_size);
        detail_duration = (TextView) findViewById(R.id.detail_duration);
        detail_desc = (TextView) findViewById(R.id.detail_desc);

        menuDesc = findViewById(R.id.detail_menucontent_desc);
        menuPicture = findViewById(R.id.detail_menucontent_pictures);
        menuComment = findViewById(R.id.detail_menucontent_comments);

        menuViewDesc = findViewById(R.id.detail_menu_desc);
        menuViewPicture = findViewById(R.id.detail_menu_picture);
        menuViewComment = findViewById(R.id.detail_menu_comment);

        picturesViewPager = (ViewPager) findViewById(R.id.detail_menucontent_pictures_viewpager);
        pictureProgressBar = (ProgressBar) findViewById(R.id.detail_menucontent_pictures_progressBar);

        commentProgressBar = (ProgressBar) findViewById(R.id.detail_menucontent_comments_progressBar);
        commentListView = (ListView) findViewById(R.id.detail_menucontent_comments_listview);
        commentRefreshView = (SwipeRefreshLayout) findViewById(R.id.detail_menucontent_comments_refresh);

        writeCommentView = findViewById(R.id.comment_add_view);
        comment_add_view_text = (EditText) findViewById(R.id.comment_add_view_text);

        detail_progress = (ProgressBar) findViewById(R.id.detail_progress);
        detail_progress.setIndeterminate(false);
        detail_progress.setProgress(0);
        detail_progress_text = (TextView) findViewById(R.id.detail_progress_text);

        downloadBtn = (ImageButton) findViewById(R.id.detail_download);
        downloadBtnText = (TextView) findViewById(R.id.textView11);

        playBtn = (ImageButton) findViewById(R.id.detail_play);
        playBtnText = (TextView) findViewById(R.id.textView12);

        // The icon is optional; without it the image view keeps its layout default.
        if (detailObject.containsKey("icon")) {
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(detailObject.getAVFile("icon").getUrl(), detail_icon, displayImageOptions);
        }

        detail_name.setText(detailObject.getString("name"));
        detail_desc.setText(detailObject.getString("desc"));
        if (detailObject.containsKey("resourceFile")){
            long size = detailObject.getAVFile("resourceFile").getSize();
            // Integer division by 1000000 gives decimal megabytes with no fraction; 25300000 bytes
            // shows "25MB".
            detail_size.setText((size/1000000L) + "MB");
            Log.v("Detail","size->"+size);
        }else {
            detail_size.setText("0MB");
        }

        // A resourceType of -1 marks an installable package rather than a video; the play button
        // then becomes an install button and duration is hidden.
        if (detailObject.getNumber("resourceType").intValue() == -1){
            isVideoResource = false;
            detail_duration.setVisibility(View.INVISIBLE);
            playBtn.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.detail_install));
            playBtnText.setText("安装");
        }else {
            // duration is read as seconds and formatted by formatDuration.
            detail_duration.setText(formatDuration(detailObject.getNumber("duration").longValue()));
            isVideoResource = true;
        }

        commentListViewAdapter = new CommentListViewAdapter(this,new ArrayList<AVObject>());
        commentListView.setAdapter(commentListViewAdapter);

        commentRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComments();
            }
        });

        // The description tab is selected first; it loads nothing, so picture and comment queries
        // wait until those tabs are opened.
        selectMenu(0);
    }

    /**
     * Restores the download state for this record by scanning every stored download entry and
     * taking the first one whose objectId matches.
     */
    void initResourceFile(){
        SharedPreferences sharedPreferences = getSharedPreferences(DownloadManagerActivity.DOWNLOAD_DB_NAME, MODE_PRIVATE);
        Map<String, ?> downloadinfos = sharedPreferences.getAll();
        Iterator entries = downloadinfos.values().iterator();
        while (entries.hasNext()) {
            Object value = entries.next();
            if (value == null) continue;
            String valueStr = value.toString();
            if (TextUtils.isEmpty(valueStr)) continue;
            JSONObject infoJson = JSONObject.parseObject(valueStr);
            // Entries flagged isUpdateVersion are skipped, so only resource downloads can match.
            if (infoJson.containsKey("isUpdateVersion") && infoJson.getBoolean("isUpdateVersion")) continue;
            String objectId = infoJson.getString("objectId");
            if (TextUtils.isEmpty(objectId)) continue;
            // Only entries for this record go on; others are skipped.
            if (!objectId.equals(detailObject.getObjectId())) continue;

            boolean isComplete = infoJson.getBoolean("isComplete");
            if (isComplete){
                String urlString = infoJson.getString("savePath");
                if (!TextUtils.isEmpty(urlString)){
                    Uri fileUri = Uri.parse(urlString);
                    File file = new File(fileUri.getPath());
                    // A finished record counts only if the file is still on disk; if it was
                    // deleted, the UI offers a fresh download.
                    if (file.exists()) {
                        resourceFilePath = urlString;
                        Log.v("Detail","savePath -> "+urlString);
                        setDownloadStateForUI(2);
                    }else {
                        setDownloadStateForUI(0);
                    }
                }else {
                    setDownloadStateForUI(0);
                }
            }else {
                setDownloadStateForUI(1);
                // Remembering the id lets downloadHandler and the completion receiver track this
                // ongoing download.
                download_id = infoJson.getLong("downloadId");
                // Returns early so the fallback below does not overwrite the "downloading" state.
                return;
            }
            // Stops at the first finished match, whether or not its file still exists.
            break;
        }
        // Covers the cases of no matching entry and a finished entry with no usable file.
        if (TextUtils.isEmpty(resourceFilePath)){
            setDownloadStateForUI(0);
        }
        Log.v("Detail","resourceFilePath->"+resourceFilePath);
    }

    /**
     * Formats seconds as hours:minutes:seconds with no cap on hours; 3725 gives "1:02:05" and
     * -3725 gives "-1:02:05".
     */
    public static String formatDuration(long time) {
        // Works on the absolute value so the modulo parts are never negative; the sign is added
        // back in front.
        long absTime = Math.abs(time);
        String duration = String.format("%d:%02d:%02d",
                absTime / 3600,
                absTime % 3600 / 60,
                absTime % 60);
        if (time < 0)
            return "-" + duration;
        return duration;
    }

    /**
     * Index 0 is description, 1 is pictures and 2 is comments; the previous tab is un-highlighted
     * and hidden before the new one is shown.
     */
    void selectMenu(int index){
        if (menuCurrentView != null){
            menuCurrentView.setBackgroundResource(R.color.color_detail_menu_unSelect);
        }
        if (menuCurrent  != null){
            menuCurrent.setVisibility(View.GONE);
        }
        if (index == 0){
            menuCurrentView = menuViewDesc;
            menuCurrent = menuDesc;
        }else if (index == 1){
            menuCurrentView = menuViewPicture;
            menuCurrent = menuPicture;
            if (!isPictureLoaded){
                // The flag is set before the async query starts, so switching tabs again does not
                // send a second query; only a swipe refresh reloads comments.
                isPictureLoaded = true;
                loadPictures();
            }
        }else if (index == 2){
            menuCurrentView = menuViewComment;
            menuCurrent = menuComment;
            if (!isCommentLoaded){
                isCommentLoaded = true;
                loadComments();
            }
        }
        menuCurrentView.setBackgroundResource(R.color.color_detail_menu_select);
        menuCurrent.setVisibility(View.VISIBLE);
    }

    void loadPictures(){
        AVQuery<AVObject> query = new AVQuery<AVObject>("VR_ResourcesPicture");
        query.whereEqualTo("resourceId", detailObject.getObjectId());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                pictureProgressBar.setVisibility(View.GONE);
                // An empty or failed result only hides the spinner and leaves the pager without an
                // adapter.
                if (list != null && list.size() > 0){
                    setPictureData(list);
                }
            }
        });
    }

    void setPictureData(List<AVObject> pictureAVObjects){
        mPictureList = new ArrayList<>();
        for (int i = 0; i < pictureAVObjects.size(); i++) {
            ImageView imageView = new ImageView(this);
            mPictureList.add(imageView);
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            // Each ImageView gets the "picture" file of the record at the same index, loaded
            // asynchronously with memory and disk caching.
            ImageLoader.getInstance().displayImage(pictureAVObjects.get(i).getAVFile("picture").getUrl(), imageView, displayImageOptions);
        }
        // The pager is given a new adapter on every call and is not updated in place.
        picturesViewPager.setAdapter(new DetailPictureAdapter(this,mPictureList));
    }

    void loadComments(){
        AVQuery<AVObject> query = new AVQuery<AVObject>("VR_ResourceComment");
        query.whereEqualTo("resourceId", detailObject.getObjectId());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                commentProgressBar.setVisibility(View.GONE);
                commentRefreshView.setRefreshing(false);
                // The list goes straight to the adapter, including on error.
                setCommentData(list);
            }
        });
    }

    void setCommentData(List<AVObject> avObjects){
        commentListViewAdapter.setData(avObjects);
        // The adapter holds the data itself; this call makes the list view redraw its rows.
        commentListViewAdapter.notifyDataSetChanged();
    }

    void sendComment(){
        String commentContent = comment_add_view_text.getText().toString();
        // Blank input is refused with a toast; any non-empty text, whitespace included, is sent.
        if (!TextUtils.isEmpty(commentContent)) {
            // The keyboard and compose row close before the save starts, so they do not wait on
            // the network.
            hideCommentView();
            AVObject commentObject = new AVObject("VR_ResourceComment");
            commentObject.put("resourceId",detailObject.getObjectId());
            // Author details are copied from the signed-in user into the comment, so the list can
            // show them without a second query.
            commentObject.put("userId", AVUser.getCurrentUser().getObjectId());
            commentObject.put("username",AVUser.getCurrentUser().getString("nickName"));
            commentObject.put("usericon",AVUser.getCurrentUser().getAVFile("icon"));
            commentObject.put("content",commentContent);
            commentObject.put("agreeCount",0);
            commentObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e != null){
                        Toast.makeText(DetailActivity.this,"评论失败，请稍后重试!"+e.getMessage(),Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(DetailActivity.this,"评论成功",Toast.LENGTH_SHORT).show();
                        // Reloads from the server so the new comment appears along with any
                        // others.
                        loadComments();
                    }
                }
            });
        }else {
            Toast.makeText(this,"内容不能为空",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches each click by view id; ids not listed are ignored.
     */
    public void onClick(View view){
        if (view.getId() == R.id.detail_back){
            this.finish();
        }else if (view.getId() == R.id.detail_menu_desc){
            selectMenu(0);
        }else if (view.getId() == R.id.detail_menu_picture){
            selectMenu(1);
        }else if (view.getId() == R.id.detail_menu_comment){
            selectMenu(2);
        }else if (view.getId() == R.id.detail_comment){
            showCommentView();
        }else if (view.getId() == R.id.detail_download){
            downloadBegin();
        }else if (view.getId() == R.id.detail_play){
            // Passes the local path, which may be null; playVideo then decides whether to stream
            // or ask for a download.
            playVideo(resourceFilePath);
        }else if (view.getId() == R.id.comment_add_view_send){
            sendComment();
        }else if (view.getId() == R.id.detail_menucontent_comments){
            hideCommentView();
        }
    }

    /**
     * State 0 means downloadable, 1 means downloading, 2 means finished; only state 0 enables the
     * download button, and other values change nothing.
     */
    void setDownloadStateForUI(int downloadState){
        if (downloadState == 0){
            downloadBtn.setEnabled(true);
            downloadBtnText.setText("下载");
            detail_progress_text.setText("资源待下载");
        }else if (downloadState == 1){
            // Resets the speed baseline so the first progress sample measures from the start of
            // this download.
            lastDownloadTime = System.currentTimeMillis();
            lastDownloadBytes = 0;
            downloadBtnText.setText("下载中");
            downloadBtn.setEnabled(false);
            detail_progress_text.setText("0kb/s | 0%");
        }else if (downloadState == 2){
            downloadBtn.setEnabled(false);
            downloadBtnText.setText("已完成");
            detail_progress_text.setText("资源已下载");
        }
    }

    /**
     * Refuses to start when Wi-Fi only is on and the device is not on Wi-Fi, when a local copy
     * exists, when a download is already tracked, or when the record has no file.
     */
    void downloadBegin(){
        Log.v("Detail","download begin resourceFilePath->"+resourceFilePath);
        SharedPreferences sharedPreferencesSys = getSharedPreferences(HomeActivity.DB_SYSTEM_NAME, MODE_PRIVATE);
        // The Wi-Fi-only setting defaults to true when it has never been saved.
        boolean isOnlyUseWifi = sharedPreferencesSys.getBoolean("setting_useWifi", true);
        if (isOnlyUseWifi && !isNetworkWIFI(this)){
            Toast.makeText(this,"只能在Wifi网络下载，如需调整请更改设置！",Toast.LENGTH_SHORT).show();
            return;
        }

        if (!TextUtils.isEmpty(resourceFilePath)){
            Toast.makeText(this,"资源已下载",Toast.LENGTH_SHORT).show();
            return;
        }
        Log.v("Detail","download_id->"+download_id);
        if (download_id != -1){
            Toast.makeText(this,"下载中...",Toast.LENGTH_SHORT).show();
            return;
        }

        AVFile resourceFile = detailObject.getAVFile("resourceFile");
        if (resourceFile == null){
            Toast.makeText(this,"资源不存在！",Toast.LENGTH_SHORT).show();
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(resourceFile.getUrl()));
        //设置在什么网络情况下进行下载
        request.allowScanningByMediaScanner();
        // The same setting also limits DownloadManager to Wi-Fi, so a queued download waits if the
        // network changes.
        if (isOnlyUseWifi) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        //设置通知栏标题
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(detailObject.getString("name"));
        // The extension comes from the original name: "clip.mp4" gives ".mp4" and "clip" gives "".
        int dotIndex = resourceFile.getOriginalName().lastIndexOf(".");
        String fileType = dotIndex == -1 ? "" : resourceFile.getOriginalName().substring(dotIndex);
        // Naming the file by objectId plus extension keeps one local file per record.
        request.setDestinationInExternalPublicDir(FileUtil.getDownloadPath(), detailObject.getObjectId()  + fileType);
        DownloadManager downManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The id returned here is what the observer, receiver and stored record all use to find
        // this download.
        download_id = downManager.enqueue(request);

        SharedPreferences sPreferences = getSharedPreferences(DownloadManagerActivity.DOWNLOAD_DB_NAME, MODE_PRIVATE);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("objectId",detailObject.getObjectId());
        jsonObj.put("downloadId",download_id);
        if (detailObject.containsKey("icon"))
            jsonObj.put("icon",detailObject.getAVFile("icon").getUrl());
        jsonObj.put("name",detailObject.getString("name"));
        jsonObj.put("fileName",detailObject.getObjectId()  + fileType);
        jsonObj.put("resourceType",detailObject.getNumber("resourceType").intValue());
        if (detailObject.getNumber("resourceType").intValue() == -1 && detailObject.containsKey("packageName"))
            jsonObj.put("packageName",detailObject.getString("packageName"));
        if (detailObject.containsKey("PlayMode"))
            jsonObj.put("playMode",detailObject.getNumber("PlayMode").intValue());
        jsonObj.put("downloadProgress",0);
        jsonObj.put("isComplete",false);
        // The entry key is the download id as a string, and the JSON has the fields that
        // initResourceFile reads back; commit writes it synchronously.
        sPreferences.edit().putString(download_id+"",jsonObj.toJSONString()).commit();
        // State 1 also resets the speed baseline just after enqueuing.
        setDownloadStateForUI(1);
        Log.v("Detail","存储 download id -> "+download_id);
    }

    void showCommentView(){
        // Switches to the comment tab first, which loads comments the first time, so the compose
        // row shows above the list.
        selectMenu(2);
        writeCommentView.setVisibility(View.VISIBLE);

        // Focus must be taken before showSoftInput, or the keyboard is not shown for this field.
        comment_add_view_text.setFocusableInTouchMode(true);
        comment_add_view_text.requestFocus();
        InputMethodManager inputManager =
                (InputMethodManager) comment_add_view_text.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(comment_add_view_text, 0);
    }

    void hideCommentView(){
        comment_add_view_text.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The window token ties the hide request to this activity's window; focus is cleared
        // first.
        imm.hideSoftInputFromWindow(comment_add_view_text.getWindowToken(), 0);
        writeCommentView.setVisibility(View.GONE);
    }

    /**
     * For videos, a local path is played if present, otherwise the remote URL is streamed; for
     * packages, only a local file can be installed.
     */
    void playVideo(String videoUrl){
        if (isVideoResource) {
            if (TextUtils.isEmpty(videoUrl)) {
                if (detailObject.containsKey("resourceFile")) {
                    AVFile videoPath = detailObject.getAVFile("resourceFile");
                    if (videoPath != null) {
                        // PlayMode 1 cannot stream, so the click is sent to the download button,
                        // which runs the usual downloadBegin checks.
                        if (detailObject.getInt("PlayMode") == 1){
                            Toast.makeText(this,"此资源需要下载后才能播放！",Toast.LENGTH_SHORT).show();
                            downloadBtn.performClick();
                            return;
                        }else {
                            videoUrl = videoPath.getUrl();
                        }
                    } else {
                        Toast.makeText(this, "资源不存在！code->2", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, "资源不存在！ code->1", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Intent intent = new Intent();
            intent.setClass(this, BasePlayerActivity.class);
            // PlayMode and the chosen path go to the player under these extra keys.
            intent.putExtra("PlayMode", detailObject.getInt("PlayMode"));
            intent.putExtra("VideoPath", videoUrl);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else {
            if (TextUtils.isEmpty(videoUrl)){
                Toast.makeText(this, "安装包未下载", Toast.LENGTH_SHORT).show();
            }else {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                // The package archive MIME type sends the file to the system package installer.
                installIntent.setDataAndType(Uri.parse(videoUrl), "application/vnd.android.package-archive");
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(installIntent);
            }
        }
    }

    /**
     * 判断是否是WIFI网络
     */
    private boolean isNetworkWIFI(Context context) {
        // Reads only the active network; no connection or a disconnected one counts as not Wi-Fi.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // Compares the network type name with "WIFI", ignoring case.
            return networkInfo.getTypeName().equalsIgnoreCase("WIFI");
        } else
            return false;
    }

    /**
     * Finishes the download flow: when this activity's download completes, the local file URI
     * becomes resourceFilePath and the UI moves to state 2.
     */
    private class DownLoadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // -1 is the default when the extra is missing, which is the same value as no
                // active download.
                long myDownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                Toast.makeText(DetailActivity.this, "下载任务已经完成", Toast.LENGTH_SHORT).show();
                // 其他资源的下载
                if (myDownloadID != download_id) return;

                DownloadManager dManager = (DownloadManager) context.getSystemService(
                        DOWNLOAD_SERVICE);
                // This URI is null when the download failed, so a failure leaves the state
                // unchanged.
                Uri downloadFileUri = dManager.getUriForDownloadedFile(myDownloadID);
                // 下载失败时没有文件
                if (downloadFileUri == null) return;
                // The URI string is stored as is; playVideo and the install intent parse it again
                // when used.
                resourceFilePath = downloadFileUri.toString();
                setDownloadStateForUI(2);
            }
        }
    }
}
