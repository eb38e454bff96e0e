/*
 * Receives the result of a Google sign-in: the token and signature, or the error text.
 */
package in.mellavo;

public interface GoogleSignInCallback {
    void OnSignInSuccess(String idToken,String signature);
    void OnSignInFailure(String error);
}
