/* Stand-in for androidx.credentials' CredentialManager (a sign-in service, not rebuilt): the one
 * Google account on this device answers the first option with an unsigned ID token that carries
 * the option's audience and nonce. A cancelled request gets a cancellation error. */
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.GetCredentialException;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class CredentialManager {
    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                // androidx.credentials reports a user cancellation as
                // GetCredentialCancellationException, a subclass; this stub raises the plain
                // GetCredentialException, so code catching only the subclass misses it here.
                callback.onError(new GetCredentialException("activity is cancelled by the user."));
                return;
            }
            if (request.getCredentialOptions().isEmpty()) {
                callback.onError(new GetCredentialException("no credential option in the request"));
                return;
            }
            CredentialOption option = request.getCredentialOptions().get(0);
            Bundle asked = option.getRequestData();
            try {
                JSONObject claims = new JSONObject()
                        .put("aud", asked.getString("serverClientId"))
                        .put("nonce", asked.getString("nonce"))
                        .put("sub", "local-device-account")
                        .put("iat", System.currentTimeMillis() / 1000);
                String token = encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + ".";
                Bundle data = new Bundle();
                data.putString("id_token", token);
                callback.onResult(new GetCredentialResponse(new Credential(option.getType(), data)));
            } catch (Exception e) {
                callback.onError(new GetCredentialException(e.getMessage()));
            }
        });
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
