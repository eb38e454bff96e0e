/*
 * Records a tracking counter when a push notification is opened, and tells whether an Intent
 * carries a Firebase Cloud Messaging message id. Both answers come from the Intent's extras.
 * Handle is the public entry for the click path and forwards to the private tracking method.
 */
package in.mellavo;

import android.content.Intent;
import android.os.Bundle;

import in.mellavo.common.Track;

public class PSPushNotificationHandler {
    private static final String EXTRA_NOTIF_NAME = "notif_name";

    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
    private static final String EXTRA_FROM = EXTRA_MESSAGE_ID_KEY;

    private void TrackNotificationClick(Intent intent) {
        String notifName = GetNotificationName(intent);

        Track.trackCounter("push",  "click", "", notifName, "", "", "", "", "");
    }

    private String GetNotificationName(Intent intent) {
        Bundle extras = intent.getExtras();
        if(null == extras) {
            return "";
        }

        // Bundle.getString returns null when the notif_name extra is absent, so the name can be
        // null here, unlike the empty string returned when there are no extras at all.
        return extras.getString(EXTRA_NOTIF_NAME);
    }

    public boolean IsFirebaseMessageIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if(null == extras) {
            return false;
        }
        String messageId = extras.getString(EXTRA_MESSAGE_ID_KEY);
        String messageIdLocal = extras.getString(EXTRA_MESSAGE_ID_KEY);
        String messageIdServer = messageIdLocal == null? extras.getString(EXTRA_MESSAGE_ID_KEY_SERVER):messageIdLocal;
        // True only when the google.message_id extra is non-null, because messageIdServer then
        // holds that same value.
        return messageId != null && messageIdServer != null;
    }

    public void Handle(Intent intent) {
        TrackNotificationClick(intent);
    }
}
