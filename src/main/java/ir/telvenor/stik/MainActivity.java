package ir.telvenor.stik;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /**
     * Stays all zero until the insets listener first runs, so a page loaded earlier gets 0px
     * fallbacks.
     */
    private int[] safe = {0, 0, 0, 0}; // top, right, bottom, left (dp)

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ثبت پلاگین توکن گوگل قبل از ساخت بریج Capacitor.
        registerPlugin(GoogleSignInPlugin.class);
        // ثبت پلاگین مسیریابی صدا به گوشی/هندزفری/بلوتوث.
        registerPlugin(VoiceAudioPlugin.class);
        // The code below reads bridge, so it must stay after this call.
        super.onCreate(savedInstanceState);

        // صفحه روشن بماند.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // اجازهٔ رسم محتوا در ناحیهٔ بریدگی دوربین.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // Setting the attributes back is what makes the window apply the new cutout mode.
            getWindow().setAttributes(lp);
        }

        // قرارگیری صفحه تا لبه‌ها و پنهان کردن نوارهای سیستم.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        hideSystemBars();

        // فاصلهٔ ایمن از بریدگی دوربین (بر حسب dp) حساب می‌شود و در متغیرهای CSS --safe-* قرار می‌گیرد.
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(android.R.id.content),
            (v, insets) -> {
                Insets cut = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                float density = getResources().getDisplayMetrics().density;
                // Cutout insets arrive in pixels, and dividing by density gives dp, e.g. 96 px at
                // density 3.0 gives 32. A new array replaces the old one instead of being written
                // in place.
                safe = new int[]{
                    Math.round(cut.top / density),
                    Math.round(cut.right / density),
                    Math.round(cut.bottom / density),
                    Math.round(cut.left / density),
                };
                pushSafeArea();
                // Passing the insets on lets the content view still apply them as it would without
                // this listener.
                return ViewCompat.onApplyWindowInsets(v, insets);
            }
        );

        // در حالت دیباگ، محتوای ترکیبی (mixed content) را در WebView مجاز کن.
        if (isDebuggable() && bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // در بارگذاری هر صفحه، نوار ایمن را دوباره تزریق کن (رفرش وب‌ویو متغیرها را پاک می‌کند).
        if (bridge != null) {
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView view) {
                    pushSafeArea();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // پس از برگشت از بک‌گراند، نوارها باز می‌شوند؛ دوباره پنهان کن.
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // با برگشت فوکوس، نوارها را دوباره پنهان کن.
        if (hasFocus) {
            hideSystemBars();
        }
    }

    private boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // نوار وضعیت و نوار ناوبری سیستم را مخفی می‌کند تا کل صفحه در دسترس باشد.
    private void hideSystemBars() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // A swipe shows the bars only temporarily, and they hide again by themselves.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    // متغیرهای CSS ناحیهٔ ایمن را در صفحهٔ WebView تنظیم می‌کند.
    private void pushSafeArea() {
        if (bridge == null || bridge.getWebView() == null) return;
        // Locale.US keeps %d as ASCII digits, because a locale such as Persian would print native
        // digits that CSS cannot parse. Each variable takes the larger of the WebView's own env()
        // inset and the native cutout value. For example, safe[0]=32 gives
        // max(env(safe-area-inset-top, 0px), 32px).
        String css = String.format(Locale.US,
            "(function(){if(!document.documentElement)return;" +
            "var s=document.documentElement.style;" +
            "s.setProperty('--safe-t','max(env(safe-area-inset-top, 0px), %dpx)');" +
            "s.setProperty('--safe-r','max(env(safe-area-inset-right, 0px), %dpx)');" +
            "s.setProperty('--safe-b','max(env(safe-area-inset-bottom, 0px), %dpx)');" +
            "s.setProperty('--safe-l','max(env(safe-area-inset-left, 0px), %dpx)');})();",
            safe[0], safe[1], safe[2], safe[3]);
        WebView w = bridge.getWebView();
        // Posting to the WebView keeps evaluateJavascript on its UI thread whatever thread calls
        // this. The script's result is discarded.
        w.post(() -> w.evaluateJavascript(css, null));
    }
}
