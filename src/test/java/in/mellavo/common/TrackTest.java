/*
 * Sends Track counters after a Robolectric launch of the app, with stub game servers, and checks
 * both delivery paths. When online, a counter is posted to the tracking server. When the shadow
 * ConnectivityManager has no active network, the counter is appended to track_android.dat and
 * later handed to Unity through UnitySendMessage. Each test writes its own tracking id, so printed
 * output left from an earlier test cannot satisfy a later assertion. Because PSUtil caches its
 * network answer, the cache is cleared after the network state is set and before the first
 * counter.
 */
package in.mellavo.common;

import static in.mellavo.TestSupport.launch;
import static in.mellavo.TestSupport.printed;
import static in.mellavo.TestSupport.readInternal;
import static in.mellavo.TestSupport.waitFor;
import static in.mellavo.TestSupport.writePlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import in.mellavo.AppActivity;
import stubserver.GameServers;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    /** Started inside the test, once Robolectric has put its TLS provider in place. */
    @Before
    public void startServers() throws Exception {
        GameServers.start();
    }

    @AfterClass
    public static void stopServers() {
        GameServers.stop();
    }

    /** PSUtil keeps its network answer for a few seconds; a test that changes the network asks again. */
    private static void forgetNetworkCheck() throws Exception {
        // Reflection on a private static field: setLong(null, 0) writes the static value, so the
        // next check does not reuse the cached answer. If the field is renamed, getDeclaredField
        // throws NoSuchFieldException.
        Field last = PSUtil.class.getDeclaredField("lastNetworkCheck");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    @Test
    public void onlineCounterIsPostedToTheTrackingServer() throws Exception {
        launch();
        writePlayer("tr-42");
        forgetNetworkCheck();
        // The printed line starts with the tracking id, followed by the first three arguments,
        // giving "tr-42:puzzle:clear:7:".
        Track.trackCounter("puzzle", "clear", "7", "", "", "", "", "1", "");
        // The POST does not happen on the test thread, so the test polls the output until it
        // appears.
        waitFor(() -> printed().contains("Server POST api.example:11000/rest"));
        assertTrue(printed(), printed().contains("\"rid\":\"tr-42\""));
        assertTrue(printed().contains("tr-42:puzzle:clear:7:"));
    }

    @Test
    public void offlineCountersQueueOnDiskAndGoToUnity() throws Exception {
        ActivityController<AppActivity> player = launch();
        Context context = player.get();
        writePlayer("tr-43");
        // A null active network makes the device look offline to the code that checks
        // connectivity.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        forgetNetworkCheck();
        Track.trackCounter("puzzle", "fail", "3", "", "", "", "", "1", "");
        assertTrue(readInternal("track_android.dat").contains("tr-43:puzzle:fail:3:"));
        // An offline counter must not cause any POST.
        assertFalse(printed().contains("Server POST"));

        // Sends the queued line to Unity as a "track" bridge call and empties the file. The file
        // is trimmed because only leftover content matters, not a trailing newline.
        Track.syncPendingTrackingToUnity();
        assertTrue(printed(), printed().contains("UnitySendMessage NativeCallbackHandler.HandleBridgeCall {\"handle\":\"track\",\"data\":\"tr-43:puzzle:fail:3:"));
        assertEquals("", readInternal("track_android.dat").trim());
    }

    @Test
    public void secondOfflineCounterIsStoredToo() throws Exception {
        Context context = launch().get();
        writePlayer("tr-45");
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        forgetNetworkCheck();
        Track.trackCounter("puzzle", "fail", "4", "", "", "", "", "1", "");
        Track.trackCounter("puzzle", "fail", "5", "", "", "", "", "1", "");
        // The second offline counter is kept both in the file and in the in-memory tracking data.
        assertTrue(readInternal("track_android.dat").contains("tr-45:puzzle:fail:5:"));
        assertTrue(Track.get().getTrackingData().toString().contains("tr-45:puzzle:fail:5:"));
        assertFalse(printed().contains("Server POST"));
    }

    @Test
    public void queuedLinesReachUnityOnceAcrossResumes() throws Exception {
        ActivityController<AppActivity> player = launch();
        writePlayer("tr-46");
        shadowOf(player.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        forgetNetworkCheck();
        Track.trackCounter("puzzle", "fail", "6", "", "", "", "", "1", "");
        Track.trackCounter("puzzle", "fail", "7", "", "", "", "", "1", "");
        // Two pause/resume cycles. The count below is 2, one per queued counter, so the second
        // resume sends nothing already sent.
        player.pause().resume();
        player.pause().resume();
        // split gives one more piece than the number of matches, so length - 1 is the number of
        // track messages for tr-46.
        assertEquals(printed(), 2, printed().split("\"handle\":\"track\",\"data\":\"tr-46:").length - 1);
        // After the resumes, nothing is left in the in-memory queue.
        assertTrue(Track.get().getTrackingData().isEmpty());
    }

    @Test
    public void pushTapIsTrackedWithTheNotificationName() throws Exception {
        ActivityController<AppActivity> player = launch();
        writePlayer("tr-44");
        forgetNetworkCheck();
        // An intent carrying google.message_id is handled as a push tap. Its notif_name goes into
        // the counter after an empty field, giving "push:click::daily_bonus".
        player.newIntent(new Intent().putExtra("google.message_id", "m-1").putExtra("notif_name", "daily_bonus"));
        waitFor(() -> printed().contains("tr-44:push:click::daily_bonus:"));
        assertTrue(printed(), printed().contains("Server POST api.example:11000/rest"));
    }

    @Test
    public void networkChangeReachesUnity() {
        Context context = launch().get();
        // With the shadow network still connected, the broadcast receiver reports true to Unity
        // once idle() has run it.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", "x"));
        in.mellavo.TestSupport.idle();
        assertTrue(printed(), printed().contains("UnitySendMessage NativeCallbackHandler.HandleBridgeCall {\"handle\":\"NetworkChange\",\"data\":true}"));
    }
}
