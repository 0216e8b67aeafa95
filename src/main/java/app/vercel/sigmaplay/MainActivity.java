/*
 * Replaces the web view's chrome client so that fullscreen requests from the page, such as video,
 * are shown as a view laid over the whole window, in sensor landscape with the system bars hidden.
 * Entering fullscreen saves the current orientation and UI flags and registers a back callback.
 * Leaving, whether the page ends it or the user presses back, goes through hideFullscreenView,
 * which removes the view, drops the callbacks and restores the saved state. Only one fullscreen
 * view is held at a time.
 */
package app.vercel.sigmaplay;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private OnBackPressedCallback backCallback;
    private int previousOrientation;
    private int previousSystemUiVisibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // A second request while one is already showing is refused by reporting it hidden
                // at once, so the saved orientation and flags keep their non-fullscreen values.
                if (fullscreenView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                fullscreenView = view;
                fullscreenCallback = callback;
                // Saved before anything changes, because hideFullscreenView restores exactly these
                // values.
                previousOrientation = getRequestedOrientation();
                View decorView = getWindow().getDecorView();
                previousSystemUiVisibility = decorView.getSystemUiVisibility();

                // Immersive landscape for fullscreen video
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );

                // Added straight onto the decor view so it covers the whole activity layout, web
                // view included.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                );
                ((ViewGroup) decorView).addView(view, params);

                // Back press leaves fullscreen instead of navigating
                backCallback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // The page is told through the stored callback before local teardown; the
                        // null check covers a callback already cleared.
                        if (fullscreenCallback != null) {
                            fullscreenCallback.onCustomViewHidden();
                        }
                        hideFullscreenView();
                    }
                };
                // The most recently added enabled callback handles back first, so this one takes
                // precedence while fullscreen is up.
                getOnBackPressedDispatcher().addCallback(MainActivity.this, backCallback);
            }

            @Override
            public void onHideCustomView() {
                hideFullscreenView();
            }
        });
    }

    private void hideFullscreenView() {
        if (fullscreenView != null) {
            ViewGroup parent = (ViewGroup) fullscreenView.getParent();
            if (parent != null) {
                parent.removeView(fullscreenView);
            }
            fullscreenView = null;
        }
        fullscreenCallback = null;

        // Removing the callback hands back presses to normal navigation again.
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }

        setRequestedOrientation(previousOrientation);
        getWindow().getDecorView().setSystemUiVisibility(previousSystemUiVisibility);
    }
}
