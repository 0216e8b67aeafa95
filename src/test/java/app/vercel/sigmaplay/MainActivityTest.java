/*
 * Robolectric tests that launch MainActivity with a faked WebView package and a shadowed
 * ServiceWorkerController, then drive the activity's WebChromeClient fullscreen callbacks and back
 * presses. Before each test, launch stores the shadow of the bridge's WebView, its chrome client,
 * the window's decor view and a fresh view to show as video. The page callback counts in hidden
 * how often the activity reports the custom view closed. assertLeft checks that fullscreen has
 * been fully undone.
 */
package app.vercel.sigmaplay;

import static org.junit.Assert.*;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.*;
import java.lang.reflect.Proxy;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
    /** A phone's WebView provider has one; Robolectric has none. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Each call returns a new anonymous controller whose settings getter yields null and whose
         * client setter ignores its argument.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    MainActivity activity;
    ShadowWebView webView;
    WebChromeClient chrome;
    View decor, video;
    int hidden;
    /**
     * Implements onCustomViewHidden, so hidden counts how often the activity closes a view shown
     * with this callback.
     */
    WebChromeClient.CustomViewCallback page = () -> hidden++;

    @Before
    public void launch() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "120.0";
        // Robolectric reports this package as the current WebView provider while the activity
        // starts.
        ShadowWebView.setCurrentWebViewPackage(info);
        var app = RuntimeEnvironment.getApplication();
        // setup drives the activity through create, start and resume, so the bridge and its
        // WebView exist by the next line.
        activity = Robolectric.buildActivity(MainActivity.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        webView = Shadows.shadowOf(activity.getBridge().getWebView());
        chrome = webView.getWebChromeClient();
        decor = activity.getWindow().getDecorView();
        video = new View(activity);
    }

    void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Orientation -1 and system UI flags 0 are the values read before any show.
     */
    void assertLeft() {
        assertNull(video.getParent());
        assertEquals(-1, activity.getRequestedOrientation()); // as at launch
        assertEquals(0, decor.getSystemUiVisibility());
    }

    @Test
    public void launchLoadsStartPageFromAssets() throws Exception {
        assertEquals("https://localhost", webView.getLastLoadedUrl());
        assertSame(MainActivity.class, chrome.getClass().getEnclosingClass());
        // getUrl returns the start URL; any other request method, such as getRequestHeaders, gets
        // an empty Map.
        Object request = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://localhost/") : Map.of());
        var html = activity.getBridge().getLocalServer().shouldInterceptRequest((WebResourceRequest) request).getData();
        // (?s) lets the dot cross newlines; the head must open with a script, and a video tag must
        // follow the head.
        assertTrue(new String(html.readAllBytes()).matches("(?s).*<head>\\s*<script.*</head>.*<video.*"));
    }

    @Test
    public void showCoversWindowInImmersiveLandscape() {
        chrome.onShowCustomView(video, page);
        assertSame(decor, video.getParent());
        assertEquals(-1, video.getLayoutParams().width); // MATCH_PARENT
        assertEquals(-1, video.getLayoutParams().height);
        assertEquals(6, activity.getRequestedOrientation()); // sensor landscape
        assertEquals(0x1706, decor.getSystemUiVisibility()); // immersive flags
        assertEquals(0, hidden);
    }

    @Test
    public void secondShowIsRefusedAndFirstSavedStateKept() {
        // This first callback does nothing, so a hidden count of 1 can only come from refusing the
        // second view.
        chrome.onShowCustomView(video, () -> {});
        View second = new View(activity);
        chrome.onShowCustomView(second, page);
        assertEquals(1, hidden);
        assertNull(second.getParent());
        assertSame(decor, video.getParent());
        chrome.onHideCustomView();
        assertLeft();
    }

    @Test
    public void pageHideRestoresAndReleasesBack() {
        chrome.onShowCustomView(video, page);
        chrome.onHideCustomView();
        assertLeft();
        // With fullscreen already closed by the page, back finishes the activity and does not call
        // the callback again.
        back();
        assertEquals(0, hidden);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesFullscreenOnceThenNavigates() {
        chrome.onShowCustomView(video, page);
        // The first back only leaves fullscreen, calling the callback once; the second back then
        // finishes the activity.
        back();
        assertEquals(1, hidden);
        assertLeft();
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }
}
