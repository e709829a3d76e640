/*
 * Runs the app's launcher from a plain main method and prints what startup configured. main runs
 * the start test through JUnit and prints every failure trace. start builds the launcher activity,
 * signals the page load by hand, drains the main looper and then reads the bridge and window state
 * it reports.
 */
package ir.telvenor.stik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeSet;

/**
 * The start (README): runs the app in Robolectric, the Android host on these machines, as Android
 * launches it. The launcher activity is resolved from AndroidManifest.xml and taken through create,
 * start, resume and window focus; the page load is let finish, and what the app did is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status, 0 on success and 1 otherwise, lets a shell or build step tell whether
        // the launch worked.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the next line then stops with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher is not a BridgeActivity, so the run
        // fails before any activity is built.
        Class<? extends BridgeActivity> type =
            Class.forName(launch.getComponent().getClassName()).asSubclass(BridgeActivity.class);
        BridgeActivity activity = Robolectric.buildActivity(type, launch).setup().windowFocusChanged(true).get();
        WebView webView = activity.getBridge().getWebView();
        // Robolectric does not finish page loads itself, so onPageFinished is called by hand with
        // the last loaded URL. This is what sets off the page-load work, such as the safe-area
        // script printed below.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        Page.idle();

        // The bridge keeps its plugins in a private field named plugins, so it is read by
        // reflection. Copying the keys into a TreeSet sorts them, so the printed list is stable.
        Map<String, ?> plugins = ReflectionHelpers.getField(activity.getBridge(), "plugins");
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        System.out.println("launcher activity: " + type.getName());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("bridge plugins: " + new TreeSet<>(plugins.keySet()));
        System.out.println("screen kept on: " + ((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
        System.out.println("cutout mode short edges: "
            + (window.layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES));
        System.out.println("safe-area script: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
