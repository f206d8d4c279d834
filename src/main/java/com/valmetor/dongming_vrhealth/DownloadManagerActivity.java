/*
 * Shows the app's download records, kept as JSON strings in the download_state preferences file,
 * as two lists: unfinished ones on a task tab and finished ones on a history tab, switched by two
 * buttons. Each onResume registers a content observer on the downloads provider and a receiver for
 * DownloadManager completion broadcasts, then reloads the records and rebuilds both lists; onPause
 * unregisters both. Observer changes reach downloadHandler, which asks DownloadManager for each
 * unfinished record's byte counts and refreshes its progress. A completion broadcast marks the
 * stored record complete with its file URI and reloads both lists.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valmetor.dongming_vrhealth.view.DownloadListItemAdapter;

import java.util.ArrayList;
import java.util.Map;

public class DownloadManagerActivity extends AppCompatActivity {

    final String TAG = "DownloadManager";
    /**
     * Preferences file that holds one JSON record per download, keyed by the DownloadManager id as
     * a decimal string; DownloadSingleActivity reads the same file.
     */
    public static String DOWNLOAD_DB_NAME = "download_state";

    Button taskBtn,historyBtn;

    SwipeRefreshLayout taskRefreshLayout;
    SwipeRefreshLayout historyRefreshLayout;

    ListView taskList;
    ListView historyList;

    DownloadListItemAdapter taskListAdapter;
    DownloadListItemAdapter historyListAdapter;

    /**
     * Both lists are replaced with new instances on every initDownloadData call, so any adapter
     * holding the old list must be given the new one.
     */
    ArrayList<JSONObject> downloadingList;
    ArrayList<JSONObject> downloadedList;

    DownLoadCompleteReceiver downLoadCompleteReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);
        // Created once per activity instance and registered or unregistered in onResume and
        // onPause.
        downLoadCompleteReceiver = new DownLoadCompleteReceiver();
        taskBtn = (Button) findViewById(R.id.downloadmanager_task);
        historyBtn = (Button) findViewById(R.id.downloadmanager_history);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // With notifyForDescendants set to true, changes to the URIs of individual downloads under
        // this one also reach the observer.
        getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"),
                true, downloadObserver);
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downLoadCompleteReceiver, filter);

        // Data must load before initViews, because initViews hands the freshly built lists to new
        // adapters.
        initDownloadData();
        initViews();
    }

    @Override
    protected void onPause(){
        super.onPause();
        getContentResolver().unregisterContentObserver(downloadObserver);
        unregisterReceiver(downLoadCompleteReceiver);
    }

    void initViews(){
        taskRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.download_task_list_refresh);
        taskList = (ListView)findViewById(R.id.download_task_list);
        taskListAdapter = new DownloadListItemAdapter(this);
        taskListAdapter.setData(downloadingList);
        taskListAdapter.isInTask = true;
        taskList.setAdapter(taskListAdapter);
        // Pulling to refresh only stops the spinner; the list is not reloaded.
        taskRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                taskRefreshLayout.setRefreshing(false);
            }
        });

        historyRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.download_history_list_refresh);
        historyList = (ListView)findViewById(R.id.download_history_list);
        historyListAdapter = new DownloadListItemAdapter(this);
        historyListAdapter.setData(downloadedList);
        historyListAdapter.isInTask = false;
        historyList.setAdapter(historyListAdapter);
        historyRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                historyRefreshLayout.setRefreshing(false);
            }
        });

        // Each resume starts on the task tab.
        switchDownloadMenu(0);
    }

    /**
     * Sorts every stored record into the two lists, skipping null or empty values, records flagged
     * isUpdateVersion and records without an objectId.
     */
    void initDownloadData(){
        downloadingList = new ArrayList<JSONObject>();
        downloadedList = new ArrayList<JSONObject>();
        SharedPreferences sharedPreferences = getSharedPreferences(DOWNLOAD_DB_NAME,
                Context.MODE_PRIVATE);
        Map<String,?> allDownloadInfo = sharedPreferences.getAll();
        for(Object info : allDownloadInfo.values()){
            if(info == null) continue;
            String jsonString = info.toString();
            if(TextUtils.isEmpty(jsonString)) continue;
            JSONObject infoJson = JSONObject.parseObject(jsonString);
            if(infoJson.containsKey("isUpdateVersion") && infoJson.getBoolean("isUpdateVersion")) continue;//忽略版本更新的数据
            if(TextUtils.isEmpty(infoJson.getString("objectId"))) continue;//忽略没有objectId的记录
            if(infoJson.getBoolean("isComplete")){
                downloadedList.add(infoJson);
                Log.v(TAG,"已下载->"+infoJson.getString("name"));
            }else{
                downloadingList.add(infoJson);
                Log.v(TAG,"正在下载->"+infoJson.getString("name"));
            }

        }
    }

    /**
     * Dispatches by view id to the two tabs and the back control; any other id does nothing.
     */
    public void  onClick(View view){
        if(view.getId() == R.id.downloadmanager_task){
            switchDownloadMenu(0);
        }else if(view.getId() == R.id.downloadmanager_history){
            switchDownloadMenu(1);
        }else if(view.getId() == R.id.downloadmanager_back){
            finish();
        }
    }

    /**
     * Index 0 selects the task tab and 1 the history tab, setting button colours and showing one
     * refresh layout while hiding the other; other values change nothing.
     */
    void switchDownloadMenu(int index){
        if(index == 0) {
            taskBtn.setBackgroundResource(R.color.color_download_menu_select);
            historyBtn.setBackgroundResource(R.color.color_download_menu_unSelect);
            historyRefreshLayout.setVisibility(View.GONE);
            taskRefreshLayout.setVisibility(View.VISIBLE);
        }else if(index == 1) {
            taskBtn.setBackgroundResource(R.color.color_download_menu_unSelect);
            historyBtn.setBackgroundResource(R.color.color_download_menu_select);
            taskRefreshLayout.setVisibility(View.GONE);
            historyRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only on completions of downloads listed as unfinished, then rewrites the stored record
     * and reloads both tabs.
     */
    private class DownLoadCompleteReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                // A broadcast without the id extra yields -1.
                long myDownloadID = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                boolean shouldUpdateRecord = false;
                //判断下载完成的文件是否在正在下载列表中
                for(int i=0;i<downloadingList.size();i++){
                    // Records keep downloadId as text, so the long id is turned into a string for
                    // the match; id 42 matches "42".
                    if(downloadingList.get(i).getString("downloadId").equals(""+myDownloadID)){
                        shouldUpdateRecord = true;
                        break;
                    }
                }
                if(!shouldUpdateRecord) return;

                SharedPreferences sPreferences= context.getSharedPreferences(DOWNLOAD_DB_NAME,Context.MODE_PRIVATE);
                String info = sPreferences.getString(""+myDownloadID,null);
                if(info != null){
                    Log.v(TAG,"download  info is not null!");
                    DownloadManager dManager =
                            (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri downloadFileUri =  dManager.getUriForDownloadedFile(myDownloadID);
                    // 下载失败时没有文件，记录留在正在下载列表中
                    if (downloadFileUri == null) return;
                    JSONObject json = JSON.parseObject(info);
                    json.put("isComplete",true);
                    json.put("savePath",downloadFileUri.toString());
                    // commit writes the record synchronously, so the initDownloadData call below
                    // already sees isComplete set.
                    sPreferences.edit().putString(""+myDownloadID, json.toJSONString()).commit();
                }else{
                    Log.v(TAG,"download  info is null!");
                }

                Log.v(TAG,"下载已完成 -> 重新加载数据！");
                // Reloading builds new lists, so each adapter is given its new list before being
                // told to redraw.
                initDownloadData();
                historyListAdapter.setData(downloadedList);
                historyListAdapter.notifyDataSetChanged();
                taskListAdapter.setData(downloadingList);
                taskListAdapter.notifyDataSetChanged();
            }
        }

    }


    /**
     * For each unfinished record, queries DownloadManager by its id and turns the byte counts into
     * a whole percentage stored as downloadProgress.
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            for(int i=0;i<downloadingList.size();i++){
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(
                        downloadingList.get(i).getLong("downloadId"));
                Cursor cursor = null;
                try {
                    DownloadManager dlmanager = (DownloadManager)
                            getSystemService(Context.DOWNLOAD_SERVICE);
                    cursor = dlmanager.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        long currentBytes = cursor.getLong(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long totalBytes = cursor.getLong(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        // For example, 512 of 2048 bytes gives 0.25 times 100, so progress is 25.
                        int progress = (int)((double) currentBytes / totalBytes * 100.0);
                        Log.v(TAG, "download progress -> " + progress);
                        // getIntValue gives 0 when the key is absent, so the first non-zero
                        // percentage counts as a change.
                        int oldProgress = downloadingList.get(i).getIntValue("downloadProgress");
                        // The adapter redraws only when the percentage moves, not on every
                        // provider change.
                        if(progress != oldProgress){
                            downloadingList.get(i).put("downloadProgress",progress);
                            DownloadManagerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    taskListAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Log.v(TAG, "handle error  "+e.getMessage());
                } finally {
                    // The cursor is closed whether the query succeeded or threw.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    };


    /**
     * Built on downloadHandler, so onChange runs on that handler's looper; every change only sends
     * an empty message and the handler rescans all unfinished records.
     */
    private ContentObserver downloadObserver = new ContentObserver(downloadHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            downloadHandler.sendEmptyMessage(0);
        }
    };

}
