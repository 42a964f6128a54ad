/*
 * Shows a titled web page in a WebView, opened through start with "title" and "url" extras.
 * onCreate reads the extras and finishes after one second when the URL is empty. Otherwise it
 * appends a dktime timestamp, registers a receiver for the close-all broadcast and calls
 * initWebView. initWebView configures the settings, attaches the dkplat JavaScript bridge and the
 * page and download handlers, then loads the URL. Page script can call closeAll to finish every
 * instance that registered CloseReceiver, and onDestroy unregisters the receiver and tears down
 * the WebView.
 */
package com.welrovex.chaosapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaosapp.R;
import com.welrovex.dkplat.ExternalBrowser;
import com.welrovex.chaos.cache.util.StringUtils;
import com.welrovex.dkplat.SystemHelper;

public class WebViewActivity extends Activity implements View.OnClickListener {

    /**
     * Stays null when onCreate returns early for an empty URL, which is why onDestroy checks it
     * before unregistering.
     */
    CloseReceiver closeReceiver = null;
    /**
     * Created with the looper of the thread that constructs the activity; it is used for the
     * delayed finish when the URL is empty.
     */
    Handler handler = new Handler();
    private String title = "";
    private String url = "";
    WebView webView;
    TextView titleView;

    /**
     * Needs webView and the final url to be set, so onCreate calls it last, after the timestamp
     * has been appended.
     */
    private void initWebView() {
        WebSettings webSettings;
        this.webView.setBackgroundColor(getResources().getColor(R.color.white));
        webSettings = this.webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        this.webView.setDrawingCacheEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setSavePassword(true);
        webSettings.setLoadWithOverviewMode(true);
        // Page scripts reach JsBridge as window.dkplat, and they can call just the methods marked
        // @JavascriptInterface.
        this.webView.addJavascriptInterface(new JsBridge(), "dkplat");
        this.webView.setWebViewClient(new PageClient());
        // Returning true marks each console message as handled, so page console output is not
        // passed on to the default handling.
        this.webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }
        });
        // Downloads are not handled inside the WebView; the download URL is handed to
        // ExternalBrowser instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                ExternalBrowser.open(WebViewActivity.this, url);
            }
        });
        this.webView.loadUrl(this.url);
    }

    /**
     * The two extras put here are the keys onCreate reads back with empty-string defaults.
     */
    public static void start(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        // Only the back icon is registered with this listener, in onCreate.
        if (view.getId() == R.id.iv_back) {
            this.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_new_version_help);
        this.webView = this.findViewById(R.id.webview);
        this.titleView = this.findViewById(R.id.tv_title);
        this.findViewById(R.id.iv_back).setOnClickListener(this);
        // getExtras returns null when the intent carries no extras, so this expects a launch
        // through start or an intent with the same extras.
        final Bundle extras = this.getIntent().getExtras();
        this.title = extras.getString("title", "");
        this.titleView.setText(this.title);
        this.url = extras.getString("url", "");
        extras.getBoolean("buy", false);
        // An empty URL closes the screen after one second, and receiver registration and WebView
        // setup are skipped.
        if (StringUtils.isEmpty(this.url)) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.finish();
                }
            }, 1000L);
            return;
        }

        // Gives each open a distinct URL, for example a.html becomes a.html?dktime=<millis> and
        // a.html?x=1 becomes a.html?x=1&dktime=<millis>.
        if (url.indexOf("?") != -1) {
            this.url = this.url + "&dktime=" + System.currentTimeMillis();
        } else {
            this.url = this.url + "?dktime=" + System.currentTimeMillis();
        }

        closeReceiver = new CloseReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("WEBVIEW_CLOSE_ALL");
        // From API 33 the exported flag can be passed, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // sent by other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, intentFilter);
        }
        this.initWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( closeReceiver != null ){
            unregisterReceiver(closeReceiver);
        }
        // The page is blanked and the child views are detached before destroy releases the
        // WebView, which must not be used after that.
        if( this.webView != null ){
            this.webView.loadUrl("about:blank");
            this.webView.removeAllViews();
            this.webView.destroy();
        }
    }

    /**
     * Each instance that got past the empty-URL check registers one of these, so a single
     * close-all broadcast finishes all of them.
     */
    class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("WEBVIEW_CLOSE_ALL".equals(intent.getAction())) {
                WebViewActivity.this.finish();
            }
        }
    }

    /**
     * The WebView calls these methods from page script on a background thread, not on the UI
     * thread.
     */
    private final class JsBridge {

        JsBridge() {
            super();
        }

        @JavascriptInterface
        public void closeAll() {
            sendBroadcast(new Intent("WEBVIEW_CLOSE_ALL"));
        }

        @JavascriptInterface
        public String getDevice() {
            return CRuntime.deviceInfo;
        }

        @JavascriptInterface
        public float getSystemVersion() {
            return SystemHelper.getSystemVersion();
        }

        @JavascriptInterface
        public void goSettingGetAppList() {
            SystemHelper.goSettingGetAppList(WebViewActivity.this);
        }
    }

    public class PageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Only a failing main-frame request whose URL equals the loaded URL (ignoring case) blanks
         * the page; a failing image or script leaves the page as it is.
         */
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest webResourceRequest,
                                    final WebResourceError webResourceError) {
            super.onReceivedError(view, webResourceRequest, webResourceError);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && webResourceRequest.isForMainFrame() && WebViewActivity.this.url
                    .equalsIgnoreCase(webResourceRequest.getUrl().toString())) {
                WebViewActivity.this.webView.loadUrl("about:blank");
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler sslErrorHandler,
                                       final SslError sslError) {
            // 证书无效时不继续加载
            sslErrorHandler.cancel();
        }

        /**
         * http and https links load in this WebView and are consumed. Any other scheme goes to an
         * activity that can view it, started in a new task, and returning false when none resolves
         * lets the WebView handle the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                String lowerCase = url.toLowerCase();
                if (lowerCase.startsWith("http://") || lowerCase.startsWith("https://")) {
                    WebViewActivity.this.webView.loadUrl(url);
                    return true;
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(WebViewActivity.this.getPackageManager()) != null) {
                // A new task is needed because the target activity may belong to another app.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                WebViewActivity.this.startActivity(intent);
                return true;
            }
            return false;
        }
    }
}
