package in.mellavo;

import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.User;

/**
 * Tags Firebase with the player's tracking id, once the player file holds one.
 */
public class FirebaseManager {
    public static void SetTrackingIdInFirebase() {
        try {
            String trackingRefId = User.get().getTrackingRefId();
            if (trackingRefId != null && !trackingRefId.isEmpty()) {
                Analytics.setUserProperty("trackingRefId", trackingRefId);
            }
        } catch (Exception e) {
            Log.i(Constants.TAG, "No tracking id for Firebase yet");
        }
    }
}
