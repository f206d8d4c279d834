/*
 * Checks DownloadManagerActivity and DownloadSingleActivity against three downloads started from
 * DetailActivity before each test. They are a type-0 video, a type-1 item that never finishes and
 * a type -1 app. Progress and completion are fed through report with the saved download ids. The
 * tests then read the task and history lists, the JSON records in the download prefs and the
 * intents that a finished row starts. The wifi-only setting is switched off first, so the
 * downloads enqueue without any network setup.
 */
package com.valmetor.dongming_vrhealth;

import static com.valmetor.dongming_vrhealth.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVFile;
import com.valmetor.dongming_vrhealth.player.BasePlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Download ids returned by download for the three items; report and request address each item
     * by these ids.
     */
    long video, myopia, app;

    /** Records made by DetailActivity's download, as HomeActivity hands it the object. */
    static long download(String name, int resourceType, String file) {
        // PlayMode 1 and packageName are saved on every object, so a finished video opens its
        // local file and the app row can be matched to a launcher.
        Intent intent = new Intent().putExtra("avObject", save("VR_Videos", "name", name, "resourceType", resourceType,
                "duration", 60, "PlayMode", 1, "packageName", "com.example.game", "resourceFile", new AVFile(file, new byte[1])));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        click(detail, R.id.detail_download);
        // The id is read from the activity after the click, so it is only meaningful if the click
        // enqueued a download.
        return detail.download_id;
    }

    /**
     * Finds a list row by its download_item_name text, building each row through the adapter;
     * returns null when no row matches.
     */
    static View row(Activity activity, int list, String name) {
        ListView view = (ListView) activity.findViewById(list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            if (name.equals(((TextView) row.findViewById(R.id.download_item_name)).getText().toString())) return row;
        }
        return null;
    }

    static int count(Activity activity, int list) {
        return ((ListView) activity.findViewById(list)).getAdapter().getCount();
    }

    @Before
    public void downloadThree() {
        // With wifi-only off, the requests allow every network type, as the ~0 check in the first
        // test shows.
        prefs(HomeActivity.DB_SYSTEM_NAME).edit().putBoolean("setting_useWifi", false).commit();
        video = download("Squint", 0, "a.mp4");
        myopia = download("Myopia", 1, "b");
        app = download("Game", -1, "c.apk");
    }

    /**
     * The manager is set up before the reports, so its lists are updated while it is open rather
     * than loaded already finished.
     */
    DownloadManagerActivity managerWithVideoAndAppDone() {
        DownloadManagerActivity manager = Robolectric.setupActivity(DownloadManagerActivity.class);
        report(video, 5, 5, DownloadManager.STATUS_SUCCESSFUL);
        report(app, 5, 5, DownloadManager.STATUS_SUCCESSFUL);
        return manager;
    }

    @Test
    public void managerTracksProgressAndMovesFinishedToHistory() {
        DownloadManagerActivity manager = Robolectric.setupActivity(DownloadManagerActivity.class);
        // All three start as tasks and none as history.
        assertEquals(3, count(manager, R.id.download_task_list));
        assertEquals(0, count(manager, R.id.download_history_list));
        report(myopia, 512, 2048, DownloadManager.STATUS_RUNNING);
        // 512 of 2048 bytes is shown as "25%".
        assertEquals("25%", ((TextView) row(manager, R.id.download_task_list, "Myopia").findViewById(R.id.download_item_progress)).getText());
        // ~0 has every bit set, meaning no network restriction, because the wifi-only setting was
        // turned off.
        assertEquals(~0, request(myopia).getAllowedNetworkTypes());
        // A failed download stays in the task list: after the video completes, the count of 2 is
        // Myopia plus Game.
        report(myopia, 512, 2048, DownloadManager.STATUS_FAILED);

        report(video, 5, 5, DownloadManager.STATUS_SUCCESSFUL);
        // Completing the video moves it from tasks (3 to 2) to history (0 to 1).
        assertEquals(2, count(manager, R.id.download_task_list));
        assertEquals(1, count(manager, R.id.download_history_list));
        // Records are keyed by the download id as a string; the finished one holds isComplete and
        // a savePath ending in that id.
        JSONObject record = JSONObject.parseObject(prefs(DownloadManagerActivity.DOWNLOAD_DB_NAME).getString("" + video, null));
        assertTrue(record.getBoolean("isComplete"));
        assertTrue(record.getString("savePath").endsWith("/" + video));

        click(manager, R.id.downloadmanager_history);
        // The history tab shows its own refresh layout and hides the task list's.
        assertEquals(View.VISIBLE, manager.findViewById(R.id.download_history_list_refresh).getVisibility());
        assertEquals(View.GONE, manager.findViewById(R.id.download_task_list_refresh).getVisibility());
        click(manager, R.id.downloadmanager_back);
        assertTrue(manager.isFinishing());
    }

    @Test
    public void cabinListsOnlyItsFinishedDownloads() {
        managerWithVideoAndAppDone().finish();
        // Two complete type-0 records written by hand, one flagged isUpdateVersion; neither shows
        // up in the list below.
        prefs(DownloadManagerActivity.DOWNLOAD_DB_NAME).edit()
                .putString("90", "{\"resourceType\":0,\"isComplete\":true,\"isUpdateVersion\":true}")
                .putString("91", "{\"resourceType\":0,\"isComplete\":true}").commit();
        DownloadSingleActivity single = Robolectric.buildActivity(DownloadSingleActivity.class,
                new Intent().putExtra("menuIndex", 2)).setup().get();
        // With menuIndex 2 only Squint is listed; the app, the unfinished Myopia and both
        // hand-written records are left out.
        assertEquals(1, count(single, R.id.download_single_listview));
        assertTrue(row(single, R.id.download_single_listview, "Squint") != null);
        click(single, R.id.download_single_back);
        assertTrue(single.isFinishing());

        // Started without a menuIndex extra, the screen only toasts "error!".
        Robolectric.setupActivity(DownloadSingleActivity.class);
        assertEquals("error!", toast());
    }

    @Test
    public void finishedRowsOpenTheirFiles() {
        DownloadManagerActivity manager = managerWithVideoAndAppDone();
        row(manager, R.id.download_history_list, "Squint").performClick();
        Intent play = next(manager);
        assertEquals(BasePlayerActivity.class.getName(), play.getComponent().getClassName());
        // The finished video opens the player in PlayMode 1 with its local path, which ends in the
        // download id.
        assertEquals(1, play.getIntExtra("PlayMode", 0));
        assertTrue(play.getStringExtra("VideoPath").endsWith("/" + video));

        row(manager, R.id.download_history_list, "Game").performClick();
        // While no launcher is registered for its package, the app row opens the installer.
        Intent install = next(manager);
        assertEquals("application/vnd.android.package-archive", install.getType());

        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "com.example.game";
        game.activityInfo.name = "com.example.game.Main";
        // Registers a launcher activity for com.example.game, so the package counts as installed.
        shadowOf(manager.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), game);
        row(manager, R.id.download_history_list, "Game").performClick();
        // Now the same row launches the app's main activity instead of installing it.
        assertEquals("com.example.game.Main", next(manager).getComponent().getClassName());
        // Rows of unfinished downloads get no click action.
        assertFalse(row(manager, R.id.download_task_list, "Myopia").hasOnClickListeners());
    }
}
