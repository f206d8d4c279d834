/*
 * Lists the completed download records of a single resource type, picked by the menuIndex extra of
 * the starting intent. Records come from the same preferences file and pass the same skip rules as
 * the download manager screen. A missing extra shows an error toast and leaves the list unset.
 */
package com.valmetor.dongming_vrhealth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valmetor.dongming_vrhealth.view.DownloadListItemAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadSingleActivity extends AppCompatActivity {

    final private String TAG = "DownloadSingle";

    private ListView downloadListView;

    private int currentMenuIndex;

    private List<JSONObject> downloadedList = new ArrayList<JSONObject>();

    private DownloadListItemAdapter downloadListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_single);
        // -1 marks an absent extra.
        currentMenuIndex = getIntent().getIntExtra("menuIndex",-1);
        if(currentMenuIndex == -1){
            Toast.makeText(this,"error!",Toast.LENGTH_SHORT).show();
        }else{
            loadDownloadDataByMenuIndex(currentMenuIndex);
            downloadListView = (ListView) findViewById(R.id.download_single_listview);
            downloadListAdapter = new DownloadListItemAdapter(DownloadSingleActivity.this);
            downloadListAdapter.setData(downloadedList);
            downloadListView.setAdapter(downloadListAdapter);
        }
    }

    /**
     * Filters by the currentMenuIndex field, which onCreate sets before this call.
     */
    void loadDownloadDataByMenuIndex(int index){
        SharedPreferences sharedPreferences = getSharedPreferences(DownloadManagerActivity.DOWNLOAD_DB_NAME,
                Context.MODE_PRIVATE);
        Map<String,?> allDownloadInfo = sharedPreferences.getAll();
        Log.v(TAG,"currentMenuIndex->"+currentMenuIndex);
        for(Object info : allDownloadInfo.values()){
            if(info == null) continue;
            String jsonString = info.toString();
            if(TextUtils.isEmpty(jsonString)) continue;
            JSONObject infoJson = JSONObject.parseObject(jsonString);
            if(infoJson.containsKey("isUpdateVersion") && infoJson.getBoolean("isUpdateVersion")) continue;
            if(TextUtils.isEmpty(infoJson.getString("objectId"))) continue;
            int resourceType = infoJson.getInteger("resourceType");
            // A record is kept only when it is complete and its resourceType equals menuIndex
            // minus 2; menuIndex 3 keeps resourceType 1.
            if(infoJson.getBoolean("isComplete") && resourceType == currentMenuIndex-2){
                downloadedList.add(infoJson);
            }
        }
    }

    /**
     * Only the back control is handled, closing the screen.
     */
    public void  onClick(View view){
        if(view.getId() == R.id.download_single_back){
            finish();
        }
    }
}
