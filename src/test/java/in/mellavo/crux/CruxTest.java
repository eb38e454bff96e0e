/*
 * Robolectric tests that start Crux and ComplianceBridge on a launched activity and check the
 * consent callbacks that reach Unity, read back from printed output. start makes the initialise
 * calls in a fixed order, then idles so posted work runs before any assertion. Tests that set a
 * banner answer put ACCEPT_ALL and an empty granted set back at their end, so the next test starts
 * from those values.
 */
package in.mellavo.crux;

import static in.mellavo.TestSupport.idle;
import static in.mellavo.TestSupport.launch;
import static in.mellavo.TestSupport.printed;
import static in.mellavo.TestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.usercentrics.sdk.UsercentricsBanner;
import com.usercentrics.sdk.UsercentricsUserInteraction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.mellavo.crux_sdk_android.configProvider.ConfigProvider;
import co.mellavo.crux_sdk_android.configProvider.GlobalSettings;
import in.mellavo.crux.compliance.ComplianceBridge;

@RunWith(RobolectricTestRunner.class)
public class CruxTest {
    /**
     * Each message to Unity shows up in the printed output as this text, the callback name, a dot
     * and a JSON object with a success flag s and data d.
     */
    private static final String TO_UNITY = "UnitySendMessage CruxNativeBridge.HandleComplianceCallback ";

    /** The JSON of the last callback with this prefix that reached Unity. */
    private static JSONObject last(String prefix) throws Exception {
        String all = printed();
        // lastIndexOf takes the newest matching message, so when a test calls start twice only the
        // later result is read.
        int at = all.lastIndexOf(TO_UNITY + prefix + ".");
        assertTrue(prefix + " not in " + all, at >= 0);
        // The cut skips the whole search key: for OnInitialised that is TO_UNITY's length plus 13
        // letters plus 1 for the dot, leaving the JSON at the front.
        String line = all.substring(at + TO_UNITY.length() + prefix.length() + 1);
        // The JSON must be followed by a newline; without one indexOf gives -1 and substring
        // throws.
        return new JSONObject(line.substring(0, line.indexOf('\n')));
    }

    private static Activity start(String settingsId, String ruleSetId) {
        Activity activity = launch().get();
        // The ids 42 and 7 come back as the strings "42" and "7" in ConfigProvider's
        // GlobalSettings, which the first test compares.
        Crux.initialise(activity, 42, 7);
        ComplianceBridge.initialise(settingsId, ruleSetId);
        ComplianceBridge.initialiseCMP();
        idle();
        return activity;
    }

    @Test
    public void initialiseRunsTheConfigProviderAndTheCmpAsksForConsent() throws Exception {
        start("settings-1", "");
        assertEquals(new GlobalSettings("42", "7"), ConfigProvider.Companion.getG());
        JSONObject initialised = last("OnInitialised");
        assertTrue(initialised.getBoolean("s"));
        assertTrue(initialised.getJSONObject("d").getBoolean("shouldCollectConsent"));
        assertEquals("settings-1", initialised.getJSONObject("d").getJSONObject("ucSettings").getString("settingsId"));
    }

    @Test
    public void aRuleSetIdAlsoInitialisesAndNoIdFails() throws Exception {
        start("", "ruleset-1");
        assertTrue(last("OnInitialised").getBoolean("s"));
        // The second start launches and initialises again within the same test; with both ids
        // empty OnInitialised carries s false.
        start("", "");
        assertFalse(last("OnInitialised").getBoolean("s"));
    }

    @Test
    public void withoutAReadyCmpTheConsentCallsStillAnswerUnity() throws Exception {
        start("", "");
        ComplianceBridge.showCMPIfNeeded();
        idle();
        assertFalse(last("OnResponse").getBoolean("s"));
        ComplianceBridge.getTCStringInCallback();
        // There is no idle before this assertion, so OnTCFInfo is expected to be printed during
        // the call itself.
        assertFalse(last("OnTCFInfo").getBoolean("s"));
    }

    @Test
    public void bannerAnswerGoesToUnityThenItsConsentsAndOnlyConsentsOnceCollected() throws Exception {
        start("settings-2", "");
        UsercentricsBanner.Companion.setAnswer(UsercentricsUserInteraction.DENY_ALL);
        ComplianceBridge.showCMPIfNeeded();
        idle();
        String out = printed();
        // indexOf finds the first OnResponse and the first OnConsent, so the answer must reach
        // Unity before its consents.
        assertTrue(out.indexOf("OnResponse.") < out.indexOf("OnConsent."));
        assertEquals("DENY_ALL", last("OnResponse").getJSONObject("d").getJSONObject("response").getString("userInteraction"));
        JSONArray consents = last("OnConsent").getJSONObject("d").getJSONArray("consents");
        assertTrue(consents.getJSONObject(0).getBoolean("status"));
        assertFalse(consents.getJSONObject(1).getBoolean("status"));

        // record() is expected to start a fresh capture: the repeated showCMPIfNeeded, with
        // consent already collected, must print no OnResponse but still an OnConsent with the
        // second consent refused.
        record();
        ComplianceBridge.showCMPIfNeeded();
        idle();
        assertFalse(printed().contains("OnResponse."));
        assertFalse(last("OnConsent").getJSONObject("d").getJSONArray("consents").getJSONObject(1).getBoolean("status"));
        UsercentricsBanner.Companion.setAnswer(UsercentricsUserInteraction.ACCEPT_ALL);
    }

    @Test
    public void secondLayerGranularAnswerAndTheTcString() throws Exception {
        start("settings-3", "");
        UsercentricsBanner.Companion.setAnswer(UsercentricsUserInteraction.GRANULAR);
        // The test expects this granted service to come back as the consent at index 1 with status
        // true.
        UsercentricsBanner.Companion.setGranted(java.util.Collections.singleton("marketing-firebase"));
        ComplianceBridge.showCMPSecondLayer();
        idle();
        assertEquals("GRANULAR", last("OnResponse").getJSONObject("d").getJSONObject("response").getString("userInteraction"));
        assertTrue(last("OnConsent").getJSONObject("d").getJSONArray("consents").getJSONObject(1).getBoolean("status"));

        ComplianceBridge.getTCStringInCallback();
        JSONObject tcf = last("OnTCFInfo");
        assertTrue(tcf.getBoolean("s"));
        assertTrue(tcf.getJSONObject("d").getString("tcString").startsWith("CP"));
        UsercentricsBanner.Companion.setAnswer(UsercentricsUserInteraction.ACCEPT_ALL);
        UsercentricsBanner.Companion.setGranted(java.util.Collections.emptySet());
    }
}
