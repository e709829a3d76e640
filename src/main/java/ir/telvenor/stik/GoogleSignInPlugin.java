/*
 * Exposes a Capacitor plugin that asks Android's Credential Manager for a Google ID token and
 * returns it to the web page. signIn builds a Google ID option tied to the app's web client id and
 * wraps it in a credential request. It then runs the request against the current activity, and the
 * callback settles the same PluginCall exactly once: it resolves with the token or rejects with a
 * message. Nothing is kept between calls, so each signIn stands alone.
 */
package ir.telvenor.stik;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * The name given here is the pluginId the page uses, which is why the tests call it as
 * "GoogleSignIn".
 */
@CapacitorPlugin(name = "GoogleSignIn")
public class GoogleSignInPlugin extends Plugin {

    // از Credential Manager یک ID token گوگل برای web client id برنامه می‌گیرد و به صفحه برمی‌گرداند.
    @PluginMethod
    public void signIn(PluginCall call) {
        // Turning off the authorized-accounts filter lets any Google account on the device be
        // offered, not only accounts that signed in to this app before.
        GetGoogleIdOption option = new GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(getContext().getString(R.string.default_web_client_id))
            .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
        // The result arrives on the main thread, from which the call is resolved or rejected.
        CredentialManager.create(getContext()).getCredentialAsync(
            getActivity(),
            request,
            null,
            ContextCompat.getMainExecutor(getContext()),
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse response) {
                    Credential credential = response.getCredential();
                    // Any credential that is not a Google ID token is rejected with its type in
                    // the message, so createFrom below only ever parses Google token data.
                    if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                        call.reject("google sign-in failed: unexpected credential " + credential.getType());
                        return;
                    }
                    JSObject ret = new JSObject();
                    ret.put("idToken", GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken());
                    call.resolve(ret);
                }

                @Override
                public void onError(GetCredentialException e) {
                    // Cancellation gets a fixed message so the page can tell a dismissal from a
                    // failure. Every other exception passes its own text on, such as "no Google
                    // account on this device", which the test expects after the prefix.
                    if (e instanceof GetCredentialCancellationException) {
                        call.reject("google sign-in cancelled");
                    } else {
                        call.reject("google sign-in failed: " + e.getMessage());
                    }
                }
            }
        );
    }
}
