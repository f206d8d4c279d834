/*
 * Static helpers shared by the Robolectric tests. Seeding helpers build users and objects and save
 * them through the SDK. Driving helpers type, click and pull to refresh, and each click idles the
 * main looper so that posted work and callbacks have run before the test asserts. Others read
 * toasts, started intents and shared preferences, set the active network, and report
 * DownloadManager progress, while await covers work done on threads outside the looper.
 */
package com.valmetor.dongming_vrhealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: data seeded into the backend stand-in, the SMS inbox, clicks and typing. */
class Backend {

    static final String PHONE = "13812345678";
    /**
     * One day in milliseconds, used to set a VIP expiry in the future.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * Fixed image bytes, decoded once, for tests that need a picture.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the app's own threads work, until done or 5 s have passed. */
    static void await(BooleanSupplier done) {
        // Returns without error when time runs out, so the caller's own assertion reports the
        // failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure instead of swallowing it.
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The picture in the image view once the image loader has fetched it from its URL. */
    static Drawable shown(View view) {
        ImageView image = (ImageView) view;
        // Uses await because the loader fetches on its own threads, not on the main looper.
        await(() -> image.getDrawable() != null);
        return image.getDrawable();
    }

    /**
     * fields are alternating name and value pairs; for example, user(PHONE, "pw", "isVIP", true)
     * puts isVIP=true, and an odd count throws when the last name has no value.
     */
    static AVUser user(String phone, String password, Object... fields) {
        AVUser user = new AVUser();
        user.put("mobilePhoneNumber", phone);
        user.setPassword(password);
        for (int i = 0; i < fields.length; i += 2) {
            user.put((String) fields[i], fields[i + 1]);
        }
        // The save is started with no callback and is not awaited here.
        user.saveInBackground();
        return user;
    }

    static AVObject save(String className, Object... fields) {
        AVObject object = new AVObject(className);
        for (int i = 0; i < fields.length; i += 2) {
            object.put((String) fields[i], fields[i + 1]);
        }
        object.saveInBackground();
        return object;
    }

    /** HomeActivity launched after logging in as a user with these fields. */
    static HomeActivity home(Object... userFields) {
        // Every home() call seeds a user with the same phone and the fixed password pw.
        user(PHONE, "pw", userFields);
        login(PHONE, "pw");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        idle();
        return home;
    }

    /** DetailActivity opened from the first grid item of the video's cabin, by a VIP. */
    static DetailActivity detail(AVObject video) {
        HomeActivity home = home("isVIP", true, "vipValidity", new Date(System.currentTimeMillis() + DAY));
        // The menu number is resourceType plus 2, and its grid is numbered one lower; for example,
        // resourceType 0 clicks home_menu_2 and reads home_content_1.
        int menu = video.getInt("resourceType") + 2;
        click(home, HomeActivity.getResId("home_menu_" + menu, R.id.class));
        GridView grid = (GridView) home.findViewById(HomeActivity.getResId("home_content_" + (menu - 1), R.id.class));
        // performItemClick at position 0 opens the first grid item without needing a real row
        // view.
        grid.performItemClick(null, 0, 0);
        // The intent HomeActivity started is fed into a new DetailActivity, because Robolectric
        // records started activities but does not launch them.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, next(home)).setup().get();
        idle();
        return detail;
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A pull to refresh, which must stop its spinner. */
    static void refresh(Activity activity, int id) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(id);
        // setRefreshing(true) does not call the listener, so the listener is fetched from the
        // private mListener field by reflection and invoked directly.
        layout.setRefreshing(true);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
        // The spinner must be off after a single idle, so the refresh has to end its work on the
        // main looper.
        if (layout.isRefreshing()) throw new AssertionError("still refreshing");
    }

    static void network(int type, String name) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a connected NetworkInfo of the given type; the type name is then written into
        // mTypeName by reflection.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    static void onWifi() {
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
    }

    static ShadowDownloadManager.ShadowRequest request(long id) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        // A negative id asks for the request whose id is the request count minus one; for example,
        // with three requests, -1 becomes 2.
        return shadowOf(dm.getRequest(id < 0 ? dm.getRequestCount() - 1 : id));
    }

    /** DownloadManager reports bytes for a download (-1: the last); SUCCESSFUL and FAILED also send the completion broadcast. */
    static void report(long id, long bytes, long total, int status) {
        ShadowDownloadManager.ShadowRequest request = request(id);
        request.setBytesSoFar(bytes);
        request.setTotalSize(total);
        request.setStatus(status);
        // Notifying the downloads URI lets content observers pick up the new byte counts.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        // Only RUNNING skips the broadcast, so any other status, including paused or pending, also
        // sends ACTION_DOWNLOAD_COMPLETE.
        if (status != DownloadManager.STATUS_RUNNING) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        }
        idle();
    }

    static void login(String phone, String password) {
        // The callback ignores the outcome, so a failed login is not reported here.
        AVUser.loginByMobilePhoneNumberInBackground(phone, password, new LogInCallback<AVUser>() {
            public void done(AVUser user, AVException e) {
            }
        });
        idle();
    }

    /** The code in the last SMS, read from the log that stands for the phone's inbox. */
    static String smsCode() {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMS");
        String msg = sms.get(sms.size() - 1).msg;
        // The code is the last six characters of the newest SMS log line; for example, a message
        // ending in 482913 gives 482913.
        return msg.substring(msg.length() - 6);
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        // performClick runs the click listeners at once, and the idle then runs anything they
        // posted.
        activity.findViewById(id).performClick();
        idle();
    }

    static String toast() {
        // Only the latest toast is returned, so each check must come right after the action that
        // raised it.
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Intent next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through the
        // started intents.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String nextClass(Activity activity) {
        Intent intent = next(activity);
        // null means nothing was started since the last check.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
