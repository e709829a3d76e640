/*
 * Starts MainActivity fully through Robolectric and plays the page's role in the Capacitor bridge.
 * call posts a message to the androidBridge JavaScript interface and waits for the bridge to take
 * it. It then drains the main looper, where plugin callbacks land, and parses the last evaluated
 * script as the reply.
 */
package ir.telvenor.stik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The app as Robolectric starts it, and its page's side of Capacitor's bridge. */
final class Page {

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView webView = activity.getBridge().getWebView();

    /**
     * Calls a plugin method as native-bridge.js does, and returns what the bridge sent back to the
     * page through window.Capacitor.fromNative.
     */
    JSONObject call(String pluginId, String methodName) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Every call uses callback id 42, so only one call at a time can be told apart by its
        // reply.
        handler.postMessage(new JSONObject().put("callbackId", "42").put("pluginId", pluginId)
            .put("methodName", methodName).put("options", new JSONObject()).toString());
        CountDownLatch ran = new CountDownLatch(1);
        // The countdown is queued through the bridge after the message, so reaching it means the
        // message was taken up. The result of await is not checked, so after 10 seconds the method
        // goes on anyway.
        activity.getBridge().execute(ran::countDown);
        ran.await(10, TimeUnit.SECONDS);
        idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply is a call of the form window.Capacitor.fromNative({...}). The text between the
        // first '(' and the last ')' is its JSON argument, which holds success with data or error.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
