/*
 * Drives DetailActivity through Robolectric against objects saved with the Backend helpers. It
 * checks the info tabs, pictures, comments, the download flow and the hand-off to play or install.
 * Each test saves a VR_Videos object, opens a detail screen on it, clicks views and feeds
 * DownloadManager status through report. It then reads back labels, toasts and started intents.
 * Download tests call onWifi or network first, because the download button looks at the connection
 * before enqueuing. Progress labels only change after a report call, so each progress assertion
 * must follow the report it depends on.
 */
package com.valmetor.dongming_vrhealth;

import static com.valmetor.dongming_vrhealth.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.valmetor.dongming_vrhealth.player.BasePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * Saves a default video of the given resourceType, then applies fields as alternating name and
     * value pairs, so video(0, "PlayMode", 1) overrides PlayMode only. An odd-length fields array
     * throws on the missing value. The 2,500,000-byte file and the 3725-second duration give the
     * size and time labels known values.
     */
    static AVObject video(int resourceType, Object... fields) {
        AVObject video = save("VR_Videos", "name", "Focus", "desc", "Follow the dot", "resourceType", resourceType,
                "duration", 3725, "PlayMode", 0, "resourceFile", new AVFile("focus.mp4", new byte[2500000]));
        for (int i = 0; i < fields.length; i += 2) {
            video.put((String) fields[i], fields[i + 1]);
        }
        // Saves again so that the overridden fields reach the store as well as the returned
        // object.
        video.saveInBackground();
        return video;
    }

    /**
     * Reads a view's background colour; it assumes the background is a ColorDrawable and throws
     * ClassCastException otherwise.
     */
    static int colorOf(DetailActivity detail, int id) {
        return ((ColorDrawable) detail.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void showsInfoAndSwitchesTabs() {
        DetailActivity detail = detail(video(0));
        assertEquals("Focus", text(detail, R.id.detail_name));
        assertEquals("Follow the dot", text(detail, R.id.detail_desc));
        // 2,500,000 bytes is shown as a whole number of megabytes, "2MB".
        assertEquals("2MB", text(detail, R.id.detail_size));
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds, which the label shows as h:mm:ss,
        // "1:02:05".
        assertEquals("1:02:05", text(detail, R.id.detail_duration));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_menucontent_desc).getVisibility());

        click(detail, R.id.detail_menu_picture);
        assertEquals(View.GONE, detail.findViewById(R.id.detail_menucontent_desc).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_menucontent_pictures).getVisibility());
        // The selected tab is told apart only by colour, so its background must differ from the
        // description tab's.
        assertTrue(colorOf(detail, R.id.detail_menu_picture) != colorOf(detail, R.id.detail_menu_desc));
    }

    @Test
    public void appHasNoDurationAndInstallsInsteadOfPlaying() {
        DetailActivity detail = detail(video(-1));
        // Type -1 marks an app, which has no duration, so the label is INVISIBLE (keeping its
        // space) rather than GONE.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.detail_duration).getVisibility());
        assertEquals("安装", text(detail, R.id.textView12));
        onWifi();
        // A finished download of a different object must not count as this app's package, so
        // pressing play still reports that it is not downloaded.
        report(DownloadsTest.download("Other", 0, "o.mp4"), 1, 1, DownloadManager.STATUS_SUCCESSFUL);
        click(detail, R.id.detail_play);
        assertEquals("安装包未下载", toast());
    }

    @Test
    public void picturesTabLoadsTheObjectsPictures() {
        AVObject video = video(0);
        // Two pictures point at this object and one at "other"; the pager must count only the two
        // whose resourceId matches.
        save("VR_ResourcesPicture", "resourceId", video.getObjectId(), "picture", new AVFile("a.png", new byte[1]));
        save("VR_ResourcesPicture", "resourceId", video.getObjectId(), "picture", new AVFile("b.png", new byte[1]));
        save("VR_ResourcesPicture", "resourceId", "other", "picture", new AVFile("c.png", new byte[1]));
        DetailActivity detail = detail(video);
        click(detail, R.id.detail_menu_picture);
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.detail_menucontent_pictures_viewpager)).getAdapter().getCount());
    }

    @Test
    public void commentsLoadReloadAndAreWritten() {
        AVObject video = video(0);
        DetailActivity detail = detail(video);
        ListView list = (ListView) detail.findViewById(R.id.detail_menucontent_comments_listview);
        click(detail, R.id.detail_menu_comment);
        // Opening the comments tab on an object with no comments gives an empty list rather than
        // failing.
        assertEquals(0, list.getAdapter().getCount());

        save("VR_ResourceComment", "resourceId", video.getObjectId(), "username", "Ann", "content", "Good");
        // The comment saved above only appears once the pull-to-refresh reloads the list.
        refresh(detail, R.id.detail_menucontent_comments_refresh);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Good", ((TextView) row.findViewById(R.id.comment_item_content)).getText().toString());

        click(detail, R.id.detail_comment);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.comment_add_view).getVisibility());
        click(detail, R.id.comment_add_view_send);
        // An empty comment is refused with a toast, and nothing is added, as the count of 2 below
        // shows.
        assertEquals("内容不能为空", toast());
        type(detail, R.id.comment_add_view_text, "Helps");
        // The author name shown on a new comment comes from the current user's nickName, so it is
        // set before sending.
        AVUser.getCurrentUser().put("nickName", "Ann");
        click(detail, R.id.comment_add_view_send);
        assertEquals("评论成功", toast());
        // Two rows: the refreshed comment plus the one just sent, which appears without another
        // refresh; both carry the name Ann.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertEquals("Ann", ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.comment_item_name)).getText().toString());
        }
    }

    @Test
    public void downloadShowsProgressAndCompletes() {
        DetailActivity detail = detail(video(0));
        // The wifi-only setting is left on in this test, so a mobile connection gets the
        // Wi-Fi-only toast and no request.
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        click(detail, R.id.detail_download);
        assertEquals("只能在Wifi网络下载，如需调整请更改设置！", toast());

        onWifi();
        click(detail, R.id.detail_download);
        assertEquals("下载中", text(detail, R.id.textView11));
        // The file goes to vr_health/download, named after the object id plus .mp4;
        // LegacyStorageDownloadRequest lets that public path through.
        assertTrue(request(-1).getDestination().getPath().endsWith("vr_health/download/" + detail.detailObject.getObjectId() + ".mp4"));
        // One record is written to the download prefs as soon as the request is enqueued.
        assertEquals(1, prefs(DownloadManagerActivity.DOWNLOAD_DB_NAME).getAll().size());
        click(detail, R.id.detail_download);
        // A second click while running only toasts that the download is in progress and adds no
        // request.
        assertEquals("下载中...", toast());
        // A fresh activity on the same intent must rebuild the in-progress state from the saved
        // record and keep the download button disabled.
        detail = Robolectric.buildActivity(DetailActivity.class, detail.getIntent()).setup().get();
        assertEquals("下载中", text(detail, R.id.textView11));
        assertFalse(detail.findViewById(R.id.detail_download).isEnabled());

        // Moves the last sample time back 2 seconds, so the next report measures speed over 2000
        // ms.
        detail.lastDownloadTime -= 2000;
        report(-1, 1000000, 2000000, DownloadManager.STATUS_RUNNING);
        // 1,000,000 bytes in 2 seconds is 500,000 bytes per second, shown as "500kb/s"; 1,000,000
        // of 2,000,000 bytes is "50%".
        assertEquals("500kb/s | 50%", text(detail, R.id.detail_progress_text));
        report(-1, 2000000, 2000000, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("已完成", text(detail, R.id.textView11));
        click(detail, R.id.detail_download);
        // Once complete, the download button only toasts that the resource is already downloaded.
        assertEquals("资源已下载", toast());
    }

    @Test
    public void downloadWithoutResourceFileIsRefused() {
        // Saved without a resourceFile, so the size reads "0MB" and the download is refused with a
        // toast.
        DetailActivity detail = detail(save("VR_Videos", "name", "Focus", "resourceType", 0, "duration", 1));
        assertEquals("0MB", text(detail, R.id.detail_size));
        onWifi();
        click(detail, R.id.detail_download);
        assertEquals("资源不存在！", toast());
    }

    @Test
    public void playStreamsOrPlaysTheDownloadedFile() {
        AVObject video = video(0);
        DetailActivity detail = detail(video);
        click(detail, R.id.detail_play);
        Intent play = next(detail);
        assertEquals(BasePlayerActivity.class.getName(), play.getComponent().getClassName());
        // With no local file and PlayMode 0, the player gets the remote file URL to stream.
        assertEquals(video.getAVFile("resourceFile").getUrl(), play.getStringExtra("VideoPath"));

        BasePlayerActivity player = Robolectric.buildActivity(BasePlayerActivity.class, play).setup().get();
        VideoView view = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // The player puts a VideoView as the first child of its content view and hands it the
        // given path.
        assertEquals(play.getStringExtra("VideoPath"), shadowOf(view).getVideoPath());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void playModeOneDownloadsFirstThenPlaysTheFile() {
        DetailActivity detail = detail(video(0, "PlayMode", 1));
        onWifi();
        click(detail, R.id.detail_play);
        // With PlayMode 1, pressing play starts the download instead of the player, as the status
        // text shows.
        assertEquals("此资源需要下载后才能播放！", toast());
        assertEquals("下载中", text(detail, R.id.textView11));
        report(-1, 10, 10, DownloadManager.STATUS_SUCCESSFUL);
        click(detail, R.id.detail_play);
        Intent play = next(detail);
        assertEquals(1, play.getIntExtra("PlayMode", 0));
        assertEquals(detail.resourceFilePath, play.getStringExtra("VideoPath"));
        // After completion the player gets the local path, not an http URL, together with PlayMode
        // 1.
        assertFalse(detail.resourceFilePath.startsWith("http"));
    }

    @Test
    public void downloadedAppOpensTheInstaller() {
        DetailActivity detail = detail(video(-1));
        onWifi();
        click(detail, R.id.detail_download);
        report(-1, 10, 10, DownloadManager.STATUS_SUCCESSFUL);
        click(detail, R.id.detail_play);
        // For a downloaded app, play opens the package installer through ACTION_VIEW with the APK
        // MIME type.
        Intent install = next(detail);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
