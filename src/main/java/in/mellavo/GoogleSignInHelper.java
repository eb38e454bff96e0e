/*
 * Runs one Google ID-token sign-in through Credential Manager and reports the result to a
 * GoogleSignInCallback. beginSignIn builds a random 32-character nonce and puts its SHA-256 hex
 * digest in the Google ID option. It then starts an asynchronous credential request whose results
 * arrive on the activity's main executor. A successful response is turned into an ID token by
 * handleSignInSuccess. Errors, including any thrown while starting or decoding, go to
 * handleSignInError. The rawNonce and cancellationSignal fields hold the latest request, and
 * starting a new request cancels the previous signal.
 */
package in.mellavo;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class GoogleSignInHelper {

    private static final String TAG = "GoogleSignInHelper";
    private final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    private final Activity activity;
    private CredentialManager credentialManager;
    private GoogleSignInCallback callback;
    private String rawNonce;
    private CancellationSignal cancellationSignal;

    /**
     * A null activity is rejected, but a null application context is only logged and construction
     * goes on; callback may be null, and each report checks it before use.
     */
    public GoogleSignInHelper(Activity activity, GoogleSignInCallback callback) {
        if (activity == null) {
            Log.e(TAG, "Activity is null!");
            throw new IllegalArgumentException("Activity cannot be null");
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e(TAG, "Context is null");
        }

        this.activity = activity;
        this.callback = callback;
        this.credentialManager = CredentialManager.create(activity); // Use Activity context

        Log.e("GoogleSignInHelper", "GoogleSignInHelper constructor created");
    }

    /**
     * Builds the string by rejection sampling: a random byte is used only if it indexes inside
     * maskString, so every mask character is equally likely. With this 64-character mask about one
     * byte in four is kept, so a 16-byte batch gives about 4 characters and 32 characters take
     * about 8 batches on average.
     */
    private String generateRandomString(int expectedLength) {
        if (expectedLength <= 0) {
            throw new IllegalArgumentException("Expected nonce to have positive length");
        }
        final String maskString = "0123456789ABCDEFGHIJKLMNOPQRSTUVXYZabcdefghijklmnopqrstuvwxyz-._";
        StringBuilder nonceBuilder = new StringBuilder();
        SecureRandom random = new SecureRandom();

        // The inner break stops partway through a batch once the target is reached, so the result
        // never exceeds expectedLength.
        while (nonceBuilder.length() < expectedLength) {
            byte[] randomBytes = new byte[16];
            random.nextBytes(randomBytes);

            for (byte randomByte : randomBytes) {
                // Masking with 0xff maps Java's signed byte (-128..127) to 0..255; a raw negative
                // value would pass the < check and make charAt throw.
                int rand = randomByte & 0xff;
                if (rand < maskString.length()) {
                    nonceBuilder.append(maskString.charAt(rand));
                    if (nonceBuilder.length() >= expectedLength) {
                        break;
                    }
                }
            }
        }
        return nonceBuilder.toString();
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and writes them as lowercase hex, 64 characters in all;
     * any failure is logged and null is returned to beginSignIn.
     */
    private String generateSHA256NonceFromRawNonce(String rawNonce) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(rawNonce.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (byte b : bytes) {
                String hex = Integer.toHexString(0xFF & b);
                // Integer.toHexString drops leading zeros, so byte 0x0a becomes "a" and is padded
                // to "0a" to keep two digits per byte.
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error generating SHA256 nonce", e);
            return null;
        }
    }

    /**
     * Any exception while preparing or launching the request is caught and sent to
     * handleSignInError, so the callback hears a failure instead of the caller getting the
     * exception.
     */
    public void beginSignIn() {
        try {
            int expectedLength = 32;
            rawNonce = generateRandomString(expectedLength);
            String hashedNonce = generateSHA256NonceFromRawNonce(rawNonce);

            // Filtering by authorized accounts is off, so accounts not used with the app before
            // are also offered, and auto-select is off, so the chooser is always shown.
            GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                    .setServerClientId(WEB_CLIENT_ID)
                    .setFilterByAuthorizedAccounts(false)
                    .setAutoSelectEnabled(false)
                    .setNonce(hashedNonce)
                    .build();

            Log.d(TAG, "Starting Google Sign In...");

            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();

            // Cancel any existing Google Signin
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }
            // A fresh signal for each request lets the next beginSignIn cancel exactly this one.
            cancellationSignal = new CancellationSignal();

            // Results come through the activity's main executor, so both callbacks run on the UI
            // thread.
            credentialManager.getCredentialAsync(activity, request, cancellationSignal,
                    ContextCompat.getMainExecutor(activity),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse response) {
                            // A result that arrives after the activity started finishing is
                            // dropped, and the caller gets neither success nor failure.
                            try {
                                // Additional activity check
                                if (activity.isFinishing()) {
                                    Log.w(TAG, "Activity is finishing, ignoring sign-in result");
                                    return;
                                }
                                
                                handleSignInSuccess(response);
                            } catch (Exception e) {
                                Log.e(TAG, "Error in onResult: " + e.getMessage());
                                handleSignInError(e);
                            }
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            try {
                                // Additional activity check
                                if (activity.isFinishing()) {
                                    Log.w(TAG, "Activity is finishing, ignoring sign-in error");
                                    return;
                                }
                                
                                Log.d(TAG, "Sign in error: " + e.getMessage());
                                
                                // Cancellation is recognised only by substring in the message;
                                // "Sign in was cancelled" reports the fixed text "User canceled
                                // sign in", and other errors go through handleSignInError.
                                if (e.getMessage() != null && 
                                    (e.getMessage().contains("canceled") || 
                                     e.getMessage().contains("cancelled") ||
                                     e.getMessage().contains("CANCELED"))) {
                                    Log.d(TAG, "User canceled the sign in");
                                    if (callback != null) {
                                        callback.OnSignInFailure("User canceled sign in");
                                    }
                                } else {
                                    handleSignInError(e);
                                }
                            } catch (Exception e2) {
                                // If reporting the error fails, a generic message is sent so the
                                // callback still learns that sign-in failed.
                                Log.e(TAG, "Error in onError: " + e2.getMessage());
                                if (callback != null) {
                                    callback.OnSignInFailure("Unexpected error during sign in");
                                }
                            }
                        }
                    });

            Log.d(TAG, "getCredentialAsync called");

        } catch (Exception e) {
            Log.e(TAG, "Exception in beginSignIn: " + e.getMessage());
            e.printStackTrace();
            handleSignInError(e);
        }
    }

    private void handleSignInSuccess(GetCredentialResponse result) {
        try {
            // Decodes the credential's data bundle as a Google ID token credential; if the
            // response holds another credential type or decoding fails, the exception becomes a
            // failure report.
            GoogleIdTokenCredential credential = GoogleIdTokenCredential.createFrom(result.getCredential().getData());
            String idToken = credential.getIdToken();
            // No signature is produced here, so the success callback always gets an empty string
            // for it.
            String signature = "";
            if (callback != null) {
                callback.OnSignInSuccess(idToken, signature);
            }
        } catch (Exception e) {
            handleSignInError(e);
        }
    }

    /**
     * Maps an exception to the OnSignInFailure text: a cancel word gives a fixed text, a null
     * message gives a generic one, and any other message is passed on as it is.
     */
    private void handleSignInError(Exception e) {
        Log.e(TAG, "handleSignInError called");
        String errorMessage;
        
        if (e.getMessage() != null && 
            (e.getMessage().contains("canceled") || 
             e.getMessage().contains("cancelled") ||
             e.getMessage().contains("CANCELED"))) {
            errorMessage = "User canceled sign in";
            Log.d(TAG, "User canceled sign in");
        } else {
            errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = "Unknown error occurred during Google Sign In";
            }
            Log.e(TAG, "Sign in error: " + errorMessage);
        }
        
        if (callback != null) {
            callback.OnSignInFailure(errorMessage);
        }
    }
}
