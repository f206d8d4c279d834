/*
 * Covers the entries of the fifth home menu, the info screens, feedback and the avatar change.
 * Each entry is clicked from home and the intent it starts is compared with the expected screen.
 * The feedback and avatar tests then read back what was stored. home() is called first in the
 * tests that save data, because the saved feedback and avatar are tied to the logged-in user.
 */
package com.valmetor.dongming_vrhealth;

import static com.valmetor.dongming_vrhealth.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagerCabinTest {

    @Test
    public void entriesOpenTheirScreens() {
        HomeActivity home = home();
        click(home, R.id.home_menu_5);
        // Entries and screens are matched by index, so each button must open the class at the same
        // position.
        int[] entries = {R.id.home_manager_download, R.id.home_manager_service, R.id.home_manager_info,
                R.id.home_manager_feedback, R.id.home_manager_downloadmanager};
        List<Class<? extends Activity>> screens = Arrays.asList(AppTeamActivity.class, AppAboutActivity.class,
                AppExplanationActivity.class, AppFeedbackActivity.class, DownloadManagerActivity.class);
        for (int i = 0; i < entries.length; i++) {
            click(home, entries[i]);
            Intent intent = next(home);
            assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens.get(i), intent).setup().get();
            // The first three are info screens whose app_info_back button finishes them; the other
            // two are only opened.
            if (i < 3) {
                click(screen, R.id.app_info_back);
                assertTrue(screen.isFinishing());
            }
        }
    }

    @Test
    public void infoScreensShowTheirText() {
        assertEquals(home().getString(R.string.app_team_text), text(Robolectric.setupActivity(AppTeamActivity.class), R.id.app_info_text));
        assertEquals(home().getString(R.string.app_explanation_text), text(Robolectric.setupActivity(AppExplanationActivity.class), R.id.app_info_text));
        // The about screen shows fixed text ending in the version line.
        assertEquals("视觉健康\n版本 1.0", text(Robolectric.setupActivity(AppAboutActivity.class), R.id.app_info_text));
    }

    @Test
    public void feedbackIsSavedAndEmptyRefused() {
        home();
        AppFeedbackActivity feedback = Robolectric.setupActivity(AppFeedbackActivity.class);
        // Empty content is refused with a toast; sending text saves it and closes the screen.
        click(feedback, R.id.feedback_send);
        assertEquals("内容不能为空", toast());
        type(feedback, R.id.feedback_content, "More videos please");
        click(feedback, R.id.feedback_send);
        assertTrue(feedback.isFinishing());
        // A one-element array holds the result, because the anonymous callback cannot assign to a
        // local variable.
        final List<AVObject>[] saved = new List[1];
        new AVQuery<AVObject>("Feedback").findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> list, AVException e) {
                saved[0] = list;
            }
        });
        // Runs the queued query so the callback has filled saved before it is read.
        idle();
        assertEquals("More videos please", saved[0].get(0).getString("content"));
        // The feedback is tied to the current user through userId.
        assertEquals(AVUser.getCurrentUser().getObjectId(), saved[0].get(0).getString("userId"));
    }

    @Test
    public void pickedAvatarIsSavedAndShownOnHome() {
        HomeActivity home = home();
        click(home, R.id.home_usermenu_avatar);
        // The avatar screen is started for a result, and it at once starts its own image pick for
        // a result.
        ShadowActivity.IntentForResult change = shadowOf(home).getNextStartedActivityForResult();
        AvatarChangeActivity avatar = Robolectric.buildActivity(AvatarChangeActivity.class, change.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        Uri image = Uri.parse("content://media/external/images/1");
        // Serves the PNG bytes for the picked uri, as a gallery would.
        shadowOf(avatar.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(PNG));
        shadowOf(avatar).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        idle();
        // After the upload the screen returns result code 1 and finishes, and the stored icon has
        // the PNG's size.
        assertEquals(1, shadowOf(avatar).getResultCode());
        assertTrue(avatar.isFinishing());
        login(PHONE, "pw");
        assertEquals(PNG.length, AVUser.getCurrentUser().getAVFile("icon").getSize());

        // Delivering result 1 to home makes it show the new avatar.
        shadowOf(home).receiveResult(change.intent, 1, null);
        idle();
        assertNotNull(shown(home.findViewById(R.id.home_avatar)));
    }

    @Test
    public void cancelledPickChangesNothing() {
        home();
        AvatarChangeActivity avatar = Robolectric.setupActivity(AvatarChangeActivity.class);
        // Cancelling the pick finishes with RESULT_CANCELED and leaves no icon on the user.
        shadowOf(avatar).receiveResult(shadowOf(avatar).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(avatar.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(avatar).getResultCode());
        assertFalse(AVUser.getCurrentUser().containsKey("icon"));
    }
}
