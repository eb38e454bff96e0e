/*
 * Launches AppActivity through Robolectric's create, start and resume steps. It checks that the
 * activity marks itself visible and is the current activity for both UnityPlayer and PSUtil.
 */
package in.mellavo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import in.mellavo.common.PSUtil;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startsAndResumesAsUnityLaunchesIt() {
        ActivityController<AppActivity> player = Robolectric.buildActivity(AppActivity.class).create().start().resume();
        assertTrue(AppActivity.isVisible);
        // assertSame compares identity, so both must hold this very instance.
        assertSame(player.get(), UnityPlayer.currentActivity);
        assertSame(player.get(), PSUtil.getCurrentActivity());
    }
}
