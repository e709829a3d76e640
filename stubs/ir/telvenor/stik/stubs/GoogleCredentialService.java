/*
 * Shadows the framework CredentialManager.getCredential and answers through the executor it is
 * given.
 */
package ir.telvenor.stik.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

/**
 * Stand-in for Google's sign-in service behind Android's Credential Manager, which is not on these
 * machines: a Robolectric shadow of the framework android.credentials.CredentialManager. It signs in
 * the Google account named by {@link #account} (the system property google.account, or a test's own
 * value) and answers with an unsigned ID token shaped like a JWT whose "aud" is the server client id
 * that the request carried. With no account named it answers "no credential", as the service does on
 * a device without a Google account.
 */
@Implements(CredentialManager.class)
public class GoogleCredentialService {

    public static String account = System.getProperty("google.account");

    /**
     * The cancellation signal is ignored, unlike Android's service, which ends the request when it
     * is cancelled.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String signedIn = account;
        if (signedIn == null) {
            executor.execute(() -> callback.onError(new GetCredentialException(
                GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account on this device")));
            return;
        }
        // Only the first credential option is read, where the real service considers every option
        // in the request.
        CredentialOption option = request.getCredentialOptions().get(0);
        String clientId = GetGoogleIdOption.createFrom(option.getCredentialRetrievalData()).getServerClientId();
        GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
            .setId(signedIn)
            .setIdToken(idToken(signedIn, clientId))
            .build();
        Credential credential = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, google.getData());
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    private static String idToken(String email, String clientId) {
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject claims = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", clientId)
                .put("email", email)
                .put("iat", now)
                .put("exp", now + 3600);
            return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
