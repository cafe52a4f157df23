/*
 * Starts the app the way the launcher would and checks that the camera screen opens with a date
 * stamp shown. The package's launch intent must point at MimeMex_MainActivity. After setup with a
 * back camera and the camera and storage permissions, the screen must stay open and show a
 * visible, non-empty stamp.
 */
package elmevan.apps.autostampcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheCameraWithTheTimeStamp() throws InterruptedException {
        TestDevice.addBackCamera();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MimeMex_MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MimeMex_MainActivity.class, launch).setup().get();
        TextView stamp = activity.findViewById(R.id.txtDateStamp);
        // Polls for at most 50 rounds. Each round advances the paused main looper by 100 ms and
        // then sleeps 20 ms of real time, so work on other threads can post back. The loop ends
        // early once the stamp has any text.
        for (int i = 0; i < 50 && stamp.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertFalse(activity.isFinishing());
        assertTrue(stamp.getText().length() > 0);
        assertEquals(View.VISIBLE, stamp.getVisibility());
    }
}
