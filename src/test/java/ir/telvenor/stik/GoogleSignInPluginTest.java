/*
 * Drives signIn from the page side through the real bridge, with the Credential Manager answered
 * by the GoogleCredentialService shadow. Its static account field picks the outcome: a named
 * account yields a token, and null yields the no-credential error.
 */
package ir.telvenor.stik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.telvenor.stik.stubs.GoogleCredentialService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInPluginTest {

    @Test
    public void signInGivesThePageAnIdTokenForTheAppsWebClientId() throws Exception {
        GoogleCredentialService.account = "someone@example.com";
        Page page = new Page();
        JSONObject result = page.call("GoogleSignIn", "signIn");
        assertTrue(result.toString(), result.getBoolean("success"));
        // The token has the form header.payload.signature. Splitting on dots and taking index 1
        // gives the base64url claims, whose aud must equal the client id the plugin sent.
        String payload = result.getJSONObject("data").getString("idToken").split("\\.")[1];
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
        assertEquals(page.activity.getString(R.string.default_web_client_id), claims.getString("aud"));
    }

    @Test
    public void withNoGoogleAccountThePageGetsARejection() throws Exception {
        // Set explicitly because the field is static and otherwise keeps whatever an earlier test
        // or the google.account property left there.
        GoogleCredentialService.account = null;
        JSONObject result = new Page().call("GoogleSignIn", "signIn");
        assertFalse(result.getBoolean("success"));
        assertEquals("google sign-in failed: no Google account on this device",
            result.getJSONObject("error").getString("message"));
    }
}
