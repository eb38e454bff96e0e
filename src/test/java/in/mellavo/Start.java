package in.mellavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import stubserver.GameServers;

import in.mellavo.admon.AdmonMediationSettings;
import in.mellavo.admon.GameSide;
import in.mellavo.admon.unity.UnityAdmonConfig;
import in.mellavo.admon.unity.UnityAdmonMediation;
import in.mellavo.common.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start (README: mvn -B -q test-compile exec:exec). It does Unity's part and no
 * more: Unity's player launches AppActivity under Robolectric and goes through its lifecycle, and
 * the game's C# makes its calls. Each line that reaches Unity is printed by the UnityPlayer
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        GameServers.start();
        ActivityController<AppActivity> player = Robolectric.buildActivity(AppActivity.class);
        player.create().start().resume();
        System.out.println("AppActivity resumed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        Track.trackCounter("first_launch", "start", "", "", "", "", "", "1", "");
        waitForNetwork();
        // Admon, as the game's C# starts it: the activity, the listeners and the config proxy.
        AdmonMediationSettings.Companion.setActivity(player.get());
        GameSide game = new GameSide();
        UnityAdmonMediation admon = UnityAdmonMediation.Companion.getInstance();
        admon.setCallbacks(game, game, game);
        admon.initialize(new UnityAdmonConfig(game));
        waitForNetwork();
        System.out.println("Interstitial available: " + admon.isInterstitialAvailable());
        admon.showInterstitial();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        GameSpecific.sendCriticalCallback("NativeCallbackHandler.UpdateUserConsent", "true$settings");
        player.pause();
        System.out.println("AppActivity paused");
        player.resume();
        System.out.println("AppActivity resumed");
        shadowOf(Looper.getMainLooper()).idle();
        GameServers.stop();
    }

    /** Volley answers on the main looper once its network thread is done. */
    static void waitForNetwork() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
