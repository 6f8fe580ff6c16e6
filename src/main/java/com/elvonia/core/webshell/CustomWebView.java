/*
 * Sets up an Android WebView for the app's web content: each constructor runs doSettings, which
 * installs a custom page client and chrome client, turns on JavaScript, storage and multiple
 * windows, sets a custom user agent and exposes two JavaScript bridge objects. The page client
 * shows and hides a progress dialog around loads when the configured application type is online.
 * It also passes page start and finish events to an optional WebviewLoadCallback and sends intent
 * URLs to an installed app or the store. The chrome client logs console output and opens an image
 * picker, keeping the pending upload callback in static fields shared by all instances.
 */
package com.elvonia.core.webshell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvonia.app.LogHolder;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.DbLogger;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.download2.AppConfig;

import java.net.URISyntaxException;

public class CustomWebView extends WebView {
    private WebViewClient webviewClient;
    private WebChromeClient webchromeClient;
    private WebSettings webSettings;
    /**
     * Pending callback from the legacy openFileChooser path; being static, one pending pick is
     * shared by every instance and a newer request overwrites an older one.
     */
    public static ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser, shared across instances in the same way as
     * mUploadMessage.
     */
    public static ValueCallback<Uri[]> mUploadMessageArray;
    /**
     * Optional listener set through setLoadCallback; while it is null, page start and finish are
     * not reported.
     */
    WebviewLoadCallback callback;

    public CustomWebView(Context mainActivity) {
        super(mainActivity);
        doSettings(mainActivity);
    }

    public CustomWebView(Context mainActivity, AttributeSet attrs) {
        super(mainActivity, attrs);
        doSettings(mainActivity);
    }

    public CustomWebView(Context mainActivity, AttributeSet attrs, int defStyle) {
        super(mainActivity, attrs, defStyle);
        doSettings(mainActivity);
    }

