/*
 * Runs the app's home screen, with a left menu of six entries: a user center, four training grids
 * of videos and a manager panel. On start it sends an unsigned-in user to login; otherwise it
 * opens menu 1 and refreshes the user, VIP status, avatar and update check from the cloud backend.
 * A main-thread Handler switches panels by menu index and loads each grid's videos the first time
 * it is shown; swipe refresh reloads them. Grid data lives in listItems, one list per grid, and
 * each ImageAdapter reads its own list on every call.
 */
package com.valmetor.dongming_vrhealth;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.avos.avoscloud.callback.AVServerDateCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeActivity extends AppCompatActivity {

    /**
     * Holds the name of a preferences file; nothing in this class reads it.
     */
    public static String DB_NAME = "VisualHealth";
    /**
     * Names the private SharedPreferences file that holds the two settings checkboxes,
     * "setting_receiveUpdate" and "setting_useWifi", both read with a default of true.
     */
    public static String DB_SYSTEM_NAME = "VisualHealthSystem";

    /**
     * onActivityResult treats this result code from the pay screen as a successful payment and
     * reloads VIP info.
     */
    public static int PAY_RESULT_SUCCESS = 101;
    /**
     * Request code for starting PayActivity, matched again in onActivityResult.
     */
    private final int PayRequestCode = 100;

    /**
     * The next four arrays have length 4 and are indexed 0..3 by grid, which is menu index minus 1
     * (menu 1 uses slot 0, menu 4 uses slot 3).
     */
    private GridView[] contentGridViews;
    private SwipeRefreshLayout[] contentRefreshViews;
    private TextView[] contentLoadingViews;
    private TextView contentTitleText;
    private View userCenterView;
    private View managerView;
    private View[] contentViews;

    private ImageButton downloadBtn;

    private TextView userNick;
    private TextView userPhone;
    private ImageView home_avatar;
    private ImageView home_usermenu_avatar;
    private TextView avatarNick;

    private EditText pwd_old;
    private EditText pwd_new;
    private EditText pwd_re;

    private TextView vipInfo;
    private TextView vipDate;

    private CheckBox receiveUpdateBox;
    private CheckBox useWifiBox;
    private Button payBtn;

    //menuViews
    private View[] menuViews;
    /**
     * Holds the last menu index handled by switchMenuHandler, 0..5, and is passed to
     * DownloadSingleActivity when the download button is pressed.
     */
    private int currentMenuIndex = 1;
    /**
     * Holds the selected menu entry, so its highlight can be cleared when another entry is chosen.
     */
    private View currentMenuView;
    /**
     * Holds the visible panel (user center, one of the four grid layouts, or the manager view);
     * the switch handler hides it before showing the next.
     */
    private View currentRefreshView;
    private View currentUserMenuView;
    /**
     * Holds the visible user-center sub-page; it starts as the first one, so the first switch
     * hides that page.
     */
    private View currentUserMenu;
    private View[] userMenuViews;
    private View[] userMenuContents;

    /**
     * One flag per grid; set once that grid's first automatic load has started, so revisiting the
     * menu does not query again.
     */
    private boolean[] contentsLoadFlag;//four item
    /**
     * Cached VIP state; it decides whether the download button shows on menus 2 to 4 and is set by
     * loadVipInfo.
     */
    private boolean isVIP = false;

    /**
     * Outer list always has four entries, one per grid, filled with empty lists in onCreate and
     * replaced whole by setGridData.
     */
    private List<ArrayList<HomeDataItemEntity>> listItems;

    /**
     * Looks up the views, wires the two settings checkboxes to write straight to preferences, and
     * builds the four grids, the six menu entries and the three user sub-pages by name. It ends
     * with initApp, so every view field is set before any callback can use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        contentTitleText = (TextView) findViewById(R.id.home_content_title);
        userCenterView = findViewById(R.id.home_user_view);
        managerView = findViewById(R.id.home_manager_view);
        home_avatar = (ImageView) findViewById(R.id.home_avatar);
        home_usermenu_avatar = (ImageView) findViewById(R.id.home_usermenu_avatar);
        pwd_old = (EditText) findViewById( R.id.pwd_old );
        pwd_new = (EditText) findViewById( R.id.pwd_new );
        pwd_re = (EditText) findViewById( R.id.pwd_re );
        downloadBtn = (ImageButton) findViewById( R.id.home_download );

        receiveUpdateBox = (CheckBox) findViewById(R.id.setting_update);
        // Any change to the box, including a programmatic setChecked from updateSettingForUI, is
        // written to preferences at once.
        receiveUpdateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSettingForUpdate(isChecked);
            }
        });

        useWifiBox = (CheckBox) findViewById(R.id.setting_wifi);
        useWifiBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSettingForWifi(isChecked);
            }
        });

        vipInfo = (TextView) findViewById( R.id.home_vip_info );
        vipDate = (TextView) findViewById( R.id.home_vip_dateText );
        payBtn = (Button) findViewById( R.id.home_pay );
        userNick = (TextView) findViewById( R.id.home_user_nick );
        userPhone = (TextView) findViewById( R.id.home_user_phone );
        avatarNick = (TextView) findViewById( R.id.home_avatar_nick );

        // Filled before the adapters are made, so each adapter's getCount can read its own list
        // right away.
        listItems = new ArrayList<ArrayList<HomeDataItemEntity>>();
        contentViews = new View[4];
        contentRefreshViews = new SwipeRefreshLayout[4];
        contentGridViews = new GridView[4];
        contentLoadingViews = new TextView[4];
        contentsLoadFlag = new boolean[4];
        // Index i is the grid slot; captured as final so the click and refresh listeners keep
        // their own slot.
        for( int i=0;i<4 ;i++ ){
            final int index = i;
            ArrayList<HomeDataItemEntity> list = new ArrayList<HomeDataItemEntity>();
            listItems.add(list);

            // Views are found by building field names such as "home_content_layout_2" and reading
            // the id through reflection; a missing name gives -1 and findViewById then returns
            // null.
            contentViews[i] = findViewById(getResId("home_content_layout_"+i,R.id.class));
            contentRefreshViews[i] = (SwipeRefreshLayout) findViewById(getResId("home_content_refreshlayout_"+i,R.id.class));
            contentGridViews[i] = (GridView) findViewById(getResId("home_content_"+i,R.id.class));
            contentLoadingViews[i] = (TextView) findViewById(getResId("home_content_loading_"+i,R.id.class));
            // Each adapter is bound to slot i and reads listItems.get(i) on every call, so
            // replacing that list in setGridData is enough for the grid to show new data.
            contentGridViews[i].setAdapter(new ImageAdapter(this,index));
            contentGridViews[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    enterVideoDetail( index , position );
                }
            });

            Log.v("Home","init refresh view -> "+(index+1));
            // A swipe on grid i reloads menu i+1; loadData stops the spinner on every path,
            // including the non-VIP path.
            contentRefreshViews[i].setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.v("Home","start load content -> "+(index+1));
                    loadData( index+1 );
                }
            });
        }

        // Menu entries are looked up as "home_menu_0" to "home_menu_5", matching the indices
        // switchMenuHandler accepts.
        menuViews = new View[6];
        for( int i=0;i<6;i++ ){
            menuViews[i] = findViewById(getResId("home_menu_"+i,R.id.class));
        }

        // User sub-pages are named from 1 ("user_menu_1".."user_menu_3") but stored from 0, so
        // switchUserMenuHandler subtracts 1.
        userMenuViews = new View[3];
        userMenuContents = new View[3];
        for( int i=0;i<3;i++){
            userMenuViews[i] = findViewById( getResId("user_menu_"+(i+1),R.id.class) );
            userMenuContents[i] = findViewById(getResId("user_menu_content_" + (i + 1), R.id.class));
        }
        // Starting with the first sub-page selected lets the first switch hide it without a null
        // case.
        currentUserMenu = userMenuContents[0];
        currentUserMenuView = userMenuViews[0];

        initApp();
    }

    /**
     * Without a signed-in user it opens LoginActivity and finishes; otherwise it posts menu 1 to
     * the switch handler, which runs after onCreate returns, then refreshes the user from the
     * server. VIP info, avatar and the update check run only if that fetch succeeds.
     */
    void initApp(){
        if( AVUser.getCurrentUser() == null ){
            Intent intent = new Intent(this,LoginActivity.class);
            startActivity(intent);
            finish();
        }else{
            //refresh current user
            switchMenuHandler.sendEmptyMessage(1);
            // Fetching first means loadVipInfo and updateUserAvatar read the server's current
            // isVIP, vipValidity, nickName and icon, not the cached session values.
            AVUser.getCurrentUser().fetchInBackground(
                    new GetCallback<AVObject>() {
                        @Override
                        public void done(AVObject avObject, AVException e) {
                            if (e != null) {
                                Log.e("Home", "Fetch user data error! \n" + e.getMessage());
                            } else {
                                loadVipInfo();
                                updateUserAvatar();
                                loadLatestApp();
                            }
                        }
                    }
            );
        }
    }

    /**
     * When the update setting is on (default true), reads the first "AppVersion" object and
     * compares its LatestVersion to the installed version code. If the server number is higher, a
     * dialog offers to download its LatestApp file through the system DownloadManager.
     */
    void loadLatestApp(){
        SharedPreferences sPreferences = getSharedPreferences( DB_SYSTEM_NAME,MODE_PRIVATE );
        // Same key and default as updateSettingForUI, so an untouched box means updates are
        // checked.
        boolean isReceiveUpdate = sPreferences.getBoolean("setting_receiveUpdate",true);
        if( isReceiveUpdate ){
            //load appversion
            final int versionCode = getVersionCode( this );
            // No order or filter is set, so the check relies on whichever AppVersion object the
            // query returns first.
            AVQuery<AVObject> query = new AVQuery<AVObject>("AppVersion");
            query.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    if( e == null ){
                        int latestVersion = avObject.getInt("LatestVersion");
                        // Example: installed versionCode 3 and LatestVersion 4 shows the dialog; 4
                        // and 4 shows nothing. On a query error nothing is shown.
                        if( latestVersion > versionCode ){
                            AVFile appFile = avObject.getAVFile( "LatestApp" );
                            final String fileUrl = appFile.getUrl();
                            // The dialog can't be dismissed with Back; only the update or cancel
                            // buttons close it, and cancel does nothing more.
                            AlertDialog developAlertDialog = new AlertDialog.Builder(HomeActivity.this)
                                    .setTitle("提示")
                                    .setMessage("有新版本，是否更新？")
                                    .setPositiveButton("更新",new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The request is built only when the user taps update,
                                            // using the file URL captured from the query result.
                                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
                                            request.allowScanningByMediaScanner();
                                            // Restricted to Wi-Fi: on mobile data the download
                                            // waits in the system queue until Wi-Fi is available.
                                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                            request.setTitle("视觉健康版本更新");
                                            // Saves as vr_health/download/update.apk under the
                                            // external storage root.
                                            request.setDestinationInExternalPublicDir("vr_health/download", "update.apk");

                                            DownloadManager downManager=(DownloadManager)HomeActivity.this.getSystemService(DOWNLOAD_SERVICE);
                                            // enqueue returns the download id, which is used as
                                            // the key of the record written below.
                                            long id = downManager.enqueue(request);

                                            //save download db
                                            JSONObject jsonObj = new JSONObject();
                                            // resourceType -1 with isUpdateVersion true marks this
                                            // entry as an app update, not a training video, in the
                                            // download records file.
                                            jsonObj.put("resourceType", -1);
                                            jsonObj.put("isUpdateVersion", true);

                                            SharedPreferences sPreferences = getSharedPreferences( DownloadManagerActivity.DOWNLOAD_DB_NAME,MODE_PRIVATE );
                                            // Stored under the download id as a string, for
                                            // example "42", so the record can be matched to the
                                            // system download later; commit writes synchronously.
                                            sPreferences.edit().putString(""+id,jsonObj.toJSONString()).commit();
                                        }
                                    })
                                    .setNegativeButton("取消",null)
                                    .setIcon( R.drawable.ic_launcher )
                                    .setCancelable( false )
                                    .create();
                            developAlertDialog.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the installed package's versionCode; if the package lookup fails it logs and returns
     * 0, so any positive server version counts as newer.
     */
    public int getVersionCode(Context context)//获取版本号(内部识别号)
    {
        PackageManager pm = context.getPackageManager();
        int ver=0;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            ver = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * Sets the VIP views from the current user's isVIP. Non-VIP users see only the pay button. For
     * VIP users it asks the backend for server time and compares vipValidity against it, so the
     * device clock plays no part; an expired membership is cleared on the server and the pay
     * button returns.
     */
    void loadVipInfo(){
        isVIP = AVUser.getCurrentUser().getBoolean("isVIP");
        if( !isVIP ){
            vipInfo.setVisibility(View.GONE);
            vipDate.setVisibility(View.GONE);
            payBtn.setVisibility(View.VISIBLE);
        }else{
            // Both branches of this callback change views; the toast below uses HomeActivity.this,
            // so the result is shown on this screen.
            AVOSCloud.getServerDateInBackground(new AVServerDateCallback() {
                @Override
                public void done(Date date, AVException e) {
                    // If server time can't be read, neither the date nor the pay button is shown,
                    // only the info label with an unknown-status text.
                    if( e != null ){
                        vipDate.setVisibility(View.GONE);
                        payBtn.setVisibility(View.GONE);
                        vipInfo.setVisibility(View.VISIBLE);
                        vipInfo.setText("未知");
                    }else{
                        Date validity = AVUser.getCurrentUser().getDate("vipValidity");
                        // Expired when the stored validity is earlier than server time. Example:
                        // validity 2 Jan against server time 3 Jan takes this branch.
                        if( validity.before( date ) ){
                            vipInfo.setVisibility(View.GONE);
                            vipDate.setVisibility(View.GONE);
                            payBtn.setVisibility(View.VISIBLE);
                            // Clears isVIP and vipValidity locally and saves in the background
                            // without a callback, so the UI already shows non-VIP even if the save
                            // fails.
                            AVUser.getCurrentUser().put("isVIP",false);
                            isVIP = false;
                            AVUser.getCurrentUser().put("vipValidity",null);
                            AVUser.getCurrentUser().saveInBackground();
                            Toast.makeText(HomeActivity.this, "会员已过期", Toast.LENGTH_SHORT).show();
                        }else{
                            payBtn.setVisibility(View.GONE);
                            vipInfo.setVisibility(View.VISIBLE);
                            vipDate.setVisibility(View.VISIBLE);
                            // Shown as yyyy-MM-dd in the device's default time zone, for example
                            // "2024-05-01".
                            validity = AVUser.getCurrentUser().getDate("vipValidity");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            vipDate.setText("(有效期至" + sdf.format(validity) + ")");
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the nickname, phone and avatar views from the current user, fetching only if the local
     * object has no data. It also makes the nickname label open a rename dialog; the listener is
     * set again on each call, replacing the previous one.
     */
    void updateUserAvatar(){
        AVUser.getCurrentUser().fetchIfNeededInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if( e == null ){
                    // Without a nickName key both labels keep their previous text.
                    if( AVUser.getCurrentUser().containsKey("nickName") ){
                        String nickName = AVUser.getCurrentUser().getString("nickName");
                        userNick.setText(nickName);
                        avatarNick.setText(nickName);
                    }
                    userNick.setClickable(true);
                    // Tapping the nickname opens a dialog with a plain text field; the new name
                    // goes to the server first and both labels change only after the save
                    // succeeds.
                    userNick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final EditText inputNick = new EditText(HomeActivity.this);
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                            builder.setTitle("更改昵称").setIcon(
                                    android.R.drawable.ic_dialog_alert).setView(inputNick).setNegativeButton(
                                    "取消", null);
                            builder.setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // An empty name is rejected with a toast and nothing
                                            // is saved; whitespace-only names pass this check.
                                            if (inputNick.getText().toString().length() <= 0) {
                                                Toast.makeText(HomeActivity.this, "昵称不能空！", Toast.LENGTH_SHORT).show();
                                            } else {
                                                AVUser.getCurrentUser().put("nickName", inputNick.getText().toString());
                                                // nickName is already set on the local user before
                                                // this save, so on failure the local object keeps
                                                // the new value while the labels keep the old one.
                                                AVUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(AVException e) {
                                                        if (e == null) {
                                                            userNick.setText(inputNick.getText().toString());
                                                            avatarNick.setText(inputNick.getText().toString());
                                                        } else {
                                                            Toast.makeText(HomeActivity.this, "昵称修改失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });

                                            }
                                        }
                                    });
                            builder.show();
                        }
                    });
                    // The phone label always shows the account's mobile number, refreshed on every
                    // call.
                    userPhone.setText(AVUser.getCurrentUser().getMobilePhoneNumber());

                    // Both avatars load the same "icon" file URL.
                    AVFile icon = AVUser.getCurrentUser().getAVFile("icon");
                    if (icon != null) {
                        // Clearing the drawables first keeps an old avatar from showing while the
                        // new image loads.
                        home_avatar.setImageDrawable(null);
                        home_usermenu_avatar.setImageDrawable(null);

                        home_avatar.setVisibility(View.VISIBLE);
                        home_usermenu_avatar.setVisibility(View.VISIBLE);

                        // Cached in memory and on disk, decoded as RGB_565 (2 bytes per pixel
                        // instead of 4) to cut memory use.
                        DisplayImageOptions options= new DisplayImageOptions.Builder().cacheInMemory(true)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build();
                        ImageLoader.getInstance().displayImage(icon.getUrl(),home_avatar,options);
                        ImageLoader.getInstance().displayImage(icon.getUrl(),home_usermenu_avatar  ,options);
                    } else {
                        // With no icon, both avatars are only made visible, showing whatever
                        // drawable they already hold.
                        home_avatar.setVisibility(View.VISIBLE);
                        home_usermenu_avatar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Copies both stored settings into the checkboxes when the settings sub-page opens; the
     * default of true matches loadLatestApp. A change from setChecked fires the listeners, which
     * write the same values back.
     */
    void updateSettingForUI(){
        SharedPreferences sPreferences = getSharedPreferences( DB_SYSTEM_NAME,MODE_PRIVATE );
        boolean isReceiveUpdate = sPreferences.getBoolean("setting_receiveUpdate",true);
        boolean isOnlyUseWifi = sPreferences.getBoolean("setting_useWifi",true);

        // Example: a stored false for setting_receiveUpdate unchecks the box and its listener
        // writes false again.
        receiveUpdateBox.setChecked(isReceiveUpdate);
        useWifiBox.setChecked( isOnlyUseWifi );
    }

    /**
     * commit writes synchronously, so loadLatestApp sees the new value on its next run.
     */
    void saveSettingForUpdate( boolean isCheck ){
        SharedPreferences sPreferences = getSharedPreferences( DB_SYSTEM_NAME,MODE_PRIVATE );
        sPreferences.edit().putBoolean("setting_receiveUpdate", isCheck).commit();
    }

    /**
     * Saved only; loadLatestApp requests Wi-Fi-only downloads whatever this value is.
     */
    void saveSettingForWifi( boolean isCheck ){
        SharedPreferences sPreferences = getSharedPreferences( DB_SYSTEM_NAME,MODE_PRIVATE );
        sPreferences.edit().putBoolean("setting_useWifi", isCheck).commit();
    }

    /**
     * Routes results by the request code used when each screen was started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AvatarChangeActivity's AvatarResultCode is used as the request code when that screen is
        // opened; result 1 reloads the avatar and profile.
        if( requestCode == AvatarChangeActivity.AvatarResultCode ){
            if( resultCode == 1 ){
                //do refresh
                updateUserAvatar();
            }
        }else if( requestCode == PayRequestCode ){
            // Any other result from the pay screen leaves the VIP views as they are.
            if( resultCode == PAY_RESULT_SUCCESS ){
                //reload vip info
                loadVipInfo();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared click handler for the layout's clickable views. Tagged views are menu entries
     * ("home_menu_N") or user sub-page tabs ("user_menu_N") and go through the Handlers; untagged
     * views are matched by id to open screens, change the password, log out, download or pay.
     */
    public void onClick( View view ){
        if( view.getTag() != null ){
            Log.v("Home", view.getTag().toString());
            // "home_menu_" is tested first; a tag holding both prefixes would take this branch.
            if( view.getTag().toString().indexOf("home_menu_") != -1 ){
                String tagString = view.getTag().toString();
                // Only the last character is read as the index, so this works for single digits
                // only: "home_menu_4" gives 4, and a non-digit throws NumberFormatException.
                int tagIndex = Integer.parseInt(tagString.substring(tagString.length() - 1, tagString.length()));
                switchMenuHandler.sendEmptyMessage(tagIndex);
            }else if( view.getTag().toString().indexOf("user_menu_") != -1 ){
                String tagString = view.getTag().toString();
                int tagIndex = Integer.parseInt(tagString.substring(tagString.length() - 1, tagString.length()));
                switchUserMenuHandler.sendEmptyMessage(tagIndex);

                // Tab 3 is the settings sub-page, so its checkboxes are reloaded from preferences
                // each time it opens.
                if( tagIndex == 3 ){
                    updateSettingForUI();
                }
            }
        }else {
            //manager
            if (view.getId() == R.id.home_manager_download) {
                Intent intent = new Intent();
                intent.setClass(this, AppTeamActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            } else if (view.getId() == R.id.home_manager_service) {
                Intent intent = new Intent();
                intent.setClass(this, AppAboutActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            } else if (view.getId() == R.id.home_manager_info) {
                Intent intent = new Intent();
                intent.setClass(this, AppExplanationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            } else if (view.getId() == R.id.home_manager_feedback) {
                Intent intent = new Intent();
                intent.setClass(this, AppFeedbackActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            } else if (view.getId() == R.id.home_manager_downloadmanager) {
                Intent intent = new Intent();
                intent.setClass(this, DownloadManagerActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            } else if (view.getId() == R.id.home_usermenu_avatar) {
                Intent intent = new Intent();
                intent.setClass(this, AvatarChangeActivity.class);
                // Started for a result so onActivityResult can reload the avatar when that screen
                // returns result 1.
                startActivityForResult(intent, AvatarChangeActivity.AvatarResultCode);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            } else if (view.getId() == R.id.pwd_action) {
                // Checks run in order: old password empty, then new password empty, then a
                // mismatch with the repeat field; only the first failure is reported.
                String old = pwd_old.getText().toString();
                String password = pwd_new.getText().toString();
                String rePassword = pwd_re.getText().toString();
                if (TextUtils.isEmpty(old)) {
                    Toast.makeText(this, "旧密码不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
                } else if (!rePassword.equals(password)) {
                    Toast.makeText(this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
                } else {
                    // A non-cancelable spinner blocks input until the server answers, so the
                    // button can't be sent twice.
                    final ProgressDialog m_pDialog = new ProgressDialog(this);
                    m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    m_pDialog.setTitle("Tip");
                    m_pDialog.setMessage("Loading...");
                    m_pDialog.setIndeterminate(true);
                    m_pDialog.setCancelable(false);
                    m_pDialog.show();
                    // The server checks the old password; a wrong one arrives as an exception
                    // whose message is shown in the failure toast.
                    AVUser.getCurrentUser().updatePasswordInBackground(old, password, new UpdatePasswordCallback() {
                        @Override
                        public void done(AVException e) {
                            m_pDialog.dismiss();
                            if (e == null) {
                                Toast.makeText(HomeActivity.this, "密码修改成功，请重新登录！", Toast.LENGTH_SHORT).show();

                                // After a successful change this screen is finished and
                                // LoginActivity is opened, so the user signs in again with the new
                                // password.
                                Intent intent = new Intent();
                                intent.setClass( HomeActivity.this, LoginActivity.class );
                                startActivity(intent);
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                finish();
                            } else {
                                //操作失败
                                Toast.makeText(HomeActivity.this, "密码修改失败 -> " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }else if( view.getId() == R.id.setting_exit ){
                // Ends the session before opening login, so initApp would send the user back to
                // login on the next launch.
                AVUser.logOut();
                Intent intent = new Intent();
                intent.setClass( this, LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }else if( view.getId() == R.id.home_download ){
                Intent intent = new Intent();
                intent.setClass( this, DownloadSingleActivity.class );
                // Passes the selected menu index (0..5) so the download screen knows which section
                // the user was in.
                intent.putExtra( "menuIndex",currentMenuIndex );
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }else if( view.getId() == R.id.home_pay ){
                Intent intent = new Intent();
                intent.setClass( this, PayActivity.class );
                // Started for a result; PAY_RESULT_SUCCESS coming back reloads the VIP views.
                startActivityForResult( intent,PayRequestCode );
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        }
    }

    /**
     * Handles a menu switch on the main thread; msg.what must be 0..5 or the menuViews lookup
     * throws. It moves the highlight, swaps the visible panel, sets the title and download button,
     * and for menus 1 to 4 starts the first load of that grid.
     */
    Handler switchMenuHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int menuIndex = msg.what;
            // Recorded before the panel switch, so a later download click passes this index.
            currentMenuIndex = menuIndex;

            // The first switch has nothing to clear, so the null check only skips that first call.
            if( currentMenuView != null ){
                currentMenuView.setBackgroundResource(R.color.color_homeMenu_unSelect);
            }
            // The new entry is highlighted with a fixed holo blue; the previous one goes back to
            // the unselected color.
            currentMenuView = menuViews[menuIndex];
            currentMenuView.setBackgroundResource(android.R.color.holo_blue_light);

            // Only one panel is visible at a time: the previous one is hidden before the case
            // below picks the next.
            if( currentRefreshView != null ){
                currentRefreshView.setVisibility(View.GONE);
            }
            // Menu 0 is the user center and menu 5 the manager panel; menus 1 to 4 show grid slots
            // 0 to 3. Menu 1 always shows the download button, menus 2 to 4 only for VIP users.
            switch ( menuIndex ){
                case 0:
                    contentTitleText.setText("个人中心");
                    currentRefreshView = userCenterView;
                    downloadBtn.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    contentTitleText.setText("多媒体训练舱");
                    currentRefreshView = contentViews[0];
                    downloadBtn.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    contentTitleText.setText("斜弱视训练舱");
                    currentRefreshView = contentViews[1];
                    // Uses the cached isVIP, so the button can lag until loadVipInfo has finished.
                    downloadBtn.setVisibility( isVIP ? View.VISIBLE : View.INVISIBLE );
                    break;
                case 3:
                    contentTitleText.setText("近视训练舱");
                    currentRefreshView = contentViews[2];
                    downloadBtn.setVisibility( isVIP ? View.VISIBLE : View.INVISIBLE );
                    break;
                case 4:
                    contentTitleText.setText("视功能训练舱");
                    currentRefreshView = contentViews[3];
                    downloadBtn.setVisibility( isVIP ? View.VISIBLE : View.INVISIBLE );
                    break;
                case 5:
                    contentTitleText.setText("管理舱");
                    currentRefreshView = managerView;
                    downloadBtn.setVisibility( View.INVISIBLE );
                    break;
            }
            // Every case sets currentRefreshView, so it is non-null here for indices 0..5.
            currentRefreshView.setVisibility(View.VISIBLE);
            // Only menus 1 to 4 have grids. Example: menu 3 checks and sets contentsLoadFlag[2]
            // and then calls loadData(3). The flag is set even if loadData then stops on the VIP
            // check, so only a swipe refresh retries.
            if( menuIndex != 0 && menuIndex != 5 ){
                if(  !contentsLoadFlag[menuIndex-1] ) {
                    //load content
                    contentsLoadFlag[menuIndex - 1] = true;
                    loadData(menuIndex);
                }
            }
        }
    };

    /**
     * Switches the user-center sub-page; msg.what is 1..3 and is turned into array index 0..2. It
     * swaps the tab color and shows the matching content view.
     */
    Handler switchUserMenuHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int menuIndex = msg.what;

            if( currentUserMenuView != null ){
                currentUserMenuView.setBackgroundResource(R.color.color_homeMe_unSelect);
            }
            // Example: message 2 selects userMenuViews[1] and userMenuContents[1].
            currentUserMenuView = userMenuViews[menuIndex-1];
            currentUserMenuView.setBackgroundResource(R.color.color_homeMe_select);

            if( currentUserMenu != null ){
                currentUserMenu.setVisibility(View.GONE);
            }
            currentUserMenu = userMenuContents[menuIndex-1];
            currentUserMenu.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Returns the int value of the static field named variableName in class c, for example an R.id
     * field. Any failure (missing field, wrong type) is logged and -1 is returned.
     */
    public static int getResId(String variableName, Class<?> c) {
        int resid = -1;
        try {
            Field idField = c.getDeclaredField(variableName);
            // For a static field the object argument to getInt is ignored, so passing the Field
            // itself works.
            resid = idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resid;
    }

    /**
     * Loads videos for menu index 1..4 into grid slot menuIndex-1; 0 and 5 return at once. Menus 2
     * to 4 require isVIP on the current user object; otherwise a message is shown and the spinner
     * stopped. Results go to setGridData on success.
     */
    void loadData(final int menuIndex){
        if( menuIndex == 0 || menuIndex == 5 ){
            return;
        }
        // Reads isVIP straight from the user object, not the cached field, so a background fetch
        // result is seen here without waiting for loadVipInfo.
        if( menuIndex!=1 && !AVUser.getCurrentUser().getBoolean("isVIP") ){
            contentLoadingViews[menuIndex-1].setText("你还没有购买VIP，请在个人资料中购买VIP后，方可训练！ ");
            contentRefreshViews[menuIndex-1].setRefreshing(false);
            return;
        }

        // Queries the "VR_Videos" class; every path in the callback stops the refresh spinner.
        AVQuery<AVObject> movieQuery = new AVQuery<AVObject>("VR_Videos");
        // The resource type is the menu index minus 2: menu 1 queries -1, menu 2 queries 0, menu 4
        // queries 2.
        movieQuery.whereEqualTo( "resourceType",menuIndex-2 );
        movieQuery.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> avObjects, AVException avException) {
                if (avException == null) {
                    // Success fills the grid first and then stops the spinner; failure only
                    // changes the loading text and keeps the previous list.
                    setGridData(menuIndex,avObjects);
                    contentRefreshViews[menuIndex-1].setRefreshing(false);
                }else{
                    //loading failed
                    contentLoadingViews[menuIndex-1].setText("加载失败！");
                    // The loading text changes, but its visibility is left as it was, so after an
                    // earlier success it stays hidden.
                    contentRefreshViews[menuIndex-1].setRefreshing(false);
                }
            }
        });
    }

    /**
     * Rebuilds grid slot menuIndex-1 from the query results and shows the grid. A null list or a
     * menu without a grid (0 or 5) changes nothing; an empty list leaves an empty grid.
     */
    void setGridData( int menuIndex,List<AVObject> avObjects ){
        if( avObjects == null || menuIndex == 0 || menuIndex == 5 ){
            return;
        }
        // Hides the loading text and shows the refresh layout, so the grid replaces the
        // placeholder.
        contentLoadingViews[menuIndex-1].setVisibility(View.GONE);
        contentRefreshViews[menuIndex-1].setVisibility(View.VISIBLE);
        // A new list replaces the old one instead of being appended to, so a refresh never
        // duplicates items.
        listItems.set( menuIndex-1,new ArrayList<HomeDataItemEntity>() );
        for( int i=0;i<avObjects.size();i++ ){
            AVObject avObject = avObjects.get(i);
            String icon = null,video = null;
            // Icon and video URLs stay null when the record lacks that file; the image loader then
            // gets a null URL for that cell.
            if( avObject.containsKey("icon") ){
                icon = avObject.getAVFile("icon").getUrl();
            }
            if( avObject.containsKey("video") ){
                video = avObject.getAVFile("video").getUrl();
            }
            // The AVObject is kept with each item so a tap can open the detail screen for that
            // record.
            listItems.get( menuIndex-1 ).add( new HomeDataItemEntity(avObject,avObject.getString("name"),icon,video) );
        }
        // Each grid's adapter is the ImageAdapter set in onCreate, so the cast holds; the notify
        // makes it reread the new list.
        ImageAdapter adapter = (ImageAdapter) contentGridViews[menuIndex-1].getAdapter();
        adapter.notifyDataSetChanged();
        contentGridViews[menuIndex-1].setVisibility(View.VISIBLE);
    }

    /**
     * Opens DetailActivity for the tapped cell; listItemsIndex is the 0-based grid slot, not the
     * menu index.
     */
    void enterVideoDetail( int listItemsIndex,int position ){
        // position comes from the grid's click, so it is within the list the adapter last
        // reported.
        AVObject avObject = listItems.get( listItemsIndex ).get( position ).avObject;
        // An item with no AVObject gets an error toast and nothing opens; items built by
        // setGridData always carry one.
        if( avObject == null ){
            Toast.makeText( this,"Error! the video objectId is Empty!",Toast.LENGTH_SHORT ).show();
        }else{
            Intent intent = new Intent();
            intent.setClass(this, DetailActivity.class);
            intent.putExtra( "avObject",avObject );

            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * Feeds one grid from listItems.get(menuIndex), read fresh on every call, so replacing that
     * list plus notifyDataSetChanged is enough to refresh it. Each cell shows the item's title and
     * loads its icon URL.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Here menuIndex is the 0-based grid slot (0..3), set from the loop in onCreate, unlike
         * the 1-based menu index used elsewhere.
         */
        private int menuIndex = -1;

        public ImageAdapter( Context c,int menuIndex ){
            inflater = LayoutInflater.from( c );
            this.menuIndex = menuIndex;
        }

        public int getCount() {
            // listItems is filled with four lists in onCreate, so the null branch is not reached
            // after that.
            return listItems != null ? listItems.get(menuIndex).size() : 0;
        }

        public Object getItem(int i){
            return null;
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses recycled cells through a holder stored in the view tag, so findViewById runs only
         * when a new cell is inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewEntity item;
            // A new cell is inflated without a parent and given a holder; a recycled cell gets its
            // holder back from the tag.
            if( convertView == null ){
                convertView = inflater.inflate(R.layout.home_content_item,null);
                item = new ItemViewEntity();
                item.imageView = (ImageView) convertView.findViewById( R.id.home_item_image );
                item.title = (TextView) convertView.findViewById( R.id.home_item_title );
                convertView.setTag(item);
            }else{
                item = (ItemViewEntity) convertView.getTag();
            }
            // Title and image are set on every call, because a recycled cell still shows the
            // previous item's content.
            item.title.setText( listItems.get(menuIndex).get(position).title );

            // EXACTLY scales each image to the cell size; together with the memory and disk cache
            // this keeps scrolling from downloading again.
            DisplayImageOptions options= new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage( listItems.get(menuIndex).get(position).imageUrl,item.imageView,options );

            return convertView;
        }

        /**
         * Holds a cell's two child views so they are looked up once per inflated cell.
         */
        class ItemViewEntity{
            public TextView title;
            public ImageView imageView;
        }
    }

    /**
     * One video entry in a grid: its name, icon URL, video URL and the source AVObject passed on
     * to DetailActivity. Its fields are private but read directly by HomeActivity and
     * ImageAdapter, which Java allows inside one top-level class.
     */
    public class HomeDataItemEntity{
        private String title;
        private String imageUrl;
        private String videoUrl;
        //extend for data object
        private AVObject avObject;

        public HomeDataItemEntity( AVObject obj,String t,String url,String vUrl ){
            avObject = obj;
            title = t;
            imageUrl = url;
            videoUrl = vUrl;
        }
    }
}
