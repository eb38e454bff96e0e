/* Stand-in for androidx.credentials: what a request asks for, as a type and request data. */
package androidx.credentials;

import android.os.Bundle;

public abstract class CredentialOption {
    public abstract String getType();

    public abstract Bundle getRequestData();
}
