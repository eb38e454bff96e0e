/*
 * Robolectric tests that launch the game activity through TestSupport. They check calls that reach
 * Unity, analytics, mail, sign-in and config files, using printed output, logs or started intents.
 * GameSpecific keeps static state, so the restart test sets the background time back to 0 at its
 * end to keep the value from carrying into other tests.
 */
package in.mellavo;

import static in.mellavo.TestSupport.idle;
import static in.mellavo.TestSupport.launch;
import static in.mellavo.TestSupport.printed;
import static in.mellavo.TestSupport.writeInternal;
import static in.mellavo.TestSupport.writePlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.installreferrer.api.ReferrerDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.InstallReferrer;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.PSUtil;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterViewActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceQueriesTest {
    @Test
    public void criticalCallsQueuedWhileHiddenAreReplayedOnResumeUntilRemoved() {
        // Pausing first makes the consent update arrive while the game is hidden, so it is queued
        // instead of sent.
        ActivityController<AppActivity> player = launch().pause();
        GameSpecific.updateUserChosenConsentStatusToGame(true, "settings");
        player.resume();
        String replayed = printed();
        assertTrue(replayed, replayed.contains("ParseInfoFromStorageAndExecuteCallBacks NativeCallbackHandler.UpdateUserConsent:true$settings:"));
        // The queue id is the text after the last ':' of the replayed line, in the form the
        // assertion above shows.
        String id = replayed.substring(replayed.lastIndexOf(':') + 1).trim();

        // Once it is removed by id, the call is not replayed on the next pause and resume.
        GameSpecific.removeFunctionCallFromQueue(id);
        TestSupport.record();
        player.pause().resume();
        assertFalse(printed().contains("ParseInfoFromStorageAndExecuteCallBacks"));
    }

    @Test
    public void restartsOnlyAfterMoreThanFiveMinutesAwayFromAScreenOtherThanTheGame() {
        ActivityController<AppActivity> player = launch();
        Activity flutter = Robolectric.buildActivity(FlutterViewActivity.class).get();
        long now = PSUtil.getCurrentTimestamp();
        GameSpecific.handlePreRestart(flutter, flutter);
        // Exactly 300 seconds away does not restart, but 301 does, so the limit is strictly more
        // than five minutes.
        GameSpecific.setActivityBackgroundTime(now - 300);
        assertFalse(GameSpecific.shouldGameRestart());
        GameSpecific.setActivityBackgroundTime(now - 301);
        assertTrue(GameSpecific.shouldGameRestart());
        // With the game activity itself as the screen left, no restart follows even after 301
        // seconds.
        GameSpecific.handlePreRestart(player.get(), player.get());
        assertFalse(GameSpecific.shouldGameRestart());
        GameSpecific.setActivityBackgroundTime(0);
    }

    @Test
    public void firebaseInstanceIdAndAdvertiserIdReachUnity() throws Exception {
        launch();
        Analytics.getFirebaseAppInstanceId();
        idle();
        // The instance id must be 32 lowercase hex characters, and the (?s) flag lets the match
        // span all printed lines.
        assertTrue(printed(), printed().matches("(?s).*UnitySendMessage Analytics.setFirebaseAppInstanceId [0-9a-f]{32}.*"));

        // getAdvertiserId runs on its own thread, and join waits for it before the JSON with a
        // 36-character hex-and-dash id is checked.
        Thread unityThread = new Thread(PSUtil::getAdvertiserId);
        unityThread.start();
        unityThread.join();
        assertTrue(printed(), printed().matches("(?s).*\"handle\":\"get_advertiser_id\",\"advertiserId\":\"[0-9a-f-]{36}\",\"isLimitAdTracking\":false.*"));
    }

    @Test
    public void forcedPurchaseReachesAdjustFirebaseAndFacebook() {
        launch();
        Analytics.purchase(false, 4.99f, "USD", "coins", "c1", "1", "t-1", "shop", "");
        // With the first argument false, nothing is logged under the AppEvents tag. The same
        // purchase with true reaches Adjust, Firebase with its transaction id, and AppEvents with
        // the currency.
        assertTrue(ShadowLog.getLogsForTag("AppEvents").isEmpty());
        Analytics.purchase(true, 4.99f, "USD", "coins", "c1", "1", "t-1", "shop", "");
        assertTrue(ShadowLog.getLogsForTag("Adjust").toString().contains("ulj8xp"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("transaction_id=t-1"));
        assertTrue(ShadowLog.getLogsForTag("AppEvents").toString().contains("USD"));
    }

    @Test
    public void supportEmailOpensAChooserWithThePlayersIds() {
        ActivityController<AppActivity> player = launch();
        UserSupport.sendEmail("track-1", "sync-1");
        // The started activity is a chooser that wraps the mailto intent, and the ids are read
        // from its text extra.
        Intent chooser = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("UserTrackId: track-1, UserSyncId: sync-1"));
    }

    @Test
    public void configReadsComeFromTheGamesFiles() throws Exception {
        launch();
        writeInternal("expinfo.dat", "{\"arr\":[{\"expName\":\"hints\",\"chosenVariant\":\"2\"}]}");
        writeInternal("runtime.dat", "{\"rvCap\":\"5\"}");
        writePlayer("tr-7");
        Experiment.get();
        assertEquals("2", Experiment.getChosenVariant("hints"));
        // An experiment missing from expinfo.dat reads as "0", and the runtime value stored as the
        // string "5" comes back as the int 5.
        assertEquals("0", Experiment.getChosenVariant("unknown"));
        assertTrue(PSRuntime.load());
        assertEquals(5, PSRuntime.getRawRuntimeInt("rvCap"));
        assertEquals("tr-7", User.get().getTrackingRefId());
    }

    @Test
    public void googleSignInGetsAnIdTokenForTheGamesClientAndNonce() throws Exception {
        ActivityController<AppActivity> player = launch();
        String[] outcome = new String[2];
        new GoogleSignInHelper(player.get(), new GoogleSignInCallback() {
            public void OnSignInSuccess(String idToken, String signature) { outcome[0] = idToken; }
            public void OnSignInFailure(String error) { outcome[1] = error; }
        }).beginSignIn();
        idle();
        assertEquals(null, outcome[1]);
        // The token is split on dots, and its middle part is decoded as URL-safe Base64 into the
        // JSON claims, whose aud and nonce are checked. The nonce must be 64 lowercase hex
        // characters.
        String[] parts = outcome[0].split("\\.");
        org.json.JSONObject claims = new org.json.JSONObject(new String(android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE)));
        assertEquals("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", claims.getString("aud"));
        assertTrue(claims.getString("nonce").matches("[0-9a-f]{64}"));
    }

    @Test
    public void installReferrerUtmParametersGoToAnalytics() {
        launch();
        Bundle details = new Bundle();
        details.putString("install_referrer", "utm_source=crosspromo&utm_medium=banner&utm_campaign=spring");
        new InstallReferrer().handleReferrer(new ReferrerDetails(details));
        String events = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        // The referrer's utm_ parameters become an install event with source and campaign in the
        // Firebase log.
        assertTrue(events, events.contains("event install") && events.contains("source=crosspromo") && events.contains("campaign=spring"));

        // A stray '%' in one value leaves the values read before it.
        details.putString("install_referrer", "utm_source=friends&utm_campaign=100%");
        new InstallReferrer().handleReferrer(new ReferrerDetails(details));
        // Only the value read before the stray '%' is checked here.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("source=friends"));
    }
}
