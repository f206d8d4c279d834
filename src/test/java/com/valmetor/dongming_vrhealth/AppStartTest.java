/*
 * Resolves the launcher intent for this package, starts HomeActivity with that intent, and expects
 * it to hand off at once to LoginActivity and finish itself.
 */
package com.valmetor.dongming_vrhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The start: the manifest's launcher activity, run with nobody signed in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherSendsSignedOutUserToLogin() {
        // setPackage limits the query to this app, so launchers.get(0) is its own entry.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(HomeActivity.class.getName(), launchers.get(0).activityInfo.name);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, main).setup().get();
        // Idling runs anything HomeActivity posted to the main looper during setup before the
        // started intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
