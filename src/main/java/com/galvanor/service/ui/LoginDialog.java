package com.galvanor.service.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvanor.util.CommonUtils;
import com.galvanor.util.WPLibPreferenceUtil;

import org.apache.http.HttpStatus;

/**
 * Dialog that runs a web login in a WebView and reports the outcome once: a token, a cancel, or a
 * failure.
 */
public class LoginDialog extends Dialog {

    private static final String TAG = "LoginDialog";
    
    public interface OnLoginCompleteListener {
        /**
         * The login dialog has finished, either because it was cancelled or because a token was received.
         * @param wasCancelled true when the dialog was cancelled, false when a token was received.
         * @param authToken The auth token for the current login state.
         *
         */
        public void onLoginComplete(boolean wasCancelled, String authToken);

        /**
         * The login has failed.
         * @param errorCode The code for why the login failed
         * @param description A string description of the error that occurred
         */
        public void onLoginFailure(int errorCode, String description);
    }

    private String startUrl;    
    private OnLoginCompleteListener loginListener;
    private String mAuthToken = null;
    private WPLibPreferenceUtil prefs;
    private String previousUrl;
    /**
     * Volatile because it is set from WebView client callbacks and read from the JavaScript
     * bridge, which Android runs on a different thread.
     */
    private volatile boolean mExpectingToken = false;

    public LoginDialog(Context context, final String authUrl, OnLoginCompleteListener listener) {
        // On cancel, wasCancelled is true and the token passed is whatever prefs hold right now,
        // which may be one stored before this dialog opened.
        super(context, true, new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.v(TAG, "Dialog cancelled");
                // The dialog handed to this listener is this LoginDialog, so the cast holds.
                LoginDialog ld = (LoginDialog)dialog;
                if (ld.loginListener != null) ld.loginListener.onLoginComplete(true, ld.prefs.getAuthenticationToken());
            }
        });
        startUrl = authUrl;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        prefs = WPLibPreferenceUtil.forContext(context);
        loginListener = listener;
    }
    
    public static LoginDialog showForContext(Context context, final String authUrl, OnLoginCompleteListener listener) {
        LoginDialog ld = new LoginDialog(context, authUrl, listener);
        ld.show();
        return ld;
    }

    /**
     * Clearing all WebView cookies ends the web session. CookieSyncManager.createInstance must run
     * before CookieManager is used on older platforms.
     */
    public static void logout(Context ctx) {
        CookieSyncManager.createInstance(ctx);
        android.webkit.CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.galvanor.R.layout.login_layout);
        final WebView webview = (WebView) findViewById(com.galvanor.R.id.webview);
        // Starts empty so the first onPageStarted has a string to search.
        previousUrl = "";

        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(new GetTokenFromHtml(), "GetHtml");

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "Loading: " + url);
                // Any new page load withdraws a pending token read, so getToken ignores HTML from
                // a page that has already been replaced.
                mExpectingToken = false;
                if (previousUrl.indexOf("auth/create") > -1) {
                    showProgressBar(com.galvanor.R.string.loading, true);
                } else {
                    showProgressBar(com.galvanor.R.string.loading, true);
                }
                previousUrl = url;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "Error loading: " + failingUrl + " - code: " + errorCode  + " - desc: " + description);
                // A load error clears cookies so the next attempt starts signed out.
                CookieManager.getInstance().removeAllCookie();
                if (loginListener != null) loginListener.onLoginFailure(errorCode, description);
                hideProgressBar();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG, "Finished Loading: " + url);
                hideProgressBar();
                webview.setVisibility(View.VISIBLE);

                // if user has logged in, WP returns a token which we store
                // on the URL mobile_login_token
                if (url.indexOf("mobile_login_token") > -1 && isFromStartHost(url)) {
                    mExpectingToken = true;
                    // Hands the page body to GetTokenFromHtml.getToken, which stores it in prefs
                    // and in mAuthToken, and then completes the login on the UI thread.
                    webview.loadUrl("javascript:window.GetHtml.getToken(document.body.innerHTML);");
                }
            }
        });
        webview.loadUrl(startUrl);
    }

    /**
     * Ends the login with the token that the token page handed to getToken.
     */
    private void completeLogin() {
        dismiss();
        if (loginListener != null) {
            // Only a UDID-shaped value counts as a token. Anything else clears the stored token
            // and cookies, and is reported as HTTP 500 with the body as the description.
            if (CommonUtils.isUDID(mAuthToken)) {
                loginListener.onLoginComplete(false, prefs.getAuthenticationToken());
            } else {
                //The auth token was not a UDID.  This is a server error condition so logout.
                prefs.setAuthenticationToken("");
                android.webkit.CookieManager.getInstance().removeAllCookie();
                loginListener.onLoginFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, mAuthToken);
            }
        }
    }

    /**
     * message is a string resource id. Passing false for backgroundGradient removes the bar's
     * background.
     */
    private void showProgressBar(int message, boolean backgroundGradient) {
        LinearLayout bar = (LinearLayout)findViewById(com.galvanor.R.id.progress);
        TextView txt = (TextView)findViewById(com.galvanor.R.id.login_dialog_text);
        txt.setText(message);
        if (backgroundGradient) {
            bar.setBackgroundResource(com.galvanor.R.drawable.send_share_background);
        } else {
            bar.setBackgroundResource(0);
        }
        bar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        ((LinearLayout)findViewById(com.galvanor.R.id.progress)).setVisibility(View.GONE);
    }

    /**
     * Compares hosts case-insensitively. A URL without a host, or a null startUrl, never matches.
     */
    private boolean isFromStartHost(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && startUrl != null && host.equalsIgnoreCase(Uri.parse(startUrl).getHost());
    }

    /**
     * Exposed to page JavaScript as window.GetHtml.
     */
    private class GetTokenFromHtml {
        public void getToken(String html) {
            // Accepts only the first call after the token page finished loading. The flag is
            // cleared so later calls are ignored.
            if (!mExpectingToken) {
                return;
            }
            mExpectingToken = false;
            mAuthToken = html;
            prefs.setAuthenticationToken(html);
            Log.v(TAG, "Getting auth token");
            // The page's script calls this off the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    completeLogin();
                }
            });
        }
    }
}
