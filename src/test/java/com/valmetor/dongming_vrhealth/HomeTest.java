/*
 * Exercises HomeActivity: the cabin grids and their VIP lock, the personal centre (nickname, VIP
 * validity, password, settings), the version check and the hand-offs to the download and pay
 * screens. Videos are saved before home is built, or before a refresh or a tab click, because a
 * grid only shows what the store held when it loaded. Checks on the stored user go through stored,
 * which logs in again so the values come from the store and not from the in-memory current user.
 * Dialog clicks and async saves are followed by idle before their results are checked.
 */
package com.valmetor.dongming_vrhealth;

import static com.valmetor.dongming_vrhealth.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Joins every grid item's title with a trailing ";", so one item gives "app;". The grid view
     * id is looked up by name as home_content_ plus the grid index.
     */
    static String gridTitles(HomeActivity home, int grid) {
        GridView view = (GridView) home.findViewById(HomeActivity.getResId("home_content_" + grid, R.id.class));
        String titles = "";
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            titles += ((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.home_item_title)).getText() + ";";
        }
        return titles;
    }

    /** The current user as the backend stores it. */
    static AVUser stored() {
        // Logging in again fetches the user from the store, so reads show what was saved rather
        // than local edits.
        login(PHONE, "pw");
        return AVUser.getCurrentUser();
    }

    @Test
    public void cabinsListTheirVideosAndLockForNonVip() {
        // A long -1 lands in the first grid just like the int -1 used elsewhere.
        save("VR_Videos", "name", "app", "resourceType", -1L);
        save("VR_Videos", "name", "squint", "resourceType", 0);
        HomeActivity home = home();
        assertEquals("多媒体训练舱", text(home, R.id.home_content_title));
        // Only the type -1 object is in the first grid; squint (type 0) is not.
        assertEquals("app;", gridTitles(home, 0));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_download).getVisibility());

        click(home, R.id.home_menu_2);
        // A non-VIP user opening the second cabin sees a VIP message instead of the grid, and the
        // download button stays hidden even after a refresh.
        assertTrue(text(home, R.id.home_content_loading_1).contains("VIP"));
        refresh(home, R.id.home_content_refreshlayout_1);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.home_download).getVisibility());

        save("VR_Videos", "name", "app2", "resourceType", -1);
        refresh(home, R.id.home_content_refreshlayout_0);
        // After the refresh the grid gives "app;app2;", which split on ";" yields 2 entries
        // because the trailing empty string is dropped.
        assertEquals(2, gridTitles(home, 0).split(";").length);
    }

    @Test
    public void vipSeesLockedCabinsAndFailedLoadIsShown() {
        HomeActivity home = home("isVIP", true, "vipValidity", new Date(System.currentTimeMillis() + 30 * DAY));
        // With no videos saved, the first grid shows the load-failed text.
        assertEquals("加载失败！", text(home, R.id.home_content_loading_0));
        refresh(home, R.id.home_content_refreshlayout_0);
        // This video is saved after home was built, yet it is listed once the third menu is
        // clicked, so that grid loads when its tab is opened.
        save("VR_Videos", "name", "myopia", "resourceType", 1);
        click(home, R.id.home_menu_3);
        assertEquals("myopia;", gridTitles(home, 2));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_download).getVisibility());
    }

    @Test
    public void gridItemOpensDetailWithItsObjectAndIcon() {
        AVObject video = save("VR_Videos", "name", "app", "resourceType", -1, "icon", new AVFile("app.png", PNG));
        HomeActivity home = home();
        GridView grid = (GridView) home.findViewById(R.id.home_content_0);
        View item = grid.getAdapter().getView(0, null, grid);
        // The grid item shows the saved icon.
        assertNotNull(shown(item.findViewById(R.id.home_item_image)));
        grid.performItemClick(item, 0, 0);
        Intent intent = next(home);
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail intent carries the AVObject as a parcelable under "avObject", with the same
        // object id.
        assertEquals(video.getObjectId(), ((AVObject) intent.getParcelableExtra("avObject")).getObjectId());
        // The detail screen also shows the icon taken from the passed object.
        assertNotNull(shown(Robolectric.buildActivity(DetailActivity.class, intent).setup().get().findViewById(R.id.detail_icon)));
    }

    @Test
    public void personalCentreShowsUserAndChangesNickname() {
        HomeActivity home = home("nickName", "Ming");
        click(home, R.id.home_menu_0);
        click(home, R.id.user_menu_1);
        assertEquals("Ming", text(home, R.id.home_user_nick));
        assertEquals(PHONE, text(home, R.id.home_user_phone));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_pay).getVisibility());
        // For a non-VIP user the pay button is shown and the validity date is gone.
        assertEquals(View.GONE, home.findViewById(R.id.home_vip_dateText).getVisibility());

        home.findViewById(R.id.home_user_nick).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with an empty field is refused with a toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("昵称不能空！", toast());

        home.findViewById(R.id.home_user_nick).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Dong");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Dong", text(home, R.id.home_user_nick));
        assertEquals("Dong", text(home, R.id.home_avatar_nick));
        // A valid name updates both nickname labels and the stored user.
        assertEquals("Dong", stored().getString("nickName"));
    }

    @Test
    public void vipShowsValidityAndExpiredVipIsReset() {
        Date until = new Date(System.currentTimeMillis() + 30 * DAY);
        HomeActivity home = home("isVIP", true, "vipValidity", until);
        // For a VIP the validity is shown in parentheses as yyyy-MM-dd, and pay is hidden.
        assertEquals("(有效期至" + new SimpleDateFormat("yyyy-MM-dd").format(until) + ")", text(home, R.id.home_vip_dateText));
        assertEquals(View.GONE, home.findViewById(R.id.home_pay).getVisibility());

        // Sets the validity to yesterday and saves it, so the next home screen finds the VIP
        // expired.
        AVUser.getCurrentUser().put("vipValidity", new Date(System.currentTimeMillis() - DAY));
        AVUser.getCurrentUser().saveInBackground();
        HomeActivity again = Robolectric.setupActivity(HomeActivity.class);
        idle();
        assertEquals("会员已过期", toast());
        assertEquals(View.VISIBLE, again.findViewById(R.id.home_pay).getVisibility());
        // Expiry clears isVIP in the store, shows pay again and hides the download button on the
        // VIP cabin.
        assertFalse(stored().getBoolean("isVIP"));
        click(again, R.id.home_menu_3);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.home_download).getVisibility());
    }

    @Test
    public void changePasswordRefusesThenSucceeds() {
        HomeActivity home = home();
        click(home, R.id.home_menu_0);
        click(home, R.id.user_menu_2);
        // The checks run in order: empty old password, empty new password, mismatch, then the
        // server.
        click(home, R.id.pwd_action);
        assertEquals("旧密码不能为空", toast());
        type(home, R.id.pwd_old, "bad");
        click(home, R.id.pwd_action);
        assertEquals("新密码不能为空", toast());
        type(home, R.id.pwd_new, "pw2");
        type(home, R.id.pwd_re, "pw3");
        click(home, R.id.pwd_action);
        assertEquals("两次输入密码不一致", toast());
        type(home, R.id.pwd_re, "pw2");
        click(home, R.id.pwd_action);
        // A wrong old password fails on the server: the toast starts with the failure text, the
        // progress dialog is closed and no screen is started.
        assertTrue(toast().startsWith("密码修改失败"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextClass(home));

        type(home, R.id.pwd_old, "pw");
        click(home, R.id.pwd_action);
        // Success sends the user back to LoginActivity; logging in with pw2 below proves the
        // stored password changed.
        assertEquals("密码修改成功，请重新登录！", toast());
        assertEquals(LoginActivity.class.getName(), nextClass(home));
        AVUser.logOut();
        login(PHONE, "pw2");
        assertEquals(PHONE, AVUser.getCurrentUser().getMobilePhoneNumber());
    }

    @Test
    public void settingsShowSaveAndExit() {
        HomeActivity home = home();
        click(home, R.id.home_menu_0);
        click(home, R.id.user_menu_3);
        CheckBox update = (CheckBox) home.findViewById(R.id.setting_update);
        CheckBox wifi = (CheckBox) home.findViewById(R.id.setting_wifi);
        // Both settings default to checked.
        assertTrue(update.isChecked() && wifi.isChecked());
        wifi.performClick();
        // Unticking wifi writes setting_useWifi false at once.
        assertFalse(prefs(HomeActivity.DB_SYSTEM_NAME).getBoolean("setting_useWifi", true));

        HomeActivity again = Robolectric.setupActivity(HomeActivity.class);
        idle();
        click(again, R.id.home_menu_0);
        click(again, R.id.user_menu_3);
        // A new home screen reads the saved setting back.
        assertFalse(((CheckBox) again.findViewById(R.id.setting_wifi)).isChecked());
        click(again, R.id.setting_exit);
        // Exit logs the user out and opens the login screen.
        assertNull(AVUser.getCurrentUser());
        assertEquals(LoginActivity.class.getName(), nextClass(again));
    }

    @Test
    public void newerVersionOffersUpdateUnlessUpdatesAreOff() {
        // LatestVersion 2 is newer than the installed build, so home offers an update on start.
        save("AppVersion", "LatestVersion", 2, "LatestApp", new AVFile("update.apk", new byte[10]));
        HomeActivity home = home();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有新版本，是否更新？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager manager = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // Accepting enqueues one DownloadManager request and writes a download record flagged
        // isUpdateVersion.
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertTrue(prefs(DownloadManagerActivity.DOWNLOAD_DB_NAME).getAll().values().iterator().next()
                .toString().contains("isUpdateVersion"));

        // Clears the recorded dialogs, so the null check below only sees dialogs from the next
        // home screen.
        ShadowAlertDialog.reset();
        // With setting_receiveUpdate off, no update dialog appears.
        prefs(HomeActivity.DB_SYSTEM_NAME).edit().putBoolean("setting_receiveUpdate", false).commit();
        Robolectric.setupActivity(HomeActivity.class);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadAndPayButtonsHandOff() {
        HomeActivity home = home();
        click(home, R.id.home_download);
        Intent intent = next(home);
        assertEquals(DownloadSingleActivity.class.getName(), intent.getComponent().getClassName());
        // The download button passes menuIndex 1 for the first cabin, which is the one shown at
        // start.
        assertEquals(1, intent.getIntExtra("menuIndex", -1));

        click(home, R.id.home_menu_0);
        click(home, R.id.home_pay);
        // Pay is started for a result, so home can refresh when it returns.
        intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        // Marks the local user as VIP before delivering PAY_RESULT_SUCCESS; home then shows the
        // validity date and hides pay, so it rereads the current user on that result.
        AVUser.getCurrentUser().put("isVIP", true);
        AVUser.getCurrentUser().put("vipValidity", new Date(System.currentTimeMillis() + DAY));
        shadowOf(home).receiveResult(intent, HomeActivity.PAY_RESULT_SUCCESS, null);
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.home_pay).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_vip_dateText).getVisibility());
    }
}
