/* Stand-in for Google ID (sign-in): reads the ID token out of a credential's data. */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private final String idToken;

    private GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String token = data.getString("id_token");
        // Throws IllegalArgumentException here; the real createFrom throws
        // GoogleIdTokenParsingException when the data cannot be read as a Google ID token.
        if (token == null) throw new IllegalArgumentException("no ID token in the credential");
        return new GoogleIdTokenCredential(token);
    }

    public String getIdToken() {
        return idToken;
    }
}
