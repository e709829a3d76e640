/*
 * Checks what MainActivity sets up on launch: the bridge with both plugins, the full-screen window
 * flags and system-bar behaviour, the safe-area CSS pushed to the page, and mixed content by build
 * type. Each test builds a fresh app through Page. The checks also cover the moments when state
 * must be redone, such as resume, regained focus and a reload.
 */
package ir.telvenor.stik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsTheBridgeWithBothPluginsAndLoadsTheAppPage() {
        Page page = new Page();
        assertNotNull(page.activity.getBridge().getPlugin("GoogleSignIn"));
        assertNotNull(page.activity.getBridge().getPlugin("VoiceAudio"));
        assertEquals("https://localhost", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void fullScreenKeepsTheScreenOnDrawsIntoTheCutoutAndHidesTheBarsAgain() {
        Page page = new Page();
        WindowManager.LayoutParams window = page.activity.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.layoutInDisplayCutoutMode);
        assertFalse(page.activity.getWindow().decorFitsSystemWindows());
        WindowInsetsController bars = page.activity.getWindow().getDecorView().getWindowInsetsController();
        int statusAndNavigation = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // No status or navigation bits in the requested visible types means both bars are asked to
        // be hidden.
        assertEquals(0, bars.getRequestedVisibleTypes() & statusAndNavigation);

        // Showing the bars and then cycling pause and resume must hide them again, so hiding is
        // redone on resume, not only at creation.
        bars.show(statusAndNavigation);
        page.controller.pause().resume();
        assertEquals(0, bars.getRequestedVisibleTypes() & statusAndNavigation);

        bars.show(statusAndNavigation);
        // Losing focus leaves the bars shown, while regaining focus hides them, so the hiding is
        // tied to gaining focus.
        page.controller.windowFocusChanged(false);
        assertEquals(statusAndNavigation, bars.getRequestedVisibleTypes() & statusAndNavigation);
        page.controller.windowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & statusAndNavigation);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void safeAreaTurnsCutoutPixelsIntoDpAndIsPushedAgainOnEveryPageLoad() {
        Page page = new Page();
        ViewCompat.dispatchApplyWindowInsets(page.activity.findViewById(android.R.id.content),
            new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 96, 0, 0)).build());
        // Lets the work posted to the main looper by the inset dispatch run before the evaluated
        // script is read.
        Page.idle();
        String script = shadowOf(page.webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("s.setProperty('--safe-t','max(env(safe-area-inset-top, 0px), 32px)');"
            + "s.setProperty('--safe-r','max(env(safe-area-inset-right, 0px), 0px)');"));

        // Robolectric only records the reload script, so the finished load is signalled by hand.
        // The same script must then be evaluated again, which shows that the last insets are kept
        // and sent again.
        page.webView.evaluateJavascript("location.reload()", null);
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "https://localhost/");
        Page.idle();
        assertEquals(script, shadowOf(page.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void mixedContentIsAllowedInADebuggableBuildOnly() {
        // DeviceWebView starts the settings at never-allow, so any other value here could only
        // come from the activity.
        assertNotEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, new Page().webView.getSettings().getMixedContentMode());

        // Setting FLAG_DEBUGGABLE before building the second Page makes that launch a debuggable
        // build.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, new Page().webView.getSettings().getMixedContentMode());
    }
}