    @SuppressLint("NewApi")
    private void doSettings(Context mainActivity) {
        // Both fields are still null when a constructor calls this method, so each new view
        // installs its own pair of clients here.
        if (webviewClient == null) {
            webviewClient = new CustomWebViewClient();
            setWebViewClient(webviewClient);
        }
        if (webchromeClient == null) {
            webchromeClient = new CustomWebChromeClient(mainActivity);
            setWebChromeClient(webchromeClient);
        }

        setInitialScale(1);
        setActivated(true);
        webSettings = getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLightTouchEnabled(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // The user agent is a fixed prefix, then the app version, Android release and device model
        // separated by slashes, then " android " and the release again; e.g. app 2.1 on Android 11
        // with model X gives prefix/android/2.1/11/X android 11.
        webSettings.setUserAgentString("tribytehttpmobileclient/android/" + AppUtils.getAppVersion(CoreApplication.getAppContext()) + "/" + Build.VERSION.RELEASE + "/" + Build.MODEL + " android " + Build.VERSION.RELEASE);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the check; once it is
        // off, media can start without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Page scripts reach these objects as window.Platform and window.QrCodeDialog, and only
        // the methods that the bridge classes expose to JavaScript can be called.
        addJavascriptInterface(new IJavascript(mainActivity), "Platform");
        addJavascriptInterface(new com.elvonia.core.qrcode.QrCodeDialog(), "QrCodeDialog");
        // Remote debugging of page content is enabled only when the config value enable_debug is
        // exactly "true"; the API exists from KitKat on.
        if (AppConfig.getInstance().get("enable_debug").equals("true")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Same debug switch as in doSettings, but static so it can run without a view; the setting is
     * process-wide and so covers every WebView.
     */
    public static void setDebugMode() {
        if (AppConfig.getInstance().get("enable_debug").equals("true")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Returns the shared static legacy callback, not a value tied to this view.
     */
    public ValueCallback<Uri> getUploadMessage() {
        return mUploadMessage;
    }

    public WebChromeClient getChromeWebview() {
        return webchromeClient;
    }

    public WebSettings getWebsettings() {
        return this.webSettings;
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Pages served from localhost never touch the dialog, and neither does any page unless
            // application_type is online; the condition mirrors onPageStarted.
            if (!url.toLowerCase().startsWith("http://localhost:") && AppConfig.getInstance().get("application_type").equals("online")) {
                AppUtils.dismissProgressDialog();
            }
            view.requestFocus();
            // The listener is told of completion only after focus has moved to the page.
            if (callback != null) callback.onloadComplete();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The listener is notified before the progress dialog opens and before the base
            // handler runs.
            if (callback != null) {
                callback.onloadStart();
            }
            if (!url.toLowerCase().startsWith("http://localhost:") && AppConfig.getInstance().get("application_type").equals("online")) {
                AppUtils.showProgressDialog("Loading...");
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The error is only logged with the failing URL; errorCode and description are not
            // used.
            LogHolder.getLogger().logger().info("Url Loaded - " + failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        }

        /**
         * Returning true means this code has taken the URL and the WebView will not load it; false
         * lets the WebView load it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean hasInternet = LogHolder.getLogger().getNetworkMonitor().isConnected();
            // When offline in online mode, a retry prompt is shown and the navigation is blocked.
            if (!hasInternet && AppConfig.getInstance().get("application_type").equals("online")) {
                AppUtils.showConfirmDialog("No Internet", "No Internet Connection Available.\nDo you want to try again?");// if no internet is present show an alert
                LogHolder.getLogger().logger().info("Url Loaded - " + url);
                return true;
            } else {
                // URLs beginning with intent are treated as requests to open an Android app; any
                // other URL gets the default handling.
                if (url.startsWith("intent")) {

                    if (url.contains("package")) {
                        Intent localIntent = null;
                        try {
                            // If parsing fails, localIntent stays null and control falls through
                            // to the store path below.
                            localIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            LogHolder.getLogger().logger().error("shouldOverrideUrlLoading: error parsing uri " + e.getMessage());
                        }
                        PackageManager localPackageManager = BrowserShell.getBorwserShellActivity().getPackageManager();
                        if (localIntent != null) {
                            // Adding BROWSABLE and clearing the component and selector stop the
                            // page from naming a target component, so the intent must resolve like
                            // an ordinary browsable link.
                            localIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            localIntent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                localIntent.setSelector(null);
                            }
                            // MATCH_DEFAULT_ONLY limits resolution to activities that accept the
                            // default category; a null result means no installed app can handle
                            // the intent.
                            ResolveInfo localResolveInfo = localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (localResolveInfo != null) {
                                BrowserShell.getBorwserShellActivity().startActivity(localIntent);
                                return true;
                            }
                        }
                        // No app handles the intent: open the package in the store instead
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String packageName = url.contains("package=") ? url.split("package=", 2)[1].split(";")[0] : null;
                        if (packageName == null || packageName.length() == 0) {
                            LogHolder.getLogger().logger().error("shouldOverrideUrlLoading: error getting package name");
                            return false;
                        }
                        intent.setData(Uri.parse("market://details?id=" + packageName));
                        BrowserShell.getBorwserShellActivity().startActivity(intent);
                        return true;
                    } else {
                        // With no package name there is no store fallback, so the URL is left to
                        // the WebView.
                        LogHolder.getLogger().logger().error("shouldOverrideUrlLoading: package missing in intent");
                        return false;
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }

            }
        }

    }

    /**
     * Keeps the context passed to the view's constructor; the file chooser casts it to Activity,
     * so the view must be built with an Activity context.
     */
    private class CustomWebChromeClient extends WebChromeClient {

        Context context;

        public CustomWebChromeClient(Context c) {
            context = c;
        }

        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Console lines are stored through DbLogger, and returning false still lets WebView
            // apply its default handling.
            DbLogger.logConsoleMessage(consoleMessage);
            return false;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning false leaves alert() to WebView's default dialog.
            return false;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {

            // The callback is kept so the chosen image can be delivered once the activity result
            // arrives; the picker offers only images, whatever fileChooserParams asks for.
            mUploadMessageArray = valueCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            ((android.app.Activity) context).startActivityForResult(Intent.createChooser(intent, "File Chooser"), BrowserShell.FILECHOOSER_RESULTCODE);
            // Returning true tells WebView that the callback will be answered later.
            return true;

        }

        // Legacy file chooser callbacks
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // Opens the same image picker as onShowFileChooser, but the single-Uri callback goes
            // to mUploadMessage.
            mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            ((android.app.Activity) context).startActivityForResult(Intent.createChooser(intent, "File Chooser"), BrowserShell.FILECHOOSER_RESULTCODE);

        }

        /**
         * This overload and the next ignore acceptType and capture and hand off to the
         * one-argument version.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns reporting off.
     */
    public void setLoadCallback(WebviewLoadCallback cb) {
        callback = cb;
    }
}
