/*
 * getProgress always answers 100, and the current WebView package is fixed. Android reports the
 * real load progress and the installed provider.
 */
package ir.telvenor.stik.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView under Robolectric, which has no WebView provider: an installed
 * Android System WebView package that meets Capacitor's minimum version, the device's default of
 * blocking mixed content, and a page that is fully loaded (progress 100) when the WebView client is
 * told that it finished.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {

    private boolean defaultsSet;

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }

    @Implementation
    @Override
    protected WebSettings getSettings() {
        WebSettings settings = super.getSettings();
        if (!defaultsSet) {
            defaultsSet = true;
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        return settings;
    }

    @Implementation
    protected int getProgress() {
        return 100;
    }
}
