/* Stand-in for Google ID (sign-in): the option asking for a Google ID token. */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CredentialOption;

public class GetGoogleIdOption extends CredentialOption {
    private final Bundle requestData;

    private GetGoogleIdOption(Bundle requestData) {
        this.requestData = requestData;
    }

    @Override
    public String getType() {
        return GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL;
    }

    @Override
    public Bundle getRequestData() {
        return requestData;
    }

    public static class Builder {
        private final Bundle data = new Bundle();

        public Builder setServerClientId(String serverClientId) {
            data.putString("serverClientId", serverClientId);
            return this;
        }

        public Builder setFilterByAuthorizedAccounts(boolean filter) {
            data.putBoolean("filterByAuthorizedAccounts", filter);
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelect) {
            data.putBoolean("autoSelectEnabled", autoSelect);
            return this;
        }

        public Builder setNonce(String nonce) {
            data.putString("nonce", nonce);
            return this;
        }

        /**
         * Builds even when no server client id was set; the real builder rejects an empty server
         * client id.
         */
        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(data);
        }
    }
}
